/*
 * Shows customer-visit statistics as a pie chart in a WebView, per customer level, for either a
 * weekly or a monthly period. A refresh either posts a JSON request to the server or, when
 * offline, reads the cached rows in the local table ixnofen_custom_visit_pie; both paths fill
 * pieDataMap with one PieData per level. The data for the selected level is then written into a
 * chart HTML file built from an asset template. A numbered message to messageHandler updates the
 * labels and loads that file on the main thread. A JavaScript bridge named "demo" lets the page
 * report a tapped slice, which opens the matching customer list.
 */
package com.talnodex.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.lidroid.xutils.util.IOUtils;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.customer.dict.CustomerDictLoader;
import com.talnodex.customer.widget.SpinnerEx;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DbHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

/**
 * 客户拜访统计饼图
 */
@Deprecated
public class CustomVisitPieActivityOld extends BaseActivity implements View.OnClickListener {
	private TextView errorText, topRightView, averageText,refreshDateText;
	private WebView webView;
	/**
	 * visitType is 1 for the weekly statistics and 2 for the monthly ones; it is also stored as
	 * custType in the cache table. chartHeight is set by the layout listener and fills the
	 * template's height placeholder.
	 */
	private int chartWidth, chartHeight, visitType;
	private Button weekButton, monthButton;
	private SpinnerEx levelSpinner;
	/**
	 * Keyed by level name and rebuilt on every server response or local load; levels whose custNum
	 * is "0" are never put in, so looking them up gives null.
	 */
	private HashMap<String, PieData> pieDataMap = new HashMap<String, PieData>();
	/**
	 * The default level "全部" is sent as an empty custLevel when opening the customer list; newDate
	 * holds the statistic date last shown and is passed on to that list.
	 */
	private String selectedLevel = "全部", newDate = "";
	private ArrayList<String> levelNames = new ArrayList<String>();
	/**
	 * Cleared by the first message handled; while it is still true, cancelling the progress dialog
	 * closes the activity.
	 */
	private boolean firstLoad = true;
	private RequestHandle requestTask;
	private DbHelper database;
	

