/*
 * Shows customers grouped by level as a pie chart rendered by a WebView page. initView copies the
 * chart's asset files into the app's files directory, and onCreate opens a cancellable progress
 * dialog and calls loadPieData. The HTTP response handler runs on a pool thread. It stores the
 * customer counts and update time in the private "PIE" preferences, builds a PieData from the
 * level list and passes it to initPie. initPie fills the bundled HTML template's placeholders,
 * writes the result over levelPie.html and posts SUCCESS. UIHandler, on the main thread, closes
 * the progress dialog, shows the stored update time and loads levelPie.html, which keeps the last
 * written chart visible on failure or when offline. The page can call back through the "demo"
 * bridge to open CustomLevelActivity for a level.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.talnodex.widget.GuideDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 展示客户等级的饼状图
 */
@SuppressLint("NewApi")
public class CustomLevelPieActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * These are what-codes for UIHandler. The JavaScript bridge uses the literal 15 for its
	 * navigation message, so new codes must not reuse 15.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int NO_NET = 3; 
	private static final int HAVE_NO_CUSTOM = 4;
	/**
	 * This one key names the stored preference, the request JSON field and the response JSON
	 * field.
	 */
	private static final String lastUpdateTime = "lastUpdateTime";
	
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
	
	private WebView wvPie;
	
	private TextView tvLastTime;
	private TextView tvErro;
	
	/**
	 * Set by the layout listener in initView and substituted for [!HEIGHT!] by initPie. It stays 0
	 * if the response arrives before the first layout pass.
	 */
	private int wvHeight;
	private int wvWidth;
	
	private TextView tvSpan;
	/**刷新按钮*/
	private TextView btnRefresh;
	/**返回按钮*/
	private TextView tvBack;

	/**
	 * Stays true until UIHandler handles its first message. While true, cancelling the progress
	 * dialog finishes the activity because there is nothing to show yet.
	 */
	private boolean isFirstTimeLoading = true;

	/**
	 * 主线程Handler
	 */
	private Handler UIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			dissmissProgress();
			// The stored value is epoch milliseconds as a string, and an empty value means no
			// response has been stored yet.
			if(getShared(lastUpdateTime).equals("")){
				tvLastTime.setText("统计时间："+"---");
			}else{
				tvLastTime.setText("统计时间："+sdf.format(new Date(Long.parseLong(getShared(lastUpdateTime)))));
			}
			// Every message first resets both views to the chart state. HAVE_NO_CUSTOM then hides
			// the chart again.
			tvErro.setVisibility(View.INVISIBLE);
			wvPie.setVisibility(View.VISIBLE);
			if(isFirstTimeLoading){
				isFirstTimeLoading = false;
			}
			
			switch (msg.what) {
			case SUCCESS:
				wvPie.loadUrl("file://" + getFilesDir() + "/ixnofenClient/local_pie/levelPie.html");
				Toast.makeText(getApplicationContext(), "已经是最新数据", Toast.LENGTH_SHORT).show();
				setTextSpan();
				break;
			case FAIL:
				AlertDialogWidget.getInstance(CustomLevelPieActivity.this).createAlertDialogLandspace(
						"提示", "网络信号差，请稍后再试", "确定", new AlertDialogWidget.PopupDialogClick() {

							@Override
							public void onDialogBottonButtonClick() {
							}
						});
				// On failure, and likewise for NO_NET, the page written by the last successful
				// initPie is reloaded. If there was none, the page is the unfilled template that
				// saveHtml copied.
				wvPie.loadUrl("file://" + getFilesDir() + "/ixnofenClient/local_pie/levelPie.html");
				setTextSpan();
				break;
			case NO_NET:
				AlertDialogWidget.getInstance(CustomLevelPieActivity.this).createAlertDialogLandspace("提示", "网络未连接，请检查网络设置后重试", "确定",
						new AlertDialogWidget.PopupDialogClick() {

							@Override
							public void onDialogBottonButtonClick() {
								
							}
						});
				wvPie.loadUrl("file://" + getFilesDir() + "/ixnofenClient/local_pie/levelPie.html");
				setTextSpan();
				break;
			case HAVE_NO_CUSTOM:
				wvPie.setVisibility(View.INVISIBLE);
				tvErro.setText("您没有绑定客户");
				tvErro.setVisibility(View.VISIBLE);
				tvSpan.setVisibility(View.INVISIBLE);
				break;
			case 15:
				Intent intent = new Intent(getApplicationContext(),CustomLevelActivity.class);
				// msg.obj is the name the page passed to DemoJavaScriptInterface.startActivity.
				intent.putExtra("typeLevel", ""+msg.obj.toString());
				startActivity(intent);
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * Shows the summary only when both counts are stored, otherwise hides it. For example, "486"
	 * and "3" produce 客户总数486家，最近30天新增3家 with both numbers coloured.
	 */
	public void setTextSpan() {
		if(getShared("allCustNum").equals("") || getShared("newCustNum").equals("")){
			tvSpan.setVisibility(View.INVISIBLE);
		}else{
			String allCustNum = getShared("allCustNum");
			String neWCustom = getShared("newCustNum");
			Spanned span = Html.fromHtml("客户总数<font color='#fd6c92'>"+allCustNum+"</font>家，"
					+ "最近30天新增<font color='#1da0e4'>"+neWCustom+"</font>家");
			tvSpan.setVisibility(View.VISIBLE);
			tvSpan.setText(span);
		}
		
	}

	/**
	 * 保存数据到SharedPreferences
	 * @param name
	 * @param content
	 */
	@Override
	public void addToShared(String name,String content){
	    SharedPreferences sp = getSharedPreferences("PIE",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit().putString(name, content);
		editor.commit();
	}
	
	/**
	 * 获取数据
	 * @param name
	 * @return
	 */
	@Override
	public String getShared(String name){
		SharedPreferences prveferences = getSharedPreferences("PIE",
				Context.MODE_PRIVATE);
		// A missing key returns "", which is the emptiness test every caller uses.
		return prveferences.getString(name, "");
	}
	
	@Override
	public void saveHtml(){
		// Because mkdir creates only the last path level, ixnofenClient has to be created before
		// local_pie.
		String lopath = getFilesDir()
				+ "/ixnofenClient/";
		File diro = new File(lopath);
		boolean isSuccess = diro.isDirectory();
		if (!isSuccess)
			diro.mkdir();// 文件夹不存在就创建
		
		String dirPath = getFilesDir()
		+ "/ixnofenClient/local_pie";
		File dir = new File(dirPath);
		isSuccess = dir.isDirectory();
		if (!isSuccess)
			dir.mkdir();// 文件夹不存在就创建
		
		//从Assets中初始化文件
		String path = "local_pie/bootstrap.min.css";
		String outPath = dirPath+"/bootstrap.min.css";
		//创建新文件
		copyAssetFile(path, outPath);		
		
		path = "local_pie/bootstrap.min.js";
		outPath = dirPath+"/bootstrap.min.js";
		copyAssetFile(path, outPath);
		
		path = "local_pie/highcharts-3d.js";
		outPath = dirPath+"/highcharts-3d.js";
		copyAssetFile(path, outPath);
		
		path = "local_pie/highcharts-more.js";
		outPath = dirPath+"/highcharts-more.js";
		copyAssetFile(path, outPath);
		
		path = "local_pie/highcharts.js";
		outPath = dirPath+"/highcharts.js";
		copyAssetFile(path, outPath);
		
		path = "local_pie/jquery-1.11.0.min.js";
		outPath = dirPath+"/jquery-1.11.0.min.js";
		copyAssetFile(path, outPath);
		
		path = "local_pie/index.html";
		// The asset index.html is stored as levelPie.html, the name that initPie overwrites and
		// UIHandler loads.
		outPath = dirPath+"/levelPie.html";
		copyAssetFile(path, outPath);
	}
	
	@Override
	public void copyAssetFile(String path,String outPath){
		AssetManager am = getAssets();
		File outFile = null;
		InputStream is = null;
		OutputStream dos = null;
		//创建新文件
		try {
			outFile = new File(outPath);
			// An existing file is left untouched, so each asset is copied only once. A later
			// saveHtml call therefore never replaces the chart that initPie wrote.
			if (!outFile.exists()) {
				outFile.createNewFile();
			} else {
				return;
			}
			is = am.open(path);
			 dos = new FileOutputStream(outFile);
			byte readBytes[] = new byte[1024];
			// read returns -1 at end of stream, and only bytesRead bytes of each 1024-byte chunk
			// are written.
			int bytesRead = is.read(readBytes);

			while (bytesRead != -1) {
				dos.write(readBytes, 0, bytesRead);
				bytesRead = is.read(readBytes);
			}
			dos.flush();
			is.close();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**初始化饼状图
	 * 
	 * @param pd 饼图数据
	 */
	public void initPie(PieData pd) {
		// 读取资源文件,获得AssetManager  
        AssetManager assets = getAssets();
        try {
			// The template is always read from assets rather than from the copied file, so every
			// call starts from unfilled placeholders.
			InputStream in = assets.open("local_pie/index.html");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFilesDir()
			    + "/ixnofenClient/local_pie/levelPie.html")));
		    String line = br.readLine();
		    String data = "";
		    while (line != null) {
		    	// Lines are joined with no separator, so the template's line breaks are lost in
		    	// the written page.
		    	data = data+line;
		    	line = br.readLine();
			}
		    br.close();
		    in.close();
		    // String.replace substitutes every occurrence of each placeholder.
		    data = data.replace("[!Title!]", pd.getTitle());
		    data = data.replace("[!HEIGHT!]", ""+wvHeight);
		    data = data.replace("[!subTitle!]", pd.getSubTitle());
		    String series ="";
		    // Produces comma-separated pairs such as ['A',n1],['B',n2], with a comma only between
		    // entries. An empty series list leaves "" in place of [!Series!].
		    for (int i = 0; i < pd.getSeries().size(); i++) {
		    	PieSerie ps = pd.getSeries().get(i);
		    	if(i == 0)
				series = series + "['"+escapeJsString(ps.getName())+"',"+ps.getNum()+"]";
		    	else
		    		series = series + ","+"['"+escapeJsString(ps.getName())+"',"+ps.getNum()+"]";
		    	
			}
		    series.concat("]");
		    data = data.replace("[!Series!]", series);
		    bw.write(data);
		    bw.flush();
		    bw.close();
		    // SUCCESS is posted only after the file has been fully written and closed, so the
		    // WebView never loads a partly written page.
		    UIHandler.sendEmptyMessage(SUCCESS);
		} catch (IOException e) {
			// Runs on the request's pool thread: the toast and the progress dialog belong to the main thread.
			UIHandler.post(new Runnable() {
				@Override
				public void run() {
					dissmissProgress();
					Toast.makeText(getApplicationContext(), "写入错误", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createProgress("请稍候…", "正在刷新数据…", onCancelListener);
		sdf = new SimpleDateFormat("MM-dd HH:mm");
		loadPieData();
	}

	// 新手指引的弹出框
	private void ShowGuideDialog(final Context context, String showSomething, int index) {
		
		if (SharedPreferenceTools.getInstance(context).getBoolean(showSomething) 
				&& SharedPreferenceTools.getInstance(this).getBoolean("switchGuide")) {
			
			createProgress("请稍候…", "正在刷新数据…");
			sdf = new SimpleDateFormat("MM-dd HH:mm");
			loadPieData();
		} else {
			if(mGuideDialog==null)
			{
			mGuideDialog = new GuideDialog(context, new GuideDialog.GuideDialogListener() {

				@Override
				public void onClick(View v) {
					disGuideDialog();
				}
			}, index,0);
			}
			if(!mGuideDialog.isShowing())
			{
				mGuideDialog.show();
				SharedPreferenceTools.getInstance(context).setBoolean(showSomething, true);	
			}
		}
	}
	
	//关闭引导页面
	private void disGuideDialog() {
		
		if(mGuideDialog !=null)
		{
			if( mGuideDialog.isShowing())
			{
				mGuideDialog.cancel();
			}
		}
		createProgress("请稍候…", "正在刷新数据…");
		sdf = new SimpleDateFormat("MM-dd HH:mm");
		loadPieData();
	}
	
	/**点击取消Progress对话框的监听器*/
	private final AlertDialogWidget.OnCancelListener onCancelListener = new AlertDialogWidget.OnCancelListener() {
		
		@Override
		public void onCancel() {
			cancelHttpRequest();		
			if (isFirstTimeLoading) {
				 finish();
			}
		}
	};
	
	/**
	 * Handle of the in-flight request, or null when none is pending.
	 */
	private RequestHandle mHttpRequestHandle;
	private GuideDialog mGuideDialog;

	private void loadPieData() {
		// When offline, no request is made and NO_NET goes straight to UIHandler, which reloads
		// the page already on disk.
		boolean isNetworkAvailable = DeviceTools.isNetworkAvailable(this);
		if (isNetworkAvailable) {
			JSONObject reqJson = new JSONObject();
			try {
				reqJson.put("type", "custLevel");
				reqJson.put("deviceId", PersistentSharedConfig.getUserId(this));
				// Sent empty, whatever value is stored under this key.
				reqJson.put(lastUpdateTime, "");
				AsyncHttpClient httpClient = SOSApplication.getGlobalHttpClient();
				RequestParams requestParams = new RequestParams();
				requestParams.put("downlinkReqStr", reqJson.toString());
				mHttpRequestHandle = httpClient.get(getApplicationContext(), Config.getDownlinkUrl(), requestParams, new LoadDataHttpResponseHandler());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			UIHandler.sendEmptyMessage(NO_NET);
		}
	}
	
	private final class LoadDataHttpResponseHandler extends TalnodexHttpResponseHandler {
		
		public LoadDataHttpResponseHandler() {
			// Callbacks then arrive on a pool thread, which is why every result reaches the UI
			// through UIHandler.
			setUsePoolThread(true);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			UIHandler.sendEmptyMessage(FAIL);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
				
			// In demo mode, the server's reply is replaced by this fixed sample before parsing.
			if (Config.isDemo()) {
				responseString = "{\"result\":\"0\",\"desc\":\"操作正常\",\"lastUpdateTime\":\"1403185418967\",\"data\":[{\"allCustNum\":486,\"newCustNum\":3,\"newDate\":\"06-17 10:56\",\"level\":[{\"name\":\"未分级\",\"num\":\"266\"},{\"name\":\"A\",\"num\":\"74\"},{\"name\":\"D\",\"num\":\"68\"},{\"name\":\"B\",\"num\":\"67\"},{\"name\":\"C\",\"num\":\"11\"}]}]}";
			}
			
			try {
			
				JSONObject json = new JSONObject(responseString);
				JSONArray jsonData = json.getJSONArray("data");
				// Only the first element of "data" is read. An empty array throws JSONException,
				// which ends in FAIL.
				JSONObject jsonData0 = jsonData.getJSONObject(0);

				JSONArray jsonLevel = jsonData0.getJSONArray("level");
				// An empty level list posts HAVE_NO_CUSTOM and leaves the previously stored counts
				// and time unchanged.
				if(jsonLevel.length()!=0)
				{	
					String allCustNum = jsonData0.getInt("allCustNum")+"";
					addToShared("allCustNum", allCustNum);
					String neWCustom = jsonData0.getInt("newCustNum")+"";
					addToShared("newCustNum", neWCustom);
					addToShared(lastUpdateTime, json.getString(lastUpdateTime));
					PieData pd = new PieData();
					pd.setTitle("");
					pd.setSubTitle("");
					List<PieSerie> allps = new ArrayList<PieSerie>();
					for (int i = 0; i < jsonLevel.length(); i++) {
						JSONObject obj = jsonLevel.getJSONObject(i);
						String num = obj.getString("num");
						PieSerie ps = new PieSerie();
						ps.setName(obj.getString("name"));
						// Only plain digit strings are parsed. For example, "266" becomes 266.0,
						// while "12.5", "-3" and "" all become 0.
						if(isNumeric(num))
							ps.setNum(Float.parseFloat(num));
						else
							ps.setNum(0);
						allps.add(ps);
					}
					pd.setSeries(allps);
					initPie(pd);
				}else
				{
					UIHandler.sendEmptyMessage(HAVE_NO_CUSTOM);
				}

			} catch (JSONException e) {
				// Malformed or incomplete JSON takes the same path as a network failure.
				onFailure(statusCode, headers, responseString, e);
			}
		}
	}

	/**
	 * True only if the whole string is one or more ASCII digits, so "" gives false.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void initView() {
		wvPie = (WebView) findViewById(R.id.webView1);
		tvErro = (TextView) findViewById(R.id.tvErro);
		wvPie.getSettings().setJavaScriptEnabled(true);
		wvPie.getSettings().setSupportZoom(true);
		// The page reaches DemoJavaScriptInterface under the name "demo".
		wvPie.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");

		wvPie.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Integer division runs first, so a 900-pixel height gives 900/3*2 = 600. Because
				// that exceeds 440, it is halved to 300.
				wvHeight = wvPie.getHeight() / 3 * 2;
				wvWidth = wvPie.getWidth() / 3 * 2;
				System.out.println("高：" + wvHeight + "宽" + wvWidth);
				if (wvHeight > 440) {
					wvHeight = wvHeight / 2;
				}

				// The listener is removed only on API 16 and later. On older devices it stays
				// attached and recomputes the size on every layout.
				if (Build.VERSION.SDK_INT >= 16) {
					wvPie.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		
		tvLastTime = (TextView) findViewById(R.id.tvRefreshDate);
		// Copies the assets before any data can load, so levelPie.html and its scripts exist when
		// UIHandler loads the page.
		saveHtml();
		tvSpan = (TextView) findViewById(R.id.tvRanking);
		
		btnRefresh = (TextView) findViewById(R.id.top_right_btn);
		btnRefresh.setOnClickListener(this);
		tvBack = (TextView) findViewById(R.id.top_left_imgBtn);
		tvBack.setOnClickListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	public int getLayout() {
		return R.layout.activity_custom_rating_pie;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			finish();
			break;
		case R.id.top_right_btn:
			// Refresh does nothing in demo mode. When offline, the dialog is shown and loadPieData
			// still runs, which then posts NO_NET.
			if (!Config.isDemo()){
				boolean isNetworkAvailable = DeviceTools.isNetworkAvailable(this);
				if (!isNetworkAvailable) {
		        	AlertDialogWidget.getInstance(this).createAlertDialogLandspace(
		        			"提示", "网络连接不可用，请检查网络", "确定", null);
				}
				createProgress("请稍候…", "正在刷新数据…", onCancelListener);
				loadPieData();
			}
			
			break;
		}
	}

	// 供页面js调用的接口
	final class DemoJavaScriptInterface {

		/**
		 * Bridge methods are called off the main thread, so starting an activity is handed to
		 * UIHandler as message 15.
		 */
		@JavascriptInterface
		public void startActivity(String name) {
			Message msg = UIHandler.obtainMessage();
			msg.obj = name;
			msg.what = 15;
			UIHandler.sendMessage(msg);
		}
	}
	
	//覆写onDestroy()方法
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Aborts a still-pending request when the activity is destroyed.
		cancelHttpRequest();
	}
	
	/**取消Http请求*/
	private void cancelHttpRequest() {
		if (mHttpRequestHandle != null) {
			// Passing true allows a running request to be interrupted. Clearing the handle makes a
			// second call do nothing.
			mHttpRequestHandle.cancel(true);
			mHttpRequestHandle = null;
		}
	}
}
