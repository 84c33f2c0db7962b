/*
 * Shows a market herd chart in a WebView, either a three-colour stock chart or a trends chart.
 * Buttons, the trend radio group and the organization popup set the request state (sow or pig, 7
 * or 30 days, stock or change, deptCode), and each of them calls requestReport. That method builds
 * a JSON request from the state and posts it after cancelling the previous one.
 * ReportResponseHandler parses the reply, passes it to the chart setup with the page path, stores
 * the update time and sends message 1. The handler then loads the page, and messages 2 to 5 show
 * error dialogs. The first request waits for window focus so the chart height can be measured.
 */
package com.talnodex.chart;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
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
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

//市场图表
@SuppressLint("NewApi")
public class MarketActivity extends BaseActivity implements View.OnClickListener,
		OrganizationPopup.OrganizationSelectListener {
	private TextView refreshDateText;
	private ImageView imgBack;// 返回
	private Button weekButton;
	private Button monthButton;
	private Button sowHerdsButton;
	private Button pigsHerdsButton;;
	private Button rightButton;
	private LinearLayout organizationLayout; // 组织机构
	private TextView organizationNameText;
	private WebView contentWebView;
	private View parentView;
	private View secondTopView;
	private View trendsView;
	private LinearLayout timeUpdateLayout;

	/**
	 * Must be set before queryParentCode runs in onCreate.
	 */
	private DbHelper dbHelper;
	private RadioGroup trendsRadioGroup;

	/**
	 * isStockMode is rewritten from the radio group on every request. Each response handler keeps
	 * the value from its own request, which picks both the parser and the page to load.
	 */
	private boolean isStockMode = true;// 默认显示存栏量
	/**
	 * Chooses reportType: "3" when true, "4" when false.
	 */
	private boolean isSowMode = true;
	/**
	 * Starts as the parentCode of this device's organization row and is replaced when the user
	 * picks an organization. Empty or null blocks requests with message 5.
	 */
	private String deptCode; // 当前组织机构的deptcode
	
	/**
	 * Zero marks that the first request has not been sent yet. See onWindowFocusChanged.
	 */
	private int chartHeight;
	/**
	 * Handle of the newest request, cancelled before each new post and in onDestroy.
	 */
	private RequestHandle requestHandle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// queryParentCode reads through dbHelper, so this order is required.
		dbHelper = DbHelper.getInstance(context);
		deptCode = queryParentCode();
		createIng();
        //保存html 到本地
		saveHtml();
	}

	@Override
	public void initData() {

	}

	@Override
	public void initView() {
		refreshDateText = (TextView) findViewById(R.id.textview_refreshdate);
		imgBack = (ImageView) findViewById(R.id.top_left_imgBtn);
		imgBack.setOnClickListener(this);
		weekButton = (Button) findViewById(R.id.btnWeek);
		weekButton.setOnClickListener(this);
		monthButton = (Button) findViewById(R.id.btnMonth);
		monthButton.setOnClickListener(this);
		sowHerdsButton = (Button) findViewById(R.id.btnSowHerds);
		sowHerdsButton.setOnClickListener(this);
		organizationNameText = (TextView) findViewById(R.id.organization_name_textview);
		parentView = findViewById(R.id.parentview);
		secondTopView = findViewById(R.id.second_top_view);
		trendsView = findViewById(R.id.radiogroup_trends);
		timeUpdateLayout = (LinearLayout) findViewById(R.id.time_update_layout);

		pigsHerdsButton = (Button) findViewById(R.id.btnPigsHerds);
		pigsHerdsButton.setOnClickListener(this);
		organizationLayout = (LinearLayout) findViewById(R.id.btnOrganization);
		organizationLayout.setOnClickListener(this);
		rightButton = (Button) findViewById(R.id.top_right_btn);
		rightButton.setOnClickListener(this);
		contentWebView = (WebView) findViewById(R.id.webview_content);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.getSettings().setSupportZoom(true);

		 // A disabled button marks the selected option, so the first request asks for 7 days and
		 // the sow report.
		 weekButton.setEnabled(false);
		 sowHerdsButton.setEnabled(false);

		trendsRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_trends);
		trendsRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					@Instrumented
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						VdsAgent.onCheckedChanged(this, group, checkedId);
						// Both ids only refresh the report; requestReport reads the checked id
						// itself to set trendType and isStockMode.
						switch (checkedId) {
						case R.id.radiobutton_stock:
							// 存栏量
							createProgress("请稍候…", "正在刷新数据…");
							requestReport();
							break;
						case R.id.radiobutton_change:
							createProgress("请稍候…", "正在刷新数据…");
							requestReport();
						default:
							break;
						}
					}
				});
	}

	/**
	 * Re-enables both buttons so the caller can then disable only the one just chosen.
	 */
	private void enableDateButtons() {
		weekButton.setEnabled(true);
		monthButton.setEnabled(true);
	}
	private void enableHerdsButtons() {

		sowHerdsButton.setEnabled(true);
		pigsHerdsButton.setEnabled(true);
	}
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.btnWeek:
			// Enable both, then disable the tapped one, so exactly this button reads as selected
			// in requestReport.
			enableDateButtons();
			weekButton.setEnabled(false);
			createProgress("请稍候…", "正在刷新数据…");
			requestReport();
			break;
		case R.id.btnMonth:
			enableDateButtons();
			monthButton.setEnabled(false);
			createProgress("请稍候…", "正在刷新数据…");
			requestReport();
			break;
		case R.id.btnOrganization:
			// The popup reports the choice back through onOrganizationSelected.
			OrganizationPopup organizationPopup = new OrganizationPopup(this,
					true);
			organizationPopup.setOrganizationSelectListener(this);
			View view = findViewById(R.id.parentview);
			// When the popup is a PopupWindow, it is shown through VdsAgent instead of directly.
			if (!(organizationPopup instanceof PopupWindow)) {
				organizationPopup.showAtLocation(view, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
				break;
			}
			VdsAgent.showAtLocation((PopupWindow) organizationPopup, view, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
			break;
		case R.id.btnPigsHerds:
			enableHerdsButtons();
			pigsHerdsButton.setEnabled(false);
			isSowMode = false;
			createProgress("请稍候…", "正在刷新数据…");
			requestReport();
			break;
		case R.id.btnSowHerds:
			enableHerdsButtons();
			sowHerdsButton.setEnabled(false);
			isSowMode = true;
			createProgress("请稍候…", "正在刷新数据…");
			requestReport();
			break;
		case R.id.top_left_imgBtn:
			finish();
			break;
		case R.id.top_right_btn:
			createProgress("请稍候…", "正在刷新数据…");
			requestReport();
			break;
		default:
			break;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_market;
	}

	@Override
	public void onOrganizationSelected(Organization organize) {
		organizationNameText.setText(organize.getName());
		// The new code takes effect in the requestReport call below.
		deptCode = organize.getCode();
		// 通知重新获取报表 http
		createProgress("请稍候…", "正在刷新数据…");
		requestReport();
	}

	@Override
	public void onGroupSelected(ArrayList<Organization> groupOrg) {

	}

	@SuppressWarnings("deprecation")
	private void requestReport() {
		// With no network, message 3 is sent and nothing is posted.
		if (!NetworkUtil2.isNetworkAvailable(this)) {
			 handler.sendEmptyMessage(3);
			return;
		}
		JsonObject2 jsonObject2 = new JsonObject2();
		try {
			jsonObject2.put("type", "aah_stock");
			if (isSowMode) {
				jsonObject2.put("reportType", "3");// 3表示母猪存栏量
			} else {
				jsonObject2.put("reportType", "4");// 4表示生猪存栏量
			}
			jsonObject2.put("deviceId", UserSession.getDeviceId(this));
			jsonObject2.put("lastUpdateTime", "");
			// If neither radio button is checked, trendType is left out and isStockMode keeps its
			// last value.
			if (trendsRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_stock) {
				isStockMode = true;
				jsonObject2.put("trendType", "1");//1表示存栏量
			} else if (trendsRadioGroup.getCheckedRadioButtonId() == R.id.radiobutton_change) {
				isStockMode = false;
				jsonObject2.put("trendType", "2");//2表示变化量
			}
			// The disabled button gives dayNum: week gives "7", else month gives "30"; with
			// neither disabled, dayNum is omitted.
			if (!weekButton.isEnabled()) {
				jsonObject2.put("dayNum", "7");//7表示最近7天
			} else if (!monthButton.isEnabled()) {
				jsonObject2.put("dayNum", "30");//30表示最近30天
			}
			// An empty deptCode sends message 5 and no request.
			if (deptCode != null && !deptCode.isEmpty()) {
				jsonObject2.put("deptCode", deptCode);
			} else {
				handler.sendEmptyMessage(5);
				return;
			}

			// http 参数
			HttpClient httpClient = SOSApplication.getAppDataHolder();
			RequestParams requestParams = new RequestParams();
			requestParams.put("downlinkReqStr", jsonObject2.toString());
			// Cancels the request still pending, so that only the newest post is outstanding.
			if (requestHandle != null) {
				requestHandle.cancel(true);
			}
			// The response handler is built after isStockMode was set above, so it captures this
			// request's mode.
			requestHandle = httpClient.post(getApplicationContext(),
					AppConfig.getReportUrl(), requestParams,
					new ReportResponseHandler());
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析三色图接口的数据 (三色图:存栏量接口)
	 * @param data
	 * @return 三色图数据
	 * @throws JsonException 
	 */
	private ThreeColorChartData parseThreeColorData(JsonArray data) throws JsonException {
		// Builds one item per array element, named by historyDate, with counts from valueStop,
		// valueIng and valuePotential. A missing key throws, and onSuccess turns that into message
		// 4.
		ThreeColorChartData threeColorChartData = new ThreeColorChartData();
		threeColorChartData.setTitle("市场");
		threeColorChartData.setyTitle("存栏量（头）");
		ThreeColorItem threeColorItem;
		List<ThreeColorItem> threeColorItems = new ArrayList<ThreeColorItem>();
		String date;
		int red, green, blue;
		JsonObject2 oneData;
		for (int i = 0; i < data.length(); i++) {
			oneData = data.getJsonObject(i);
			date = oneData.getString("historyDate");
			
			red = oneData.getInt("valueStop");
			green = oneData.getInt("valueIng");
			blue = oneData.getInt("valuePotential");

			threeColorItem = new ThreeColorItem();
			threeColorItem.setName(date);
			threeColorItem.setRed(red);
			threeColorItem.setGreen(blue);
			threeColorItem.setBlue(green);
			threeColorItems.add(threeColorItem);

		}
		threeColorChartData.setAllItem(threeColorItems);
		return threeColorChartData;
	}

	
	/**
	 * 解析走势图数据
	 * @param chartData
	 * @return 走势图数据
	 * @throws JsonException 
	 */
	private TrendsData parseTrendsData(JsonArray chartData) throws JsonException {
		TrendsData trendsData = new TrendsData();
		trendsData.setTitle("");
		trendsData.setyTitle("存栏量");

		TrendsItem trendsItem;
		List<TrendsItem> tList = new ArrayList<TrendsItem>();
		String date;
		int top, bottom, area;

		int allCount = chartData.length();
		JsonObject2 oneData;
		// Each element gives one trends item: growValue as top, reduceValue as bottom and
		// netGrowthValue as area.
		for (int i = 0; i < allCount; i++) {
			oneData = chartData.getJsonObject(i);
			date = oneData.getString("historyDate");
			top = oneData.getInt("growValue");
			bottom = oneData.getInt("reduceValue");
			area = oneData.getInt("netGrowthValue");
			
			trendsItem = new TrendsItem();
			trendsItem.setName(date);
			trendsItem.setBottom(bottom);
			trendsItem.setTop(top);
			trendsItem.setArea(area);
			tList.add(trendsItem);
		}
		trendsData.setAllItems(tList);
		return trendsData;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * @return 获取上级组织机构
	 */
	private String queryParentCode() {
		// Returns an empty string when no row matches or the query fails. requestReport then sends
		// message 5.
		String sql = "";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query("v30_md_organization",
					new String[] { "parentCode" }, "deviceId=?",
					new String[] { UserSession.getDeviceId(this) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				sql = cursor.getString(cursor
						.getColumnIndex("parentCode"));
				return sql;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return "";
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views are measured by the time the window first gets focus, so the height is computed
		// here and the first request is sent. If the result is 0, this runs again on the next
		// focus change.
		if (chartHeight == 0) {
			chartHeight = computeChartHeight();
			// 获取远程服务器数据
			createProgress("请稍候…", "正在刷新数据…");
			requestReport();
		}

	}

	/**
	 * Screen height minus the status bar and four measured views, converted from pixels to dip for
	 * the chart page. Example: 1920 − 60 − 400 leaves 1460 px before conversion.
	 */
	private int computeChartHeight() {
		int height = getScreenHeight();
		height -= getStatusBarHeight(this);
		height -= parentView.getMeasuredHeight();
		height -= secondTopView.getMeasuredHeight();
		height -= trendsView.getMeasuredHeight();
		height -= timeUpdateLayout.getMeasuredHeight();
		// 单位不统一
		return DensityUtil.px2dip(this, height);
	}

	/**
	 * Every message first dismisses the progress dialog and refreshes the update-time label, then
	 * acts on its code.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();
			// An empty stored time shows a no-data placeholder.
			if (getShared("market_updatetime").equals("")) {
				refreshDateText.setText("暂无数据");
			} else {
				refreshDateText.setText(getShared("market_updatetime"));
			}
			switch (msg.what) {
			case 1:
				// webview加载数据显示
				contentWebView.setVisibility(View.VISIBLE);
				// arg1 comes from the response handler's captured mode, and the page paths match
				// those given to the chart setup in onSuccess.
				if (msg.arg1 == 1) // 存栏量
				{  	
					// files/ixnofenClient/local_pie/threecolors.html
         			contentWebView.loadUrl("file://" + getFilesDir()+"/ixnofenClient/local_pie/threecolors.html");
                } else {
					contentWebView.loadUrl("file://" + getFilesDir()+"/ixnofenClient/local_pie/trendsArea.html");
				}

				break;
			// Request failure: a dialog asks the user to refresh, and the chart is hidden.
			case 2:
				// 提示 服务器连接错误
				DialogHelper.getInstance(MarketActivity.this).showPromptDialog("提示", "网络信号差，请点击刷新重新加载",
						"确定", new DialogHelper.DialogBottonButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}
						});
				contentWebView.setVisibility(View.INVISIBLE);
				break;
			case 3:
				// 网络未连接，请检查网络设置后重试
				contentWebView.setVisibility(View.INVISIBLE);
				DialogHelper.getInstance(MarketActivity.this).showPromptDialog("提示", "网络未连接，请检查网络设置后重试",
						"确定", new DialogHelper.DialogBottonButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}
						});
				break;
			// Empty data or a parse error: the WebView visibility is left as it was.
			case 4:
				// 无法得到数据
				DialogHelper.getInstance(MarketActivity.this).showPromptDialog("提示", "无法得到数据",
						"确定", new DialogHelper.DialogBottonButtonListener() {

							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
            case 5:
				// 没有组织结构，取不到deptcode
				contentWebView.setVisibility(View.INVISIBLE);
				DialogHelper.getInstance(MarketActivity.this).showPromptDialog("提示", "没有组织结构，无法请求数据",
						"确定", new DialogHelper.DialogBottonButtonListener() {

							@Override
							public void onDialogBottonButtonClick() {

							}
						});
				break;
			default:
				break;
			}
		}
	};
	
	
	private final class ReportResponseHandler extends ResponseHandler2{
		/**
		 * Fixed when this handler is built, so a later request that changes isStockMode cannot
		 * change which parser or page this response uses.
		 */
		private final boolean stockMode = isStockMode;

		public ReportResponseHandler() {
			// Every view change from this handler goes through handler messages, not direct view
			// calls.
			setUsePoolThread(true);//使用线程池
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
				handler.sendEmptyMessage(2);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			/* 请求成功 ：解析数据,
			 * 显示三色图或趋势图 */
			try {
				JsonObject2 resJsonObject2 = new JsonObject2(responseString);
				JsonArray data = resJsonObject2.getJsonArray("data");								
				
				// An empty data array sends message 4 and leaves the stored update time unchanged.
				if (data.length() == 0) {
					handler.sendEmptyMessage(4);
				}else{
					
					// The time is stored before parsing, so a parse failure after this still shows
					// the new time with the error.
					String timestamp = resJsonObject2.getString("lastUpdateTime");
					String date = getFormatedDateStr(timestamp);
					addToShared("market_updatetime", date);
					if (stockMode) {
						ThreeColorChartData threeColorChartData = parseThreeColorData(data);
						int allCount = threeColorChartData.getAllItem().size();
						int screenWidth = getScreenWidth();
						initThreeColorChart(threeColorChartData,
								"/ixnofenClient/local_pie/threecolors.html",
								chartHeight, allCount, screenWidth);
                     } else {
						TrendsData trendsData = parseTrendsData(data);
						int allCount = trendsData.getAllItems().size();
						int screenWidth = getScreenWidth();
						initTrendsChart(trendsData,
								"/ixnofenClient/local_pie/trendsArea.html",
								chartHeight, allCount, screenWidth);
					}
					// arg1 is 1 for the stock chart and 0 for trends.
					handler.obtainMessage(1, stockMode ? 1 : 0, 0).sendToTarget();
				}
			} catch (Exception e) {
				// Any exception, including JSON errors from the parsers, ends as the no-data
				// dialog.
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			}
		}
		
	}
	

	@Override
	protected void onDestroy() {
		// 取消未完成的请求
		super.onDestroy();
		// Cancels a pending request so its response is not handled after the activity is gone.
		if (requestHandle != null) {
			requestHandle.cancel(true);
			requestHandle = null;
		}
		
	}
	
	

}