	/**
	 * Writes to the "PIE" preferences file with a synchronous commit; the only key used here is
	 * "haveData", which decides whether a failed request falls back to the cache.
	 */
	@Override
	public void addToShared(String key, String value) {
		SharedPreferences sharedPreferences = getSharedPreferences("PIE", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns "" for a missing key, so the equals("true") checks on it never see null.
	 */
	@Override
	public String getShared(String key) {
		SharedPreferences sharedPreferences = getSharedPreferences("PIE", 0);
		return sharedPreferences.getString(key, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = DbHelper.getInstance(this);
		// Weekly mode is the default and matches the initial button states set in initView.
		visitType = 1;
		refreshData();
	}

	// 界面刷新
	private void refreshData() {
		// The cancel listener aborts the pending request when the user dismisses this dialog.
		createProgress("请稍候…", "正在刷新数据…", cancelListener);
		JsonObject2 requestJson = new JsonObject2();
		try {
			if (visitType == 1) {
				requestJson.put("type", "visitCountWeek");
			} else {
				requestJson.put("type", "visitCountMonth");
			}
			requestJson.put("deviceId", UserSession.getDeviceId(this));
			// The empty lastUpdateTime asks the server for the full data set each time.
			requestJson.put("lastUpdateTime", "");
			requestVisitData(visitType, selectedLevel, requestJson);
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the chart template asset, fills its placeholders and writes the result over
	 * visitPie.html in private storage. Callers run it on a worker thread before sending message 1
	 * or 3, so the file is complete before the handler loads its URL.
	 */
	public void renderPieHtml(PieData data) {
		AssetManager assetManager = getAssets();
		InputStream assetStream = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			assetStream = assetManager.open("local_pie/index.html");
			reader = new BufferedReader(new InputStreamReader(assetStream));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
					getFilesDir() + "/" + "ixnofenClient/"
							+ "local_pie/visitPie.html")));
			// Lines are joined with no separator, so line breaks in the template are dropped.
			String content = "", line = reader.readLine();
			while (line != null) {
				content += line;
				line = reader.readLine();
			}
			reader.close();
			assetStream.close();
			content = content.replace("[!Title!]", "");// 设置标题
			System.out.println("高：" + chartHeight + "宽" + chartWidth);
			// chartHeight is still 0 if no layout pass has happened yet.
			content = content.replace("[!HEIGHT!]", "" + chartHeight).replace("[!subTitle!]", "");// 设置高
			String seriesDatas = "";// 数据
			// Builds comma-separated pairs, e.g. two series (a, 3.0) and (b, 5.0) give
			// ['a',3.0],['b',5.0]; num is a float, so whole counts print with ".0".
			for (int i = 0; i < data.getSeries().size(); i++) {
				PieSerie serie = (PieSerie) data.getSeries().get(i);
				if (i != 0) {
					seriesDatas += ",";
				}
				seriesDatas += "['" + escapeJsString(serie.getName()) + "'," + serie.getNum() + "]";
			}
			seriesDatas.concat("]");
			writer.write(content.replace("[!Series!]", seriesDatas));//写入数据
			writer.flush();
			writer.close();
		} catch (IOException e) {
			// Any read or write error leaves the output file as far as it got and only shows a
			// short toast.
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), "写入错误", Toast.LENGTH_SHORT);
			if (!(toast instanceof Toast)) {
				toast.show();
			} else {
				VdsAgent.showToast(toast);
			}
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(assetStream);
			IOUtils.closeQuietly(writer);
		}
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == '<' || c == '>'
					|| c == '&' || c == '\u2028' || c == '\u2029') {
				builder.append(String.format("\\u%04x", (int) c));
			} else {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/** webView交互js */
	final class PieJsInterface {
		@JavascriptInterface
		public void startActivity(String obj) {
			Message message = messageHandler.obtainMessage();
			message.obj = obj;
			message.what = 15;
			messageHandler.sendMessage(message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** 初始化元素 */
	@Override
	public void initView() {
		webView = (WebView) findViewById(R.id.webView1);
		errorText = (TextView) findViewById(R.id.tvErro);
		topRightView = (TextView) findViewById(R.id.top_right_btn);
		topRightView.setOnClickListener(this);
		levelSpinner = (SpinnerEx) findViewById(R.id.spinner_level);
		weekButton = (Button) findViewById(R.id.btnWeek);
		refreshDateText = (TextView)findViewById(R.id.tvRefreshDate);
		weekButton.setOnClickListener(this);
		monthButton = (Button) findViewById(R.id.btnMonth);
		monthButton.setOnClickListener(this);
		monthButton.setEnabled(true);
		weekButton.setEnabled(false);
		findViewById(R.id.top_left_imgBtn).setOnClickListener(this);
		averageText = (TextView) findViewById(R.id.tvAverage);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Integer math: a measured height of 900 gives 900/3*2 = 600, which is
						// above 440 and so is halved to 300. The listener runs on every layout
						// pass, so the value follows later size changes.
						chartHeight = webView.getMeasuredHeight() / 3 * 2;
						System.out.println("高：" + chartHeight + "宽" + chartWidth);
						if (chartHeight > 440) {
							chartHeight = chartHeight / 2;
						}
					}
				});
		webView.getSettings().setSupportZoom(true);
		webView.addJavascriptInterface(new PieJsInterface(), "demo");
		// Puts the template and chart scripts in private storage before any rendered page is
		// loaded.
		saveHtml();
		// 获取客户等级数据
		CustomerDictLoader loader = new CustomerDictLoader(this);
		// The loader's order fixes the spinner positions that onItemSelected maps back through
		// levelNames.
		for (DictInfo level : loader.loadCustomerLevels()) {
			levelNames.add(level.getText());
		}
		levelSpinner.setData(levelNames);
		levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			@Instrumented
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemSelected(this, parent, view, position, id);
				selectedLevel = levelNames.get(position);
				createProgress("请稍候…", "正在刷新数据…");
				// Reuses the data already in pieDataMap without a new request, rendering off the
				// main thread; a level missing from the map leads to message 7.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (pieDataMap.get(selectedLevel) != null) {
							renderPieHtml(pieDataMap.get(selectedLevel));
							Message message = messageHandler.obtainMessage();
							message.what = 1;
							message.obj = pieDataMap.get(selectedLevel);
							messageHandler.sendMessage(message);
						} else {
							// 无数据
							messageHandler.sendEmptyMessage(7);
						}
					}
				}).start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** 保存html到应用私有目录 和库文件 */
	@Override
	public void saveHtml() {
		String rootPath = getFilesDir() + "/" + "ixnofenClient/",
				srcPath = rootPath + "local_pie";
		File rootDir = new File(rootPath);
		if (!rootDir.isDirectory()) {
			rootDir.mkdir();
		}
		File dir = new File(srcPath);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
		copyAssetFile("local_pie/bootstrap.min.css", srcPath + "/bootstrap.min.css");
		copyAssetFile("local_pie/bootstrap.min.js", srcPath + "/bootstrap.min.js");
		copyAssetFile("local_pie/highcharts-3d.js", srcPath + "/highcharts-3d.js");
		copyAssetFile("local_pie/highcharts-more.js", srcPath + "/highcharts-more.js");
		copyAssetFile("local_pie/highcharts.js", srcPath + "/highcharts.js");
		copyAssetFile("local_pie/jquery-1.11.0.min.js", srcPath + "/jquery-1.11.0.min.js");
		copyAssetFile("local_pie/index.html", srcPath + "/visitPie.html");
	}

	@Override
	public void copyAssetFile(String sourceFile, String targetFile) {
		AssetManager am = getAssets();
		InputStream inStream = null;
		FileOutputStream fs = null;
		File file = new File(targetFile);
		boolean copied = true;
		try {
			if (!file.exists()) {
				copied = false;
				file.createNewFile();
				inStream = am.open(sourceFile);
				fs = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int byteCount = 0;
				while ((byteCount = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteCount);
				}
				fs.flush();
				inStream.close();
				fs.close();
				copied = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(fs);
			if (!copied) {
				file.delete();
			}
		}
	}

	/**
	 * 向服务器发送查询请求，无网络时读取本地数据
	 */
	private void requestVisitData(int type, String level, JsonObject2 requestJson) {
		// Online, the request JSON is posted as the downlinkReqStr parameter and the returned
		// handle is kept for cancelRequest; offline, the cache is read straight away.
		if (NetworkUtil2.isNetworkAvailable(this)) {
			HttpClient client = SOSApplication.getAppDataHolder();
			RequestParams params = new RequestParams();
			params.put("downlinkReqStr", requestJson.toString());
			requestTask = client.send(getApplicationContext(), AppConfig.getServerUrl(), params,
					new VisitPieResponseHandler(type, level));
		} else {
			loadLocalData(type, level);
		}
	}

	/**
	 * 返回回调时进行的处理
	 */
	private final class VisitPieResponseHandler extends ResponseHandler2 {
		private int visitType;
		private String selectedLevel;

		public VisitPieResponseHandler(int visitType, String level) {
			this.visitType = visitType;
			this.selectedLevel = level;
			setUsePoolThread(true);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String content) {
			pieDataMap.clear();
			try {
				JsonObject2 resultJson = new JsonObject2(content);
				JsonArray array = resultJson.getJsonArray("data");
				ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
				if (array.length() == 0) {
					// 无数据
					messageHandler.sendEmptyMessage(5);
				} else {
					for (int i = 0; i < array.length(); i++) {
						JsonObject2 levelData = array.getJsonObject(i);
						PieData pieData = new PieData();
						// 写入库
						String curLevel = levelData.getString("name");
						ContentValues values = new ContentValues();
						values.put("custType", visitType + "");
						values.put("customLevelName", curLevel);
						values.put("custNum", levelData.getString("custNum"));
						double averageVisit = levelData.getDouble("averageVisit");
						// A zero average is stored as "0" rather than "0.0"; another value such as
						// 2.5 is stored as "2.5".
						if (averageVisit == 0) {
							values.put("averageVisit", "0");
							pieData.setAverageVisit("0");
						} else {
							values.put("averageVisit", averageVisit + "");
							pieData.setAverageVisit(averageVisit + "");
						}
						values.put("newDate", levelData.getString("newDate"));
						// The raw visitdata array is stored as text and parsed again by
						// loadLocalData.
						values.put("visitdata", levelData.getJsonArray("visitdata").toString());
						rows.add(values);

						pieData.setAllVisit(levelData.getString("custNum"));
						pieData.setNewDate(levelData.getString("newDate"));

						JsonArray visitArray = levelData.getJsonArray("visitdata");
						ArrayList<PieSerie> seriesList = new ArrayList<PieSerie>();
						for (int j = 0; j < visitArray.length(); j++) {
							JsonObject2 visitData = visitArray.getJsonObject(j);
							PieSerie serie = new PieSerie();
							String name = visitData.getString("name");
							// Bucket names are matched by substring in this order, and the "four"
							// bucket means four or more visits; a name matching none keeps its
							// server text.
							if (name.contains("zero")) {
								name = "被拜访0次：";
							} else if (name.contains("one")) {
								name = "被拜访1次：";
							} else if (name.contains("two")) {
								name = "被拜访2次：";
							} else if (name.contains("three")) {
								name = "被拜访3次：";
							} else if (name.contains("four")) {
								name = "被拜访4次及以上：";
							}
							serie.setName(name);
							serie.setNum(visitData.getFloat("num"));
							// Zero-count buckets are dropped so the pie has no empty slices.
							if (serie.getNum() != 0) {
								seriesList.add(serie);
							}
						}
						pieData.setSeries(seriesList);
						if (!pieData.getAllVisit().equals("0")) {
							pieDataMap.put(curLevel, pieData);
						}
					}
					// arg1 11 marks data fresh from the server, which the handler answers with a
					// toast; "haveData" is set only when the selected level had data.
					if (pieDataMap.get(selectedLevel) != null) {
						addToShared("haveData", "true");
						renderPieHtml(pieDataMap.get(selectedLevel));
						Message message = messageHandler.obtainMessage();
						message.what = 1;
						message.obj = pieDataMap.get(selectedLevel);
						message.arg1 = 11;
						messageHandler.sendMessage(message);
					} else {
						// 无数据
						messageHandler.sendEmptyMessage(2);
					}
				}
				database.delete("ixnofen_custom_visit_pie", "custType=?", new String[] { visitType + "" });
				for (ContentValues row : rows) {
					database.insert("ixnofen_custom_visit_pie", null, row);
				}
			} catch (JsonException e) {
				// On malformed JSON, cached data is shown if some earlier response had data,
				// otherwise the no-data view.
				if (getShared("haveData").equals("true")) {
					loadLocalData(visitType, selectedLevel);
				} else {
					// 无数据
					messageHandler.sendEmptyMessage(2);
				}
			}
		}

		/**
		 * 失败处理
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString,
				Throwable throwable) {
			// With cached data the local path runs and ends in message 3, which also warns about
			// the network; without it, message 6 shows the failure dialog.
			if (getShared("haveData").equals("true")) {
				loadLocalData(visitType, selectedLevel);
			} else {
				messageHandler.sendEmptyMessage(6);
			}
		}
	}

	/**
	 * Rebuilds pieDataMap from the cached rows for one period type, mapping bucket names and
	 * dropping zero counts as onSuccess does. A row whose visitdata fails to parse keeps no series
	 * but is still added unless its custNum is "0".
	 */
	private void loadLocalData(int type, String level) {
		pieDataMap.clear();
		Cursor cursor = database.query("ixnofen_custom_visit_pie", null, "custType=?",
				new String[] { type + "" }, null, null, null);
		// No cached rows for this type leads to message 4.
		if (cursor.getCount() < 1) {
			cursor.close();
			// 显示无数据
			messageHandler.sendEmptyMessage(4);
		} else {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PieData pieData = new PieData();
				String curLevel = cursor.getString(cursor.getColumnIndex("customLevelName"));
				pieData.setAllVisit(cursor.getString(cursor.getColumnIndex("custNum")));
				pieData.setAverageVisit(cursor.getString(cursor.getColumnIndex("averageVisit")));
				pieData.setNewDate(cursor.getString(cursor.getColumnIndex("newDate")));

				String jsonData = cursor.getString(cursor.getColumnIndex("visitdata"));
				System.out.println(curLevel + "   jsonData111111111   :" + jsonData);
				try {
					JsonArray visitArray = new JsonArray(jsonData);
					ArrayList<PieSerie> seriesList = new ArrayList<PieSerie>();
					for (int j = 0; j < visitArray.length(); j++) {
						JsonObject2 visitData = visitArray.getJsonObject(j);
						PieSerie serie = new PieSerie();
						String name = visitData.getString("name");
						if (name.contains("zero")) {
							name = "被拜访0次：";
						} else if (name.contains("one")) {
							name = "被拜访1次：";
						} else if (name.contains("two")) {
							name = "被拜访2次：";
						} else if (name.contains("three")) {
							name = "被拜访3次：";
						} else if (name.contains("four")) {
							name = "被拜访4次及以上：";
						}
						serie.setName(name);
						serie.setNum(visitData.getFloat("num"));
						if (serie.getNum() != 0) {
							seriesList.add(serie);
						}
					}
					pieData.setSeries(seriesList);
				} catch (JsonException e) {
					e.printStackTrace();
				}
				if (!pieData.getAllVisit().equals("0")) {
					pieDataMap.put(curLevel, pieData);
				}
				cursor.moveToNext();
			}

			if (cursor != null) {
				cursor.close();
			}
			// After a 300 ms pause the worker renders and reports the level in the field
			// selectedLevel, not the level argument, and sends message 3, which shows the local
			// data with a network notice.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (pieDataMap.get(selectedLevel) != null) {
						renderPieHtml(pieDataMap.get(selectedLevel));
						Message message = messageHandler.obtainMessage();
						message.what = 3;
						message.obj = pieDataMap.get(selectedLevel);
						messageHandler.sendMessage(message);
					} else {
						// 无数据
						messageHandler.sendEmptyMessage(4);
					}
				}
			}).start();
		}
	}


	@Override
	public void initData() {

	}

	/**
	 * Every message first dismisses the progress dialog, hides the error text and shows the
	 * WebView; each case then changes that. Codes: 1 rendered data, 2 and 5 no data from the
	 * server, 3 cached data with a network notice, 4 no cached data, 6 failed request with no
	 * cache, 7 level with no entry, 15 slice tapped on the page.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();
			errorText.setVisibility(View.INVISIBLE);
			webView.setVisibility(View.VISIBLE);
			if (firstLoad) {
				firstLoad = false;
			}
			String pageUrl = "";
			switch (msg.what) {
			case 1:
				Toast toast;
				if (msg.obj != null) {
					PieData data = (PieData) msg.obj;
					averageText.setText("客户被拜访均值" + data.getAverageVisit() + "次");
					refreshDateText.setText("统计时间：" + data.getNewDate());
					newDate = data.getNewDate();
					// Only onSuccess sets arg1 to 11; the spinner path leaves it 0, so switching
					// level shows no toast.
					if (msg.arg1 == 11) {
						toast = Toast.makeText(getApplicationContext(), "已是最新数据", Toast.LENGTH_SHORT);
						if (!(toast instanceof Toast)) {
							toast.show();
						} else {
							VdsAgent.showToast(toast);
						}
					}
				}
				webView.setVisibility(View.VISIBLE);
				pageUrl = "file://" + getFilesDir() + "/"
						+ "ixnofenClient/" + "local_pie/visitPie.html";
				webView.loadUrl(pageUrl);
				break;
			case 2:
				// 无拜访数据
				errorText.setVisibility(View.VISIBLE);
				errorText.setText("无拜访数据");
				averageText.setText("");
				webView.setVisibility(View.INVISIBLE);
				break;
			case 3:
				// The notice text depends on the network state at the time the message is handled.
				if (NetworkUtil2.isNetworkAvailable(CustomVisitPieActivityOld.this)) {
					DialogHelper.create(CustomVisitPieActivityOld.this).showDialog("提示",
							"网络信号差，未更新到最新数据，请稍后再试", "确定", new DialogHelper.DialogButtonListener() {
								@Override
								public void onDialogBottonButtonClick() {
								}
							});
				} else {
					DialogHelper.create(CustomVisitPieActivityOld.this).showDialog("提示",
							"网络未连接，请检查网络设置后重试", "确定", new DialogHelper.DialogButtonListener() {
								@Override
								public void onDialogBottonButtonClick() {
								}
							});
				}
				// 显示本地数据
				if (msg.obj != null) {
					PieData data = (PieData) msg.obj;
					averageText.setText("客户被拜访均值" + data.getAverageVisit() + "次");
					refreshDateText.setText("统计时间：" + data.getNewDate());
					newDate = data.getNewDate();
				}
				webView.setVisibility(View.VISIBLE);
				pageUrl = "file://" + getFilesDir() + "/"
						+ "ixnofenClient/" + "local_pie/visitPie.html";
				webView.loadUrl(pageUrl);
				break;
			case 4:
				// 无本地数据
				webView.setVisibility(View.INVISIBLE);
				errorText.setVisibility(View.VISIBLE);
				averageText.setText("");
				errorText.setText("无拜访数据");
				webView.setVisibility(View.INVISIBLE);
				break;
			case 5:
				// 无拜访数据
				errorText.setVisibility(View.VISIBLE);
				averageText.setText("");
				errorText.setText("无拜访数据");
				webView.setVisibility(View.INVISIBLE);
				break;
			case 6:
				// 有网络 请求失败
				DialogHelper.create(CustomVisitPieActivityOld.this).showDialog("提示", "网络信号差，请稍后再试",
						"确定", new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}
						});
				webView.setVisibility(View.INVISIBLE);
				break;
			case 7:
				toast = Toast.makeText(getApplicationContext(), "无该等级客户", Toast.LENGTH_SHORT);
				if (!(toast instanceof Toast)) {
					toast.show();
				} else {
					VdsAgent.showToast(toast);
				}
				errorText.setVisibility(View.VISIBLE);
				averageText.setText("");
				errorText.setText("无拜访数据");
				webView.setVisibility(View.INVISIBLE);
				break;
			case 15:
				// 跳到拜访次数对应的客户列表页面
				Intent intent = new Intent(getApplicationContext(), CustomVisitActivity.class);
				// An enabled month button means weekly mode is active, since each mode button
				// disables itself when pressed.
				if (monthButton.isEnabled()) {
					intent.putExtra("type", "visitCountListWeek");
				} else {
					intent.putExtra("type", "visitCountListMonth");
				}
				intent.putExtra("newDate", newDate);
				// The first digit found in the order 0 to 4 picks the bucket, e.g. the label
				// "被拜访2次：" gives "two".
				String jsonData = msg.obj.toString();
				if (jsonData.contains("0")) {
					intent.putExtra("visitNum", "zero");
				} else if (jsonData.contains("1")) {
					intent.putExtra("visitNum", "one");
				} else if (jsonData.contains("2")) {
					intent.putExtra("visitNum", "two");
				} else if (jsonData.contains("3")) {
					intent.putExtra("visitNum", "three");
				} else if (jsonData.contains("4")) {
					intent.putExtra("visitNum", "four");
				}
				// The default level means all levels and is sent as an empty custLevel.
				if (selectedLevel.equals("全部")) {
					intent.putExtra("custLevel", "");
				} else {
					intent.putExtra("custLevel", selectedLevel);
				}
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cancelling aborts the pending request; before any message has been handled there is nothing
	 * to show, so the activity closes.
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
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			finish();
			break;
		case R.id.top_right_btn:
			refreshData();
			break;
		case R.id.btnMonth:
			visitType = 2;
			refreshData();
			monthButton.setEnabled(false);
			weekButton.setEnabled(true);
			break;
		case R.id.btnWeek:
			visitType = 1;
			refreshData();
			weekButton.setEnabled(false);
			monthButton.setEnabled(true);
			break;
		default:
			break;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_visit_collect_pie;
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a late response from reaching the views of a destroyed activity.
		super.onDestroy();
		cancelRequest();
	}

	/**
	 * Clears the handle after cancelling, so repeated calls do nothing.
	 */
	private void cancelRequest() {
		if (requestTask != null) {
			requestTask.cancel(true);
			requestTask = null;
		}
	}
}
