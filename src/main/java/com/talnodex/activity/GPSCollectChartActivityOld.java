/*
 * Deprecated summary screen that shows point values per subordinate, either as a three-series bar
 * chart or as a table, for the day, week or month table named by tableName. PointSummaryManager
 * loads the data and posts a List<SummaryTable> to the handler, which stores it in summaries,
 * redraws the table and the chart, and shows an error dialog for some codes. Drill-down uses the
 * history stack: initData pushes the root marker "-1", tapping a subordinate row pushes its code,
 * and doBack pops and reloads the new top, finishing the screen when the stack empties. initView
 * must run before initData, because the manager is created in initTable.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.SummaryAdapter;
import com.talnodex.customwidget.chartview.ChartItem;
import com.talnodex.customwidget.chartview.ChartStyle;
import com.talnodex.customwidget.chartview.MyThreeView;
import com.talnodex.dao.SummaryTable;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.PointSummaryManager;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

@Deprecated
public class GPSCollectChartActivityOld extends BaseActivity implements
		View.OnClickListener, SummaryAdapter.OnItemClickListener {

	public TextView backBtn;// 返回按钮

	private Button chartImgBtn;// 图表按钮
	private Button chartDigitalBtn;// 数字按钮
	private Button dayBtn;// 天
	private Button weekBtn;// 周
	private Button monthBtn;// 月

	private TextView refreshDateText;// 刷新时间

	private MyThreeView histogram;// 图形

	private View chartImgView;// 图形

	private TextView grayBtn;// 打开GrayChatActivity的按钮

	/**
	 * Selects which summary table requests use; the day, week and month buttons switch it and then
	 * refresh.
	 */
	private String tableName = "ixnofen_today_point_tb";

	// 当前选中的行
	private SummaryTable selectedTable = null;

	// 列表
	private ListView tableListView = null;
	// 表格最近更新时间
	private TextView lastUpdateText = null;
	// 表格浮动布局
	private RelativeLayout tableLayout = null;

	// 请求返回数据处理
	private PointSummaryManager requestTask = null;
	// 适配器
	private SummaryAdapter tableAdapter = null;

	private List<SummaryTable> summaries = null;

	// 返回下级员工浏览轨迹栈
	public Stack<String> history = new Stack<String>();

	/**
	 * summaries is replaced before the switch for every code, unhandled ones included, but only
	 * handled codes redraw the table and the chart.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();
			summaries = (List<SummaryTable>) msg.obj;
			// Three codes show an error dialog with the no-connection, error-exception or timeout
			// text; one code also toasts that the data is already up to date, and one redraws with
			// no message.
			switch (msg.what) {

			case 1048595:

				onRequestFinished(getString(R.string.report_service_no_internetconnect));
				break;

			case 1048592:
				onRequestFinished(null);
				// 提示
				Toast toast = Toast.makeText(context, "已经是最新数据",
						Toast.LENGTH_SHORT);
				if (!(toast instanceof Toast))
					toast.show();
				else
					VdsAgent.showToast(toast);
				break;

			case 1048596:
				onRequestFinished(null);
				break;

			case 1048594:

				onRequestFinished(getString(R.string.report_service_error_exception));

				break;

			case 1048593:

				onRequestFinished(getString(R.string.report_service_timeout_exception));

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Redraws the table and the chart from summaries before any error dialog, so the dialog
	 * appears over the refreshed views.
	 */
	private void onRequestFinished(String errorMessage) {
		// 更新表格
		refreshTable();
		// 填充图表
		fillChart();

		if (errorMessage != null) {
			showErrorDialog(errorMessage);
		}
	}

	@SuppressLint("NewApi")
	private void showErrorDialog(String error) {
		DialogHelper
				.getInstance(this)
				.showAlertDialog(getString(R.string.alert_dialog_tip), error,
						getString(R.string.friendly_ok),
						new DialogHelper.DialogButtonListener() {
							@Override
							public void onDialogBottonButtonClick() {
							}
						});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createProgress("请稍候…", "正在刷新数据…");

		createIng();

	}


	/**
	 * 填充图表数据
	 */
	private void fillChart() {
		// At the root level the title uses the logged-in employee: the stored employeeCode
		// preference, or, if that is empty, the code from UserSession, passed through resolveCode.
		// Below the root it uses the drilled-down code on top of the stack.
		final ChartStyle rb = histogram.getRb();

		String employeeCode = history.peek();
		if (employeeCode.equals("-1")) {
			employeeCode = PreferenceHelper.getInstance(getApplicationContext()).getString(
					"employeeCode");
			if ("".equals(employeeCode)) {
				UserSession us = UserSession.getInstance(context);
				employeeCode = requestTask
						.getEmployeeCode(us);
			}
			employeeCode = requestTask.resolveCode(employeeCode);
		}

		histogram.getTitle().setText(
				requestTask
						.getChartTitle(employeeCode));
		// Items are rebuilt from scratch each time, so the chart never keeps bars from a previous
		// range or employee.
		rb.getItems().clear();
		String lastUpdateTime = requestTask.getLastUpdateTime(tableName);
		refreshDateText.setText("最近更新:" + lastUpdateTime);
		// Starts at index 1, so the first summary row is not charted; the histogram click handler
		// adds 1 back to map a bar to its row.
		for (int i = 1; i < summaries.size(); i++) {

			String name;
			// The label length allowed shrinks with the digits of the count. A count of 25 gives
			// (12-2)/2 = 5, so a longer name becomes its first 5 characters plus "..."; a count of
			// 100 gives 9/2 = 4.
			int length = (12 - (summaries.get(i).getEmployeeCount() + "")
					.length()) / 2;
			if (summaries.get(i).getName().length() > length)
				name = summaries.get(i).getName().substring(0, length) + "...";
			else
				name = summaries.get(i).getName();
			// Type "0" rows get their employee count appended, for example "Name(25)"; these are
			// the rows that onItemClick can drill into.
			if (summaries.get(i).getType().equals("0"))
				name += "(" + summaries.get(i).getEmployeeCount() + ")";
			// A "---" in any of the three values charts the row as all zeros instead of parsing
			// it; ChartItem takes its values in red, blue, gray order.
			if (summaries.get(i).getBluePoint().equals("---")
					|| summaries.get(i).getRedPoint().equals("---")
					|| summaries.get(i).getGrayPoint().equals("---")) {
				final ChartItem item = new ChartItem(name, 0F, 0F, 0F);
				rb.getItems().add(item);
			} else {
				final ChartItem item = new ChartItem(name, Float
						.parseFloat(summaries.get(i).getRedPoint()),
						Float.parseFloat(summaries.get(i).getBluePoint()),
						Float.parseFloat(summaries.get(i).getGrayPoint()));
				rb.getItems().add(item);
			}
		}

		histogram.refresh();
	}

	/**
	 * 刷新数据列表
	 */
	private void refreshTable() {
		tableAdapter.setData(summaries);
		tableAdapter.notifyDataSetChanged();
		// The update time is read for the current tableName, so it follows the selected range.
		lastUpdateText.setText("最近更新:" + requestTask.getLastUpdateTime(tableName));
	}

	private void enableChartButtons() {
		chartDigitalBtn.setEnabled(true);
		chartImgBtn.setEnabled(true);
	}

	private void enableRangeButtons() {
		dayBtn.setEnabled(true);
		weekBtn.setEnabled(true);
		monthBtn.setEnabled(true);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// The chart/table buttons and the range buttons each act as a radio group: all are
		// re-enabled, then the chosen one is disabled to mark it as selected.
		switch (v.getId()) {

		case R.id.btnChartDigital:

			enableChartButtons();
			chartDigitalBtn.setEnabled(false);
			chartImgView.setVisibility(View.GONE);
			tableLayout.setVisibility(View.VISIBLE);
			break;

		case R.id.btnChartImg:
			enableChartButtons();
			chartImgBtn.setEnabled(false);
			chartImgView.setVisibility(View.VISIBLE);
			tableLayout.setVisibility(View.GONE);
			break;

		case R.id.btnDay:

			// Changing range keeps the drill-down level, because refreshData reloads whichever
			// code is on top of history.
			tableName = "ixnofen_today_point_tb";
			enableRangeButtons();
			dayBtn.setEnabled(false);

			refreshData();
			break;
		case R.id.gray_btn:
			Intent intent = new Intent(this, GrayChatActivity.class);
			startActivity(intent);
			break;
		case R.id.btnWeek:

			tableName = "ixnofen_week_point_tb";
			enableRangeButtons();
			weekBtn.setEnabled(false);

			refreshData();
			break;

		case R.id.btnMonth:

			tableName = "ixnofen_month_point_tb";
			enableRangeButtons();
			monthBtn.setEnabled(false);

			refreshData();
			break;

		default:
			break;
		}

	}

	@Override
	public void initData() {
		// 初始化推出下级员工的栈
		history.push("-1");
		// The first load uses the day table, which matches dayBtn being disabled as the initial
		// selection in initView.
		requestTask.loadSummary(1, "ixnofen_today_point_tb");
	}

	/**
	 * 初始化刷新数据
	 */
	private void refreshData() {
		// At the root this uses loadSummary; the Refresh button's reloadData uses refreshSummary
		// with a cancellable progress dialog instead.
		final String employeeCode = history.peek();
		if (employeeCode.equals("-1")) {
			createProgress("请稍候…", "正在刷新数据…");
			requestTask.loadSummary(1, tableName);
		} else {
			requestTable(employeeCode);
		}
	}

	/**
	 * 重新加载数据
	 */
	private void reloadData() {
		final String employeeCode = history.peek();
		if (!employeeCode.equals("-1")) {
			requestTable(employeeCode);
			return;
		}
		// Only the root refresh can be cancelled; cancelling the progress dialog calls cancel on
		// the manager.
		DialogHelper.CancelListener cancelListener = new DialogHelper.CancelListener() {
			@Override
			public void onCancel() {
				if (requestTask != null)
					requestTask.cancel();
			}
		};
		createProgress("请稍候…", "正在刷新数据…", cancelListener);
		requestTask.refreshSummary(1, tableName);
	}

	/**
	 * 初始化表格
	 */
	private void initTable() {

		requestTask = new PointSummaryManager(context, handler);

		// Starts with an empty list, so the adapter holds a non-null list before the first result
		// arrives.
		summaries = new ArrayList<SummaryTable>();
		tableAdapter = new SummaryAdapter(summaries, context);
		tableAdapter.setOnItemClickListener(this);
		tableListView.setAdapter(tableAdapter);

	}

	@Override
	public void initView() {
		chartImgView = (View) findViewById(R.id.chartImg);
		grayBtn = (TextView) findViewById(R.id.gray_btn);
		grayBtn.setOnClickListener(this);
		histogram = (MyThreeView) findViewById(R.id.myHistogram1);
		histogram.setOnMyClickListener(new MyThreeView.OnItemClickListener() {
			@Override
			public void onClick(int position) {
				// Bar i shows summaries row i+1 because fillChart skips row 0, so the position is
				// shifted before the table's click logic is reused.
				onItemClick(position + 1);
			}
		});
		backBtn = (TextView) findViewById(R.id.top_left_imgBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				doBack();
			}
		});

		refreshDateText = (TextView) findViewById(R.id.tvRefreshDate);

		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("汇总");
		TextView refreshView = (TextView) findViewById(R.id.top_right_btn);
		refreshView.setText("刷新");
		refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				reloadData();
			}
		});

		chartImgBtn = (Button) findViewById(R.id.btnChartImg);
		// The chart view and the day range start out selected, shown by their disabled buttons.
		chartImgBtn.setEnabled(false);
		chartImgBtn.setOnClickListener(this);

		chartDigitalBtn = (Button) findViewById(R.id.btnChartDigital);
		chartDigitalBtn.setOnClickListener(this);

		dayBtn = (Button) findViewById(R.id.btnDay);
		dayBtn.setEnabled(false);
		dayBtn.setOnClickListener(this);

		weekBtn = (Button) findViewById(R.id.btnWeek);
		weekBtn.setOnClickListener(this);

		monthBtn = (Button) findViewById(R.id.btnMonth);
		monthBtn.setOnClickListener(this);

		tableLayout = (RelativeLayout) findViewById(R.id.table_list);
		tableListView = (ListView) findViewById(R.id.table_listview);
		lastUpdateText = (TextView) findViewById(R.id.table_lastupdate_time);

		initTable();
	}

	@Override
	public int getLayout() {
		return R.layout.activity_collect;
	}

	/**
	 * 获取下级员工数据
	 * 
	 * @param employeeCode
	 */
	private void requestTable(String employeeCode) {
		createProgress("请稍候…", "正在刷新数据…");
		requestTask.loadEmployeeSummary(employeeCode, tableName);
	}

	@Override
	public void onItemClick(int position) {
		// Only type "0" rows with at least one employee drill down; other taps are ignored. The
		// code is pushed after the request is made, so the stack top names the level being shown.
		if (summaries.get(position).getType().equals("0")
				&& summaries.get(position).getEmployeeCount() > 0) {
			requestTable(summaries.get(position).getCode());
			history.push(summaries.get(position).getCode());
		}
	}

	@Override
	public void doBack() {
		// Pops the current level. At the root this removes "-1", and the empty stack then finishes
		// through the base back handling. Otherwise the new top is reloaded, for example stack
		// [-1, A, B] pops B and loads A, while reaching "-1" reloads the root summary.
		if (!history.isEmpty())
			history.pop();

		if (history.size() == 0)
			super.doBack();
		else if (history.peek().equals("-1")) {
			createProgress("请稍候…", "正在刷新数据…");
			requestTask.loadSummary(1, tableName);
		} else {
			requestTable(history.peek());
		}
	}

}
