/*
 * Fetches customer-level counts from the server, writes them into a local copy of a bundled HTML
 * chart template, and shows that page in a WebView with the customer totals below it. onCreate
 * shows a progress dialog and calls requestPieData. The response is handled on a pool thread: it
 * stores the totals and timestamp in the "PIE" preferences, builds a PieData, and renderPieChart
 * rewrites levelPie.html. A message to the main-thread handler then loads the page; codes 1 to 4
 * report success, failure, no network and no customers. A page-side call through JsBridge sends
 * code 15, which opens CustomLevelActivity with the chosen level.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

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
 * 客户评级饼图
 */
@SuppressLint("NewApi")
@Deprecated
public class CustomLevelPieActivityOld extends BaseActivity implements View.OnClickListener {

     private WebView webView;
	/**
	 * Formats the stored epoch-millisecond update time for the "统计时间" label; onCreate reassigns it
	 * with the same pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private TextView topRightBtn,rankingText,topLeftBtn,errorText,refreshDateText;

	/**
	 * Set by the layout listener in initView; only chartHeight is written into the page, and it
	 * stays 0 if rendering happens before that listener has run.
	 */
	private int chartWidth, chartHeight;
	/**
	 * Stays true until the handler processes its first message; while true, cancelling the
	 * progress dialog closes the activity.
	 */
	private boolean firstLoad = true;

	/**
	 * Created on the main thread, so handleMessage runs there; network and JavaScript callbacks
	 * reach the UI only through this handler. Every message first dismisses the progress dialog
	 * and refreshes the timestamp label.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();
		    // An empty value means no successful fetch has been stored yet; otherwise the value is
		    // the server's timestamp parsed as a long.
		    if (getShared("lastUpdateTime").equals("")) {
				refreshDateText.setText("统计时间：---");
			} else {
				refreshDateText.setText("统计时间："
						+ dateFormat.format(new Date(Long.parseLong(getShared("lastUpdateTime")))));
			}
			errorText.setVisibility(View.INVISIBLE);
			webView.setVisibility(View.VISIBLE);
			if(firstLoad){
				firstLoad = false;
			}
			Toast toast;
			switch (msg.what) {
			
			// Sent by renderPieChart after the new levelPie.html has been written and closed.
			case 1:
				webView.loadUrl("file://" + getFilesDir()
						+ "/ixnofenClient/local_pie/levelPie.html");
				toast = Toast.makeText(getApplicationContext(), "已经是最新数据", Toast.LENGTH_SHORT);
				if (!(toast instanceof Toast)) {
					toast.show();
				} else {
					VdsAgent.showToast(toast);
				}
				showCustomerStats();
				break;
			// Cases 2 and 3 still load whatever levelPie.html exists and the stored totals, so the
			// template copy or the last rendered chart stays on screen.
			case 2:
				DialogHelper.create(CustomLevelPieActivityOld.this).show("提示", "网络信号差，请稍后再试", "确定", new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
				webView.loadUrl("file://" + getFilesDir()
						+ "/ixnofenClient/local_pie/levelPie.html");
				showCustomerStats();
				break;
			case 3:
				DialogHelper.create(CustomLevelPieActivityOld.this).show("提示", "网络未连接，请检查网络设置后重试", "确定", new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {
					}
				});
				webView.loadUrl("file://" + getFilesDir()
						+ "/ixnofenClient/local_pie/levelPie.html");
				showCustomerStats();
				break;
			// The server returned an empty level list; the chart and totals are hidden and the
			// stored values are left unchanged.
			case 4:
				webView.setVisibility(View.INVISIBLE);
				errorText.setText("您没有绑定客户");
				errorText.setVisibility(View.VISIBLE);
				rankingText.setVisibility(View.INVISIBLE);
				break;
			// msg.obj is the string the page passed to JsBridge.startActivity, forwarded as the
			// "typeLevel" extra.
			case 15:
				Intent intent = new Intent(getApplicationContext(), CustomLevelActivity.class);
				intent.putExtra("typeLevel", ""+msg.obj.toString());
				startActivity(intent);
			default:
				break;
			}};
	};
	
	 /**
	  * Exposed to the page as "demo". Its methods run on a WebView background thread, so it only
	  * posts message 15 and leaves starting the activity to the handler.
	  */
	 final class JsBridge {
		@JavascriptInterface
		public void startActivity(String typeLevel){
			Message msg = handler.obtainMessage();
			msg.obj = typeLevel;
			msg.what = 15;
			handler.sendMessage(msg);
		}
	}

	 /**
	  * Uses the two counts stored by onSuccess and hides the line if either is missing; for
	  * example, "120" and "8" give 客户总数120家，最近30天新增8家 with each number coloured.
	  */
	 public void showCustomerStats(){
		if (getShared("allCustNum").equals("") || getShared("newCustNum").equals("")) {
			rankingText.setVisibility(View.INVISIBLE);
		} else {
			Spanned con = Html.fromHtml("客户总数<font color='#fd6c92'>" + getShared("allCustNum") + "</font>家，最近30天新增<font color='#1da0e4'>"
					+ getShared("newCustNum") + "</font>家");
			rankingText.setVisibility(View.VISIBLE);
			rankingText.setText(con);
		}
	}

