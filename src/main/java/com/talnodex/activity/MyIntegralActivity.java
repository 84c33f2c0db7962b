/*
 * Shows the user's monthly integral totals as a scrollable bar chart, with the current integral
 * total shown above it. Seven placeholder months with zero values are drawn first in onCreate.
 * requestIntegral then posts the device id to the integral-month URL. The HTTP callbacks forward
 * the reply as a Message to the main-thread handler, which dismisses the progress dialog. On
 * success, parseIntegral replaces the shared months list and rebuilds the chart through
 * buildChartData. The four tappable views each record a track code and then either finish or open
 * another screen.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.LevelInfo;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.firstpage.ReportBuilder;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartAnnotation;
import com.talnodex.report.view.ChartHorizontalScrollView;
import com.talnodex.sales.R;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NickName("wdjf")
public class MyIntegralActivity extends UserTrackActivity implements View.OnClickListener {

	private RelativeLayout earnLayout;
	private RelativeLayout costLayout;
	private TextView backButton;
	private TextView detailButton;
	private TextView levelText;

	private ChartHorizontalScrollView chart;

	/**
	 * Shared state between the instance initializer, parseIntegral and buildChartData; each chart
	 * rebuild reads it from first to last to make one bar per entry.
	 */
	ArrayList<MonthData> months = new ArrayList<MonthData>();

	/**
	 * One chart bar: the x-axis label, the raw integral value used for both the value label and
	 * the bar height, and a highlight flag read by buildChartData.
	 */
	public class MonthData {
		String label;
		int value;
		/**
		 * Defaults to false; neither the two constructors nor parseIntegral set it.
		 */
		boolean highlighted;

		public MonthData() {
		}

		public MonthData(String label, int value) {
			this.label = label;
			this.value = value;
		}

	}

	{
		// Runs before onCreate and adds seven zero-value months labelled 5月 to 11月, so the first
		// chart has bars before any server data arrives.
		for (int i = 5; i < 0 + 12; i++) {
			MonthData month = new MonthData();
			month.label = i + "月";
			month.value = 0;
			months.add(month);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_integral);

		// initViews must run first because initChart writes into levelText, which initViews looks
		// up.
		initViews();
		initChart();

		requestIntegral();
	}

	private void initViews() {
		earnLayout = (RelativeLayout) findViewById(R.id.my_integral_howto_earn_integral_layout);
		earnLayout.setOnClickListener(this);
		costLayout = (RelativeLayout) findViewById(R.id.my_integral_howto_cost_integral_layout);
		costLayout.setOnClickListener(this);
		backButton = (TextView) findViewById(R.id.go_back);
		backButton.setOnClickListener(this);
		detailButton = (TextView) findViewById(R.id.my_integral_detail);
		detailButton.setOnClickListener(this);
		levelText = (TextView) findViewById(R.id.my_levle_num);

	}

	private void initChart() {
		chart = (ChartHorizontalScrollView) findViewById(R.id.firstpage_line_chart);
		
		// Draws the placeholder months at once; the chart is drawn again after a successful reply.
		chart.setChartData(buildChartData(), 0);
		
		LevelInfo info = IntegralHelper.loadOrInitIntegral(this);
		// This screen's level TextView shows the integral total from the loaded LevelInfo, not the
		// level.
		levelText.setText(info.getIntegral()+"");

	}

	/**
	 * Builds a fresh BarChartData from the current months list; the title and optional annotation
	 * come from a ReportBuilder fed a fixed summary table.
	 */
	private BarChartData buildChartData() {
		ReportBuilder reportBuilder = new ReportBuilder();
		VisitSummaryTable table = new VisitSummaryTable();
		table.setAllDay("13");
		table.setVisitPoint("3");
		reportBuilder.setVisitSummary(table);
		BarChartData data = new BarChartData(true);
		data.setColor(SOSApplication.getInstance().getResources().getColor(R.color.report_customer_all));
		data.setChartTitle(reportBuilder.getChartTitle());

		ArrayList<String> monthLabels = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();
		ChartAnnotation an = reportBuilder.getAnnotation();
		if (an != null) {
			data.setAnnotation(an);
		}

		{
			ArrayList<Boolean> pillarColorChoices = new ArrayList<Boolean>();
			ArrayList<Integer> sortTmps = new ArrayList<Integer>();
			for (int month = 0, size = months.size(); month < size; month++) {
				MonthData monthData = months.get(month);
				monthLabels.add(monthData.label);
				labels.add((monthData.value) + "");
				sortTmps.add(monthData.value);
				// A highlighted month after the first sets the previous bar's flag to true and
				// adds false for itself, so the highlight list always keeps exactly one entry per
				// month.
				if (monthData.highlighted && month > 0) {

					pillarColorChoices.set(month - 1, true);
					pillarColorChoices.add(false);
				} else {
					// Without a highlighted month, only the second-to-last bar is flagged; with
					// the seven placeholder months (size 7) that is index 5, the 10月 bar.
					if (month == (size - 2)) {
						pillarColorChoices.add(true);
					} else {
						pillarColorChoices.add(false);
					}

				}
			}

			data.setXLabels(monthLabels);
			data.setValueLabels(labels);

			data.setHighlights(pillarColorChoices);

			if (sortTmps.size() > 0) {
				ArrayList<Integer> pillarHeights = new ArrayList<Integer>();
				// When every value is 0, max is 0.0, each 0 / 0.0 is NaN, and casting NaN to int
				// gives 0, so all bars come out flat.
				double max = Collections.max(sortTmps);

				// heights are scaled to 0..1000 relative to the largest month
				for (int temp : sortTmps) {
					// Example: values 200 and 500 give max 500, so the heights are 400 and 1000.
					int h = (int) (temp / max * 1000.0d);
					pillarHeights.add(h);
				}
				data.setHeights(pillarHeights);
			}

		}
		return data;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to VdsAgent before the view id is checked.
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.go_back) {
			UserTrackLogger.recordTitleClick("fh");
			finish();

		} else if (id == R.id.my_integral_detail) {

			UserTrackLogger.recordTitleClick("jfmx");
			startActivity(new Intent(this, IntegralRecordActivity.class));

		} else if (id == R.id.my_integral_howto_earn_integral_layout) {

			UserTrackLogger.recordTitleClick("zqjf");
			startActivity(new Intent(this, TodayTaskRewardActivity.class));
		} else if (id == R.id.my_integral_howto_cost_integral_layout) {
			UserTrackLogger.recordTitleClick("hjf");
			startActivity(new Intent(this, IntegralMallActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any progress dialog still showing when this screen is destroyed.
		DialogHelper.getInstance(this).dismiss();
	}

	private void requestIntegral() {
		// The dialog shows until the handler receives any message, and it can be cancelled by the
		// user.
		DialogHelper.getInstance(this).show(getResources().getString(R.string.log_in_show_progress_tips), "正在处理...");
		DialogHelper.getInstance(this).setCancelable(true);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", UserSession.getDeviceId(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpClient httpClient = new HttpClient();
		httpClient.setTimeouts(2000, 10000);

		// The request body is a single form field, integralReqStr, that holds the JSON text with
		// the device id.
		RequestParams params = new RequestParams("integralReqStr", jsonObject.toString());
		httpClient.post(this, AppConfig.getIntegralMonthUrl(), params, new ResponseHandler2() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, String arg2) {
				Logger.info("MyIntegralActivity", "网络请求返回值:" + arg2);
				// The reply goes to the handler as what 417793, with the body string as obj, so
				// parsing and view updates run on the handler's main thread.
				Message msg = handler.obtainMessage();
				msg.obj = arg2;
				msg.what = 417793;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
				Logger.info("MyIntegralActivity", "网络请求返回值:" + arg0);
				Message msg = handler.obtainMessage();
				// Failures are posted as 417795, which the handler turns into the network-error
				// toast.
				msg.obj = arg2;
				msg.what = 417795;
				handler.sendMessage(msg);

			}

			@Override
			public boolean isDemo() {
				return false;
			}
		});

	}

	/**
	 * Built when the activity is constructed, so it is bound to the main looper and is already
	 * non-null when a callback fires.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the dialog first, whatever the message code, including codes this switch
			// ignores.
			DialogHelper.getInstance(MyIntegralActivity.this).dismiss();
			switch (msg.what) {
			case 417793:
				String result = (String) msg.obj;
				parseIntegral(result);
				break;
			case 417796:

				showToast(getResources().getString(R.string.log_in_no_net));
				break;
			case 417794:
				showToast(getResources().getString(R.string.log_in_time_out));

				break;

			case 417795:

				showToast(getResources().getString(R.string.log_in_net_error));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A result of "0" loads the data array into months; any other result shows desc as a toast;
	 * malformed JSON shows the network-error toast.
	 */
	private void parseIntegral(String result) {
		Logger.info("MyIntegralActivity", result);
		try {
			JSONObject jsonRoot = new JSONObject(result);
			String code = "";
			String desc = "";
			String data = "";
			if (jsonRoot.has("result")) {
				code = jsonRoot.get("result").toString();
			}
			if (jsonRoot.has("desc")) {
				desc = jsonRoot.get("desc").toString();
			}
			if (jsonRoot.has("data")) {
				data = jsonRoot.get("data").toString();
			}
			if ("0".equals(code)) {
				JSONArray array = jsonRoot.getJSONArray("data");
				if (array != null && array.length() > 0) {
					ArrayList<MonthData> parsed = new ArrayList<MonthData>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = new JSONObject(array.get(i).toString());
						int intergral = 0;
						String mm = "0";
						// A missing INTEGRAL_SUM stays 0, and a missing INTEGRAL_MM stays "0",
						// which is then passed to the date parser.
						if (json.has("INTEGRAL_SUM")) {
							intergral = json.getInt("INTEGRAL_SUM");
						}
						if (json.has("INTEGRAL_MM")) {
							mm = json.getString("INTEGRAL_MM");
						}
						// Date.getMonth is zero-based; getMonth()+1 is added as ints before the
						// string join, so a March month string becomes "3" and the label becomes
						// 3月.
						mm = NetworkUtil2.parseDate(mm, "yyyy-MM").getMonth()+1+"";
						MonthData monthData = new MonthData(mm+"月", intergral);

						parsed.add(monthData);

					}
					// Months are replaced only when the array is non-empty; an empty array keeps
					// the current bars, but the chart is still rebuilt.
					months.clear();
					months.addAll(parsed);

				}

				chart.setChartData(buildChartData(), 0);
			} else {
				showToast(desc);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Also covers a "0" result whose data field is not a JSON array.
			showToast(getResources().getString(R.string.log_in_net_error));
		}

	}

	private void showToast(String content) {
		Toast toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		// Any Toast from makeText passes the instanceof test, so the toast is handed to
		// VdsAgent.showToast.
		if(!(toast instanceof Toast)){
			toast.show();
		}else{
			VdsAgent.showToast(toast); }	}
}
