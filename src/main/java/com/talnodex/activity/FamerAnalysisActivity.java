/*
 * Shows farmer analysis charts in a web view. Each user choice (analysis tab, radio option, week
 * or month, organization, refresh) rebuilds a JSON request in loadReport and posts it to the
 * report URL, replacing any tracked request. ReportResponseHandler parses the returned data array
 * into pie, histogram, three-colour or trends chart data and passes it to the matching chart init
 * call with a local page path. It then signals the handler, which loads that page or shows an
 * alert. Disabled buttons mark the current tab and period, and loadReport reads them back; the
 * first load waits for window focus, when the chart height can be measured.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.HistogramData;
import com.talnodex.customer.dao.HistogramItem;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.customer.dao.ThreeColorChartData;
import com.talnodex.customer.dao.ThreeColorItem;
import com.talnodex.customer.dao.TrendsData;
import com.talnodex.customer.dao.TrendsItem;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.view.OrganizationPopup;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 
 * 描述：农户数据分析主界面
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class FamerAnalysisActivity extends BaseActivity implements View.OnClickListener,OrganizationPopup.OrganizationSelectListener{
	private WebView webView;
	private DbHelper localDatabase;//客户端中的数据库
	/**
	 * Organization code sent as deptCode. It starts as the device's parentCode from the local
	 * table and is replaced by the popup selection; while it is null or empty every load stops
	 * with message 5.
	 */
	private String deptCode;
	private Button organizationButton;
	private ImageView backButton;
	private Button refreshButton;//刷新数据
	/**
	 * Kept so a new load, the back key or onDestroy can cancel the latest post before its response
	 * arrives.
	 */
	private RequestHandle requestTask;//请求服务器
	private TextView refreshDateText;//上次数据更新时间
	/**
	 * A disabled week or month button marks the selected period; loadReport reads isEnabled to
	 * choose dayNum.
	 */
	private Button weekButton;//周
	private Button monthButton;//月
	private RadioGroup stockRadioGroup;//库存分析的radioGroup 
	private RadioGroup structureRadioGroup;//组织分析的radioGroup
	private Button stockAnalysisButton;//库存分析
	private Button structureAnalysisButton;//组织分析
	private View parentView;
	private View secondTopView;
	private View radioGroupFrame;
	private LinearLayout timeUpdateLayout;
	/**
	 * Chart height in dp, 0 until the first window focus computes it; the 0 value is also what
	 * makes onWindowFocusChanged run the first load.
	 */
	private int chartHeight;
	/**
	 * Runs on the thread that constructs the activity, so code on other threads reaches the views
	 * only through these messages. Codes: 1 success, 2 request failure, 3 no network, 4 no data or
	 * a parse failure, 5 missing organization code.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			dissmissProgress(); 
			// Every message first closes the progress dialog and refreshes the update label, which
			// reads as no data while the stored time is empty.
			if(getShared("farmer_analysis_updatetime").equals("")){
				refreshDateText.setText("暂无数据");
			}else{
				refreshDateText.setText(getShared("farmer_analysis_updatetime"));
			}
			switch (msg.what) {
			case 1:
				webView.setVisibility(0);
				// arg2 is 1 when the stock group was visible at request time and arg1 is the radio
				// id checked then; both come from ReportResponseHandler, so the page loaded here
				// matches the chart data it just prepared.
				if(msg.arg2 == 1){
					if(msg.arg1 == R.id.radioButtonStock){//库存分析：一体折线图【local_pie/threecolors.html】
						webView.loadUrl("file://"+getFilesDir().getPath()+"/ixnofenClient/local_pie/threecolors.html");
					}else if(msg.arg1 == R.id.radioButtonStructure){//结构分析：区域折线【local_pie/trendsArea.html】
						webView.loadUrl("file://"+getFilesDir().getPath()+"/ixnofenClient/local_pie/trendsArea.html");
					}
				}else{
					if(msg.arg1 == R.id.market_radiobtn){//市场切换：直方图【local_pie/histogram.html】
						webView.loadUrl("file://"+getFilesDir().getPath()+"/ixnofenClient/local_pie/histogram.html");
					}else if(msg.arg1 == R.id.farmers_question_radiobtn){//农户问题：直方图【local_pie/histogram.html】
						webView.loadUrl("file://"+getFilesDir().getPath()+"/ixnofenClient/local_pie/histogram.html");
					}else{//客户状态、饲料习惯、存栏量、能繁母猪存栏量：饼状图【local_pie/workAnalysisPie.html】
						webView.loadUrl("file://"+getFilesDir().getPath()+"/ixnofenClient/local_pie/workAnalysisPie.html");
					}
				}
				break;
			case 2:
				// Each failure case hides the web view, so no earlier chart stays on screen behind
				// the alert.
				webView.setVisibility(View.INVISIBLE);
				DialogHelper.getInstance(FamerAnalysisActivity.this).showAlert("提示",
						"网络信号差，请点击刷新重新加载", "确定",
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
			case 3:
				webView.setVisibility(View.INVISIBLE);
				DialogHelper.getInstance(FamerAnalysisActivity.this).showAlert("提示",
						"网络未连接，请检查网络设置后重试", "确定",
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
			case 4:
				webView.setVisibility(View.INVISIBLE);
				DialogHelper.getInstance(FamerAnalysisActivity.this).showAlert("提示",
						"无法得到数据", "确定",
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
			case 5:
				webView.setVisibility(View.INVISIBLE);
				DialogHelper.getInstance(FamerAnalysisActivity.this).showAlert("提示",
						"没有组织结构，无法请求数据", "确定",
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before queryParentCode, which reads from this database.
		localDatabase = DbHelper.getInstance(context);
		deptCode = queryParentCode();
		createIng();
		saveHtml(); 
	}
	
	/**
	 * Binds views and listeners. The week and stock analysis buttons start disabled, so the first
	 * stock request asks for 7 days.
	 */
	@Override
	public void initView() {
		webView = (WebView) findViewById(R.id.webview_content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true); // 支持缩放
		weekButton = (Button)findViewById(R.id.btnWeek);
		weekButton.setOnClickListener(this);
		monthButton = (Button)findViewById(R.id.btnMonth);
		monthButton.setOnClickListener(this);
		weekButton.setEnabled(false);
		organizationButton = (Button)findViewById(R.id.btnOrganization);
		organizationButton.setOnClickListener(this);
		backButton = (ImageView)findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);
		refreshButton = (Button) findViewById(R.id.top_right_btn);
		refreshButton.setOnClickListener(this);
		stockRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_stock);
		structureRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_structrue);
		stockAnalysisButton = (Button)findViewById(R.id.btnStockAnalysis);
		stockAnalysisButton.setOnClickListener(this);
		structureAnalysisButton = (Button)findViewById(R.id.btnStructureAnalysis);
		structureAnalysisButton.setOnClickListener(this);
		stockAnalysisButton.setEnabled(false);
		refreshDateText = (TextView) findViewById(R.id.textview_refreshdate);
		parentView = findViewById(R.id.parentview);
		secondTopView = findViewById(R.id.second_top_view);
		radioGroupFrame = findViewById(R.id.radio_group_framelayout);
		timeUpdateLayout = (LinearLayout)findViewById(R.id.time_update_layout);
		// Each listed option reloads; ids not listed do nothing. No id is passed because
		// loadReport reads the checked id itself.
		stockRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			@Instrumented
			public void onCheckedChanged(RadioGroup group, int checkedId) {
					VdsAgent.onCheckedChanged(this, group, checkedId);
					switch (checkedId) {
						case R.id.radioButtonStock:
							loadReport();
							break;
						case R.id.radioButtonStructure:
							loadReport();
							break;
					}
			}
		});
		// Every option of the structure group triggers the same reload; the request type is chosen
		// later from the checked id.
		structureRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			@Instrumented
			public void onCheckedChanged(RadioGroup group, int checkedId) {
					VdsAgent.onCheckedChanged(this, group, checkedId);
					switch (checkedId) {
						case R.id.market_radiobtn:
							loadReport();
							break;
						case R.id.farmers_question_radiobtn:
							loadReport();
							break;
						case R.id.customer_status_radiobtn:
							loadReport();
							break;
						case R.id.material_habit_radiobtn:
							loadReport();
							break;
						case R.id.pig_herds_radiobtn:
							loadReport();
							break;
						case R.id.sow_herds_radiobtn:
							loadReport();
							break;
					}
			}
		});
	}

	/**
	 * Left empty: the first load runs from onWindowFocusChanged once layout heights are known.
	 */
	@Override
	public void initData() {
		
	}

	@Override
	public int getLayout() {
		return R.layout.activity_famers_analysis;
	}

	private void enableAnalysisButtons(){
		stockAnalysisButton.setEnabled(true);
		structureAnalysisButton.setEnabled(true);
	}

	private void enableTimeButtons(){
		weekButton.setEnabled(true);
		monthButton.setEnabled(true);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.btnOrganization:
			OrganizationPopup organizationPopup = new OrganizationPopup(this,false);
			organizationPopup.setOrganizationSelectListener(this);
			View parent = findViewById(R.id.parentview);
			VdsAgent.showAtLocation(organizationPopup, parent, Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
			break;
		case R.id.top_left_imgBtn:
			finish();
			break;
		case R.id.top_right_btn:
			loadReport();
			break;
		case R.id.btnStockAnalysis:
			// Enabling both and then disabling the chosen one leaves exactly one analysis button
			// disabled, marking the active tab.
			enableAnalysisButtons();
			stockAnalysisButton.setEnabled(false);
			stockRadioGroup.setVisibility(View.VISIBLE);
			structureRadioGroup.setVisibility(View.GONE);
			// Period buttons apply only to the stock tab; structure requests carry no dayNum.
			setTimeButtonsVisible(true);
			loadReport();
			break;
		case R.id.btnStructureAnalysis:
			enableAnalysisButtons();
			structureAnalysisButton.setEnabled(false);
			stockRadioGroup.setVisibility(View.GONE);
			structureRadioGroup.setVisibility(View.VISIBLE);
			setTimeButtonsVisible(false);
			loadReport();
			break;
		case R.id.btnWeek:
			// Same pattern as the analysis buttons: the disabled period button is the selected
			// one.
			enableTimeButtons();
			weekButton.setEnabled(false);
			loadReport();
			break;
		case R.id.btnMonth:
			enableTimeButtons();
			monthButton.setEnabled(false);
			loadReport();
			break;
		default:
			break;
		}
	}

	/**
	 * 选择组织
	 */
	@Override
	public void onOrganizationSelected(Organization org) {
		// This load and all later ones send the selected organization's code.
		organizationButton.setText(org.getName());
		deptCode = org.getCode();
		loadReport();
	}

	/**
	 * 选择组
	 */
	@Override
	public void onGroupSelected(ArrayList<Organization> organizations) {
		
	}

	/**
	 * Returns the parentCode of the first organization row for this device, or an empty string
	 * when no row matches or the query throws; the cursor is closed on every path.
	 */
	private String queryParentCode() {
		Cursor cursor = null;
		try {
			cursor = localDatabase.query(
					"v30_md_organization",
					new String[] { "parentCode" },// String[] 要查询的字段名，即表中要查询的列
					"deviceId=?",// where
					new String[] { UserSession.getDeviceId(this) },// whereValue
					null,// String groupBy,
					null,// having,
					null);// orderBy
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor
							.getColumnIndex("parentCode"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return "";
	}
	/**
	 * 是否显示周,月的选择按钮
	 **/
	private void setTimeButtonsVisible(boolean isShow) {
		if(isShow){
			weekButton.setVisibility(View.VISIBLE);
			monthButton.setVisibility(View.VISIBLE);
		}else{
			weekButton.setVisibility(View.GONE);
			monthButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds and posts one report request from the current UI state. Example: stock tab, stock
	 * radio and week selected give type aah_stock, reportType 1, trendType 1, dayNum 7. On the
	 * structure tab the type is replaced by the checked option's type and no reportType or dayNum
	 * is sent; with no option checked it stays aah_stock.
	 */
	private void loadReport(){
		if(NetworkUtil2.isNetworkAvailable(this)){
			try {
				JsonObject2 jsonObject = new JsonObject2();
				jsonObject.put("type","aah_stock");
				jsonObject.put("deviceId",UserSession.getDeviceId(this));
				// An empty lastUpdateTime is sent on every request.
				jsonObject.put("lastUpdateTime","");
				// Checked before the progress dialog opens; message 5 still closes any dialog left
				// open.
				if(deptCode != null && !deptCode.isEmpty())jsonObject.put("deptCode", deptCode);
				else { handler.sendEmptyMessage(5); return; }//没有组织结构，无法请求数据
				if(stockRadioGroup.getVisibility() == View.VISIBLE){//库存分析的radioGroup
					jsonObject.put("reportType", "1");
					if(stockRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonStock)jsonObject.put("trendType", "1");//库存分析
					else if(stockRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonStructure)jsonObject.put("trendType", "2");//结构分析
					
					// Neither 7 nor 30 is sent if both period buttons are enabled.
					if(!weekButton.isEnabled())jsonObject.put("dayNum", "7");//一周
					else if(!monthButton.isEnabled())jsonObject.put("dayNum", "30");//一月
				}else{
					switch (structureRadioGroup.getCheckedRadioButtonId()) {
					case R.id.market_radiobtn://市场
						jsonObject.put("type", "aah_cusAnalysisMarket");
						break;
					case R.id.farmers_question_radiobtn://农户问题
						jsonObject.put("type", "aah_cusAnalysisFindProblem");
						break;
					case R.id.customer_status_radiobtn://客户状态
						jsonObject.put("type", "aah_cusUsingStatus");
						break;
					case R.id.material_habit_radiobtn://饲料习惯
						jsonObject.put("type", "aah_cusAnalysisMaterials");
						break;
					case R.id.pig_herds_radiobtn://存栏量
						jsonObject.put("type", "aah_cusAnalysisHogCount");
						break;
					case R.id.sow_herds_radiobtn://能繁母猪存栏量
						jsonObject.put("type", "aah_cusAnalysisSowCount");
						break;
					}
				}
				// Opened only after the request body is built; every handler message closes it
				// again.
				createProgress("请稍候…","正在刷新数据…");
				HttpClient sosHttpClient = SOSApplication.getAppDataHolder();
				RequestParams requestParams = new RequestParams("downlinkReqStr",
						jsonObject.toString());
				// Cancels the previous request before replacing its handle, so only the newest
				// request is tracked.
				if (requestTask != null) {
					requestTask.cancel(true);
				}
				requestTask = sosHttpClient.post(getApplicationContext(), AppConfig.getReportUrl(),
						requestParams, new ReportResponseHandler());
			} catch (JsonException e) {
				dissmissProgress();
				DialogHelper.getInstance(this).showAlert("温馨提示",
						"未连接网络", "确定",
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				e.printStackTrace();
			}
			
		}else{
			dissmissProgress();
			DialogHelper.getInstance(this).showAlert("温馨提示",
					"未连接网络", "确定",
					new DialogHelper.DialogButtonListener() {
						@Override
						public void onDialogBottonButtonClick() {
						}
					});
		}
		
	}

	/**
	 * Decodes one report response. The three fields are read when the handler is created, right
	 * before the post, so a response is drawn for the tab and option that were sent even if the
	 * user changes them while it is in flight.
	 */
	private final class ReportResponseHandler extends ResponseHandler2 {
		private final boolean stockVisible = stockRadioGroup.getVisibility() == View.VISIBLE;
		private final int stockCheckedId = stockRadioGroup.getCheckedRadioButtonId();
		private final int structureCheckedId = structureRadioGroup.getCheckedRadioButtonId();

		public ReportResponseHandler() {
			this.setUsePoolThread(true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			// An empty body, an empty data array and any exception, such as a missing key, all end
			// in message 4.
			if(content.isEmpty()){
				handler.sendEmptyMessage(4);
			}else{
				try {
					JsonObject2 jsonObject = new JsonObject2(content);
					JsonArray data = jsonObject.getJSONArray("data");
					if(data.length()==0){
						handler.sendEmptyMessage(4);
					}else{
						// The update time is stored before any chart is built, so the label shows
						// it even when building fails and message 4 follows.
						String updateTimeNew = getFormatedDateStr(jsonObject.getString("lastUpdateTime"));
						addToShared("farmer_analysis_updatetime", updateTimeNew);
						if(stockVisible){
							if(stockCheckedId == R.id.radioButtonStock){//库存分析：一体折线，横坐标月份，纵坐标个数
								ThreeColorChartData myLineChartData = buildThreeColorData(data);
								// The x-axis size passed to the chart is the number of data rows.
								int xSize = myLineChartData.getAllItem().size();
								initThreeColorChart(myLineChartData, "/ixnofenClient/local_pie/threecolors.html", chartHeight, xSize, getScreenWidth());
							}else if(stockCheckedId == R.id.radioButtonStructure){//结构分析：区域折线，横坐标月份，纵坐标个数
								TrendsData trendsData = buildTrendsData(data);
								int xSize = trendsData.getAllItems().size();
								initTrendsChart(trendsData, "/ixnofenClient/local_pie/trendsArea.html", chartHeight, xSize, getScreenWidth());
							}
						}else{
							switch (structureCheckedId) {
							case R.id.market_radiobtn://市场切换：横向示意图，纵坐标市场+供应商名字，横坐标，个数
								HistogramData myLineChartData = buildHistogramData(data);
								int xSize = myLineChartData.getHistogramList().size();
								initHistogram(myLineChartData, "/ixnofenClient/local_pie/histogram.html", chartHeight, xSize, getScreenWidth());
								break;
							case R.id.farmers_question_radiobtn://农户问题：
								HistogramData histogramData = buildHistogramData(data);
								int xSize2 = histogramData.getHistogramList().size();
								initHistogram(histogramData, "/ixnofenClient/local_pie/histogram.html", chartHeight, xSize2, getScreenWidth());
								break;
							case R.id.customer_status_radiobtn://客户状态：饼状图
								PieData pieData = buildPieData(data);
								initPie(pieData, "/ixnofenClient/local_pie/workAnalysisPie.html", getScreenWidth(), chartHeight);
								break;	
							case R.id.material_habit_radiobtn://饲料习惯：饼状图
								PieData materialPieData = buildPieData(data);
								initPie(materialPieData, "/ixnofenClient/local_pie/workAnalysisPie.html", getScreenWidth(), chartHeight);
								break;
							case R.id.pig_herds_radiobtn://存栏量：饼状图
								PieData pigherdsPieData = buildPieData(data);
								initPie(pigherdsPieData, "/ixnofenClient/local_pie/workAnalysisPie.html", getScreenWidth(), chartHeight);
								break;
							case R.id.sow_herds_radiobtn://能繁母猪存栏量：饼状图
								PieData sowHerdsPieData = buildPieData(data);
								initPie(sowHerdsPieData, "/ixnofenClient/local_pie/workAnalysisPie.html", getScreenWidth(), chartHeight);
								break;
							}
						}
						// Sent only after the chart init call for the same page has run.
						handler.obtainMessage(1, stockVisible ? stockCheckedId : structureCheckedId,
								stockVisible ? 1 : 0).sendToTarget();
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(4);
				}
			}
		}
		
		/**
		 * Any transport failure, whatever the status code, becomes message 2.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String content,
				Throwable error) {
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * 按下返回键，取消请求
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancels and forgets the request and closes the dialog, then lets the default back
		// handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dissmissProgress();
			if (requestTask != null) {
				requestTask.cancel(true);
				requestTask = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each element needs text and count; a missing key throws and the caller turns that into
	 * message 4.
	 */
	private PieData buildPieData(JsonArray jsonArray) throws JsonException {
			PieData pieData = new PieData();
			pieData.setTitle("");
			pieData.setSubTitle("");
			List<PieSerie> it = new ArrayList<PieSerie>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JsonObject2 jsonObject = jsonArray.getJSONObject(i);
				PieSerie pieSerie = new PieSerie();
				pieSerie.setName(jsonObject.getString("text"));
				pieSerie.setNum(jsonObject.getInt("count"));
				it.add(pieSerie);
			}
			pieData.setSeries(it);
		return pieData;
	}
	/**
	 * 直方图
	 */
	private HistogramData buildHistogramData(JsonArray jsonArray) throws JsonException {
		// Same row shape as buildPieData, with a fixed vertical axis title and an empty horizontal
		// one.
		HistogramData histogramData = new HistogramData();
		histogramData.setVerticalAxisTitle("养殖户数（个）");
		histogramData.setHorizontalAxisTitle("");
		List<HistogramItem> it = new ArrayList<HistogramItem>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JsonObject2 jsonObject = jsonArray.getJSONObject(i);
			HistogramItem item = new HistogramItem();
			item.setName(jsonObject.getString("text"));
			item.setNum(jsonObject.getInt("count"));
			it.add(item);
		}
		histogramData.setHistogramList(it);
		return histogramData;
	}
	/**
	 * 库存分析:一体折线图对应的数据结构
	 */
	private ThreeColorChartData buildThreeColorData(JsonArray jsonArray) throws JsonException {
		
		ThreeColorChartData threeColorChartData = new ThreeColorChartData();
		threeColorChartData.setTitle("市场");
		threeColorChartData.setyTitle("存栏量（头）");
		List<ThreeColorItem> it = new ArrayList<ThreeColorItem>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JsonObject2 jsonObject = jsonArray.getJSONObject(i);
			String name = jsonObject.getString("historyDate");
			int valueStop = jsonObject.getInt("valueStop");
			int valueIng = jsonObject.getInt("valueIng");
			int valuePotential = jsonObject.getInt("valuePotential");
			ThreeColorItem threeColorItem = new ThreeColorItem();
			threeColorItem.setName(name);
			// Colours are not in field order: valueStop is red, valuePotential green, valueIng
			// blue. A row with valueStop 3, valueIng 5 and valuePotential 2 gives red 3, green 2,
			// blue 5.
			threeColorItem.setRed(valueStop);
			threeColorItem.setGreen(valuePotential);
			threeColorItem.setBlue(valueIng);
			it.add(threeColorItem);
		}
		threeColorChartData.setAllItem(it);
		return threeColorChartData;
	}
	/**
	 * 结构分析:区域折线图对应的数据结构
	 */
	private TrendsData buildTrendsData(JsonArray jsonArray) throws JsonException {
		TrendsData trendsData = new TrendsData();
		trendsData.setTitle("");
		trendsData.setyTitle("养殖户数（个）");
		List<TrendsItem> it = new ArrayList<TrendsItem>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JsonObject2 jsonObject = jsonArray.getJSONObject(i);
			String name = jsonObject.getString("historyDate");
			// growValue maps to top, reduceValue to bottom and netGrowthValue to area; items keep
			// the server's row order.
			int top = jsonObject.getInt("growValue");
			int bottom = jsonObject.getInt("reduceValue");
			int area = jsonObject.getInt("netGrowthValue");
			TrendsItem item = new TrendsItem();
			item.setName(name);
			item.setBottom(bottom);
			item.setTop(top);
			item.setArea(area);
			it.add(item);
		}
		trendsData.setAllItems(it);
		return trendsData;
	}
	
	/**
	 * Subtracts the status bar and the measured heights of the four fixed views from the screen
	 * height, then converts to dp. Example: a 1920 px screen, 75 px status bar and views of 150,
	 * 120, 120 and 60 px leave 1395 px, about 465 dp at density 3. Measured heights read 0 before
	 * layout.
	 */
	private int calcChartHeight(){
		int chartHeight = DensityUtil.pxToDip(FamerAnalysisActivity.this, getScreenHeight() - 
				getStatusBarHeight(FamerAnalysisActivity.this) - parentView.getMeasuredHeight() - secondTopView.getMeasuredHeight() - 
				radioGroupFrame.getMeasuredHeight() - timeUpdateLayout.getMeasuredHeight());
		return chartHeight;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);	
		// Views are measured by the time the window has focus, so the first focus both sizes the
		// chart and starts the first load; later focus changes skip this while the height is
		// nonzero.
		if(chartHeight==0){
			chartHeight = calcChartHeight();
			loadReport();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping queued messages keeps a late response from touching views or opening dialogs
		// after destroy.
		handler.removeCallbacksAndMessages(null);
		if (requestTask != null) {
			requestTask.cancel(true);
			requestTask = null;
		}
	}
}