	/**
	 * commit writes synchronously, so the values are stored before the pool thread sends message
	 * 1.
	 */
	@Override
	public void addToShared(String key, String value) {
		getSharedPreferences("PIE", Context.MODE_PRIVATE).edit().putString(key, value)
				.commit();
	}

	/**
	 * Returns "" for a missing key, which the handler and showCustomerStats treat as "no data".
	 */
	@Override
	public String getShared(String key) {
		return getSharedPreferences("PIE", Context.MODE_PRIVATE).getString(key, "");
	}

	@Override
	public void saveHtml() {
		String savePath = getFilesDir() + "/ixnofenClient/";

		File fileFolder = new File(savePath);
		if (!fileFolder.isDirectory()) {
			fileFolder.mkdir();
		}
		savePath = savePath + "local_pie";
		fileFolder = new File(savePath);
		if (!fileFolder.isDirectory()) {
			fileFolder.mkdir();
		}
		String target = savePath + "/bootstrap.min.css";
		copyAssetFile("local_pie/bootstrap.min.css", target);

		target = savePath + "/bootstrap.min.js";
		copyAssetFile("local_pie/bootstrap.min.js", target);

		target = savePath + "/highcharts-3d.js";
		copyAssetFile("local_pie/highcharts-3d.js", target);

		target = savePath + "/highcharts-more.js";
		copyAssetFile("local_pie/highcharts-more.js", target);

		target = savePath + "/highcharts.js";
		copyAssetFile("local_pie/highcharts.js", target);

		target = savePath + "/jquery-1.11.0.min.js";
		copyAssetFile("local_pie/jquery-1.11.0.min.js", target);

		target = savePath + "/levelPie.html";
		copyAssetFile("local_pie/index.html", target);
	}

	@Override
	public void copyAssetFile(String filePath, String target) {
		AssetManager as = getAssets();
		InputStream is;
		try {
			File f = new File(target);
			if (!f.exists()) {
				f.createNewFile();
				is = as.open(filePath);
				OutputStream myOutput = new FileOutputStream(f);
				byte[] buffer = new byte[1024];
				int length = is.read(buffer);
				while (length != -1) {
					myOutput.write(buffer, 0, length);
					length = is.read(buffer);
				}
				myOutput.flush();
				is.close();
				myOutput.close();
			}
		} catch (IOException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Reads the bundled template, not the stored copy, so the placeholders are always present.
	 * readLine drops line breaks, so the joined html is a single line. The result overwrites
	 * levelPie.html.
	 */
	public void renderPieChart(PieData pieData) {
		AssetManager as = getAssets();
		InputStream is;
		BufferedReader reader;
		try {
			is = as.open("local_pie/index.html");
			reader = new BufferedReader(new InputStreamReader(is));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					getFilesDir() + "/ixnofenClient/local_pie/levelPie.html")));
			String line = reader.readLine();
			String html = "";
			while (line != null) {
				html += line;
				line = reader.readLine();
			}
			reader.close();
			is.close();
			html = html.replace("[!Title!]", pieData.getTitle());
			html = html.replace("[!HEIGHT!]", chartHeight + "");
			html = html.replace("[!subTitle!]", pieData.getSubTitle());
			String serieString = "";
			// Builds comma-separated entries; for example, names A and O'Neil become
			// ['A',n],['O\'Neil',m], with each n taken from the series value.
			for (int i = 0; i < pieData.getSeries().size(); i++) {
				PieSerie tmpSeries = pieData.getSeries().get(i);
				if (i != 0) {
					serieString += ",";
				}
				// 名称写入页面脚本中的单引号字符串，需转义
				String name = String.valueOf(tmpSeries.getName()).replace("\\", "\\\\").replace("'", "\\'")
						.replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");
				serieString += "['" + name + "'," + tmpSeries.getNum() + "]";
			}
			serieString.concat("]");
			html = html.replace("[!Series!]", serieString);
			bw.write(html);
			bw.flush();
			bw.close();
			// Sent only after the writer is closed, so the WebView reads the complete file.
			handler.sendEmptyMessage(1);
		} catch (IOException e) {
			// Runs on the request's pool thread: the toast and the progress dialog belong to the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					dissmissProgress();
					Toast toast =Toast.makeText(getApplicationContext(), "写入错误", Toast.LENGTH_SHORT);
					if(!(toast instanceof Toast))
					{
						toast.show();
					}
					else
					{
					  VdsAgent.showToast(toast);
					}
				}
			});
		}
	}

	/**
	 * Aborts the pending request when the progress dialog is cancelled; on the first load there is
	 * nothing to show yet, so the activity closes.
	 */
	private final DialogHelper.DialogCancelListener cancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			cancelRequest();

			if (firstLoad) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createProgress("请稍候…", "正在刷新数据…", cancelListener);
		dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		requestPieData();
	}

	/**
	 * Sends lastUpdateTime as empty and keeps the request handle for cancelRequest. When offline,
	 * no request is made and message 3 is sent instead.
	 */
	private void requestPieData() {
		if (NetworkUtil2.isNetworkAvailable(CustomLevelPieActivityOld.this)) {
			JsonObject2 object = new JsonObject2();
			try {
				object.put("type", "custLevel");
				object.put("deviceId", UserSession.getDeviceId(this));
				object.put("lastUpdateTime", "");
				HttpClient httpClient = SOSApplication.getHttpClient();
				RequestParams param = new RequestParams();
				param.put("downlinkReqStr", object.toString());
				request = httpClient.post(getApplicationContext(), AppConfig.getServerUrl(), param,
						new RequestResultHandler());
			} catch (JsonException e) {
				e.printStackTrace();
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	private RequestHandle request;

	/**
	 * Matches only non-empty strings of ASCII digits. "12" passes, while "12.5", "-3" and "" fail,
	 * and onSuccess then stores 0.
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}

	/**
	 * Runs its callbacks on a pool thread, so JSON parsing and file writing stay off the main
	 * thread and every UI change goes through handler.
	 */
	private final class RequestResultHandler extends ResponseHandler2 {

		public RequestResultHandler() {
			this.setUsePoolThread(true);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
			handler.sendEmptyMessage(2);
		}

		@SuppressWarnings("static-access")
		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			try {
				JsonObject2 root = new JsonObject2(content);
				// Expects data[0] to hold level, allCustNum and newCustNum, and the root to hold
				// lastUpdateTime. A missing key throws JsonException, which is routed to onFailure
				// and becomes message 2.
				JsonObject2 jo = root.getJsonArray("data").getJsonObject(0);
				JsonArray jArray = jo.getJsonArray("level");
				if (jArray.length() == 0) {
					handler.sendEmptyMessage(4);
				} else {
					// Stored before rendering, so the handler's showCustomerStats shows the new
					// totals.
					addToShared("allCustNum", "" + jo.getInt("allCustNum"));
					addToShared("newCustNum", "" + jo.getInt("newCustNum"));
					addToShared("lastUpdateTime", root.getString("lastUpdateTime"));

					PieData pieData = new PieData();
					pieData.setTitle("");
					pieData.setSubTitle("");

					List<PieSerie> list = new ArrayList<PieSerie>();
					PieSerie pieSerie;
					JsonObject2 object;
					for (int i = 0; i < jArray.length(); i++) {
						object = jArray.getJsonObject(i);
						String num = object.getString("num");
						pieSerie = new PieSerie();
						
						pieSerie.setName(object.getString("name"));
						if (isNumeric(num)) {
							pieSerie.setNum(Float.parseFloat(num));
						} else {
							pieSerie.setNum(0);
						}
						list.add(pieSerie);
					}
					pieData.setSeries(list);
					renderPieChart(pieData);
				}

			} catch (JsonException e) {
				onFailure(statusCode, headers, content, e);
			}

		}

	}

	@Override
	public void initView() {
		webView = (WebView) findViewById(R.id.webView1);
		errorText = (TextView) findViewById(R.id.tvErro);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		 webView.addJavascriptInterface(new JsBridge(), "demo");
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Integer division comes first; for example, a height of 900 gives 600, which
				// exceeds 440 and is halved to 300, while a height of 600 gives 400 and is kept.
				chartHeight = webView.getHeight() / 3 * 2;
				chartWidth = webView.getWidth() / 3 * 2;
				System.out.println("高：" + chartHeight + "宽" + chartWidth);
				if (chartHeight > 440) {
					chartHeight = chartHeight / 2;
				}
				// On API 16 and above the listener is removed after the first layout; on older
				// versions it stays registered and recomputes on every layout pass.
				if (android.os.Build.VERSION.SDK_INT >= 16) {
					webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		refreshDateText = (TextView) findViewById(R.id.tvRefreshDate);
		// Copies the assets once the views are bound, so handler cases 1 to 3 have a file to load.
		saveHtml();
		rankingText= (TextView)findViewById(R.id.tvRanking);
		topRightBtn= (TextView) findViewById(R.id.top_right_btn);
		topRightBtn.setOnClickListener(this);
		topLeftBtn= (TextView) findViewById(R.id.top_left_imgBtn);
		topLeftBtn.setOnClickListener(this);
	}

	@Override
	public void initData() {
		
	}

	@Override
	public int getLayout() {
		return R.layout.activity_custom_rating_pie;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		cancelRequest();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			finish();
			break;
		// requestPieData checks the network again and sends message 3 itself when offline.
		case R.id.top_right_btn:
			if (!NetworkUtil2.isNetworkAvailable(context)) {

				DialogHelper.create(this).show("提示", "网络连接不可用，请检查网络", "确定", null);
			}
				createProgress("请稍候…", "正在刷新数据…", cancelListener);
				requestPieData();

			break;
		default:
			break;
		}
	}

	/**
	 * Clearing the handle makes later calls, such as onDestroy after a cancelled dialog, do
	 * nothing.
	 */
	private void cancelRequest() {

		if (request != null) {
			request.cancel(true);
			request = null;
		}
	}

}
