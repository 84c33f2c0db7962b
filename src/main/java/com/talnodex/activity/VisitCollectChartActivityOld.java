/*
 * Shows visit summaries per organization unit, as a chart of average visits per person per working
 * day or as a table, and lets the user drill into child units. pathStack holds the parent codes
 * visited, with "-1" marking the top level pushed by initData. Its top entry decides whether a
 * load calls loadData(1, table) or loadChildData(code, table). Results come to resultHandler,
 * replace summaries, and showResult redraws the chart and table. Row 0 of summaries is skipped in
 * the chart, so bar i maps to row i+1. drillDepth counts the levels below the top.
 */
package com.talnodex.activity;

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
import com.talnodex.adapter.VisitSummaryAdapter;
import com.talnodex.customwidget.chartview.BarChartData;
import com.talnodex.customwidget.chartview.BarChartEntry;
import com.talnodex.customwidget.chartview.MyGrayView;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.VisitPointHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.AccountUtil;
import com.talnodex.util.ChartAxisUtil;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 拜访汇总页面
 */
@Deprecated
public class VisitCollectChartActivityOld extends BaseActivity implements
		View.OnClickListener, VisitSummaryAdapter.SummaryClickListener {

	// 当前显示的拜访汇总表格名称
	private String currentTable = "ixnofen_today_visit_tb";

	// 拜访汇总表格
	private ListView tableListView = null;
	// 表格最近一次更新的时间
	private TextView lastUpdateText = null;
	// 表格的布局
	private RelativeLayout tableLayout = null;

	// 数据的内容
	private MyGrayView chartGrayView;

	// 图像视图
	private View chartImgView;

	// 视图格式选择：图像和数字
	private Button chartImgButton;
	private Button chartDigitalButton;

	// 排序条件：日、周、月三个按钮
	private Button dayButton;
	private Button weekButton;
	private Button monthButton;

	// 数据读取加载器
	private VisitPointHandler dataLoader = null;
	// 拜访汇总数据适配器
	private VisitSummaryAdapter summaryAdapter = null;
	// 拜访汇总数据集合
	private List<VisitSummaryTable> summaries = null;
	// 路由路径堆栈
	public Stack<String> pathStack = new Stack<String>();
	/**
	 * 异步数据加载结果处理
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();
			// summaries is replaced by msg.obj for every message, and the chart, the table and the
			// bar tips all read this one field.
			summaries = (List<VisitSummaryTable>) msg.obj;

			switch (msg.what) {
			// Codes 1048592 and 1048596 redraw without a dialog, with a toast only for the first.
			// The other three redraw and then show an alert with the matching service message.
			case 1048592:
				showResult(null);
				Toast toast = Toast.makeText(context, "已经是最新数据", Toast.LENGTH_SHORT);
				if (toast instanceof Toast) {
					VdsAgent.showToast(toast);
				} else {
					toast.show();
				}
				break;
			case 1048596:
				showResult(null);
				break;
			// 显示数据，并告诉用户网络问题
			case 1048593:
				showResult(getString(R.string.report_service_timeout_exception));
				break;
			case 1048595:
				showResult(getString(R.string.report_service_no_internetconnect));
				break;
			case 1048594:
				showResult(getString(R.string.report_service_error_exception));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * drillDepth rises on each drill-down, falls on each back step, and is reset to 0 by
	 * forceRefresh. It is used only to limit the empty-data alert to the top level.
	 */
	private int drillDepth = 0;

	private void showResult(String prompt) {
		updateChart();
		updateTable();

		if (prompt != null) {
			showDialog(prompt);
		}
	}

	/**
	 * 显示对话提示
	 * 
	 * @param prompt
	 */
	private void showDialog(String prompt) {
		DialogHelper dialogHelper = DialogHelper.getInstance(this);

		dialogHelper.showAlertDialog(getString(R.string.alert_dialog_tip), prompt,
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
	 * 更新图形内容
	 */
	private void updateChart() {
		BarChartData gh = chartGrayView.getGh();

		// The view is reset before the entries are refilled, so nothing from the previous level or
		// range stays on screen.
		chartGrayView.reset();

		// peek needs a non-empty stack. At "-1" the title uses the employee's parent organization,
		// and at any other level it uses the drilled unit's own code.
		String curParentCode = pathStack.peek();

		if (curParentCode.equals("-1")) {
			String empCode = PreferenceHelper.getInstance(getApplicationContext()).getString(
					"employeeCode");
			if ("".equals(empCode)) {
				empCode = dataLoader.getEmployeeCode(AccountUtil.getAccount(context));
			}
			curParentCode = dataLoader.getParentCode(empCode);
		}

		//绘制标题
		chartGrayView.getTitle().setText(dataLoader.getOrgName(curParentCode));
		// 设置不显示百分号
		chartGrayView.setHavePercentage(false);

		String updateTimeText = dataLoader.getUpdateTime(currentTable);
		refreshDateText.setText("最近更新:" + updateTimeText);

		List<BarChartEntry> list = gh.getEntries();
		// 清除队列内容
		list.clear();

		// Row 0 is never charted, so fewer than two rows means there are no bars. The alert is
		// raised only at the top level.
		if (summaries.size() < 2 && drillDepth == 0) {
			showAlert("无绑定客户");
		}
		// 数据从index=1开始
		float totalVisitPoint = 0f;
		float totalAllDay = 0f;
		float visitPointValue = 0f;

		float allDayValue = 0f;
		float visitAverage = 0f;
		float maxVisitAverage = 0f;

		for (int i = 1; i < summaries.size(); i++) {

			// leng is (12 minus the digit count of the employee count) / 2, using integer
			// division. For a count of 25 that is 5, so a longer name is cut to 5 characters, with
			// "(25)" added for type "0". A name that fits gets the count only when it is non-zero.
			int leng = (12 - ("" + summaries.get(i).getEmployeeCount()).length()) / 2;
			String label = "";
			if (summaries.get(i).getName().length() > leng) {
				if (summaries.get(i).getType().equals("0")) {
					label = summaries.get(i).getName().substring(0, leng)
							+ "(" + summaries.get(i).getEmployeeCount() + ")";
				} else {
					label = summaries.get(i).getName().substring(0, leng);
				}
			} else {
				if (summaries.get(i).getType().equals("0")
						&& summaries.get(i).getEmployeeCount() != 0) {
					label = summaries.get(i).getName() + "("
							+ summaries.get(i).getEmployeeCount() + ")";
				} else {
					label = summaries.get(i).getName();
				}
			}

			// A "---" in either field plots a 0 bar and leaves that row out of both totals.
			if (summaries.get(i).getVisitPoint().equals("---") || summaries.get(i).getAllDay().equals("---")) {
				list.add(new BarChartEntry(label, 0f));
			} else {
			visitPointValue = Float.parseFloat(summaries.get(i).getVisitPoint());
				// 确定总的拜访数据
			totalVisitPoint += visitPointValue;

			allDayValue = Float.parseFloat(summaries.get(i).getAllDay());
				// 确定总的工作量
			totalAllDay += allDayValue;
			if (allDayValue != 0) {
				// Rounds to one decimal place. For example, 37 visits over 8 days gives 4.625,
				// then round(46.25) = 46, which gives 4.6. A row with zero days plots 0, but its
				// visits still count toward the total.
				visitAverage = Math.round((visitPointValue / allDayValue) * 10) / 10f;
				//新增数据点
				list.add(new BarChartEntry(label, visitAverage));
				// 更新最大数据值
				maxVisitAverage = Math.max(maxVisitAverage, visitAverage);
			} else {
				list.add(new BarChartEntry(label, 0f));
			}
			}
		}

		// 计算平均数据
		if (totalAllDay != 0) {
			// The overall average comes from the sums, not from the bar values. For example, rows
			// 37/8 and 20/4 give 57/12 = 4.75, then round(47.5) = 48, which gives 4.8.
			gh.setAverage(Math.round((totalVisitPoint / totalAllDay) * 10) / 10f);
		} else {
			gh.setAverage(0f);
		}

		// 更新坐标轴的数值
		List<String> values = ChartAxisUtil.buildScaleLabels(0, maxVisitAverage, 9);
		chartGrayView.getXyAxis().setLabels(values);

		chartGrayView.redraw();

	}

	private void showAlert(String prompt) {
		DialogHelper.getInstance(this).showAlertDialog("提示", prompt,
				"确定", new DialogHelper.DialogButtonListener() {
					@Override
					public void onDialogBottonButtonClick() {

					}
				});
	}

	/**
	 * 更新表格内容
	 */
	private void updateTable() {
		summaryAdapter.setData(summaries);
		summaryAdapter.notifyDataSetChanged();

		String updateTimeText = dataLoader.getUpdateTime(currentTable);
		lastUpdateText.setText("最近更新:" + updateTimeText);
	}

	/**
	 * 重置视图格式的按钮
	 */
	private void resetChartModeButtons() {
		chartDigitalButton.setEnabled(true);
		chartImgButton.setEnabled(true);
	}

	/**
	 * 重置时间范围的按钮
	 */
	private void resetRangeButtons() {
		dayButton.setEnabled(true);
		weekButton.setEnabled(true);
		monthButton.setEnabled(true);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			doBack();
			break;
		case R.id.btnChartImg:
			resetChartModeButtons();
			chartImgButton.setEnabled(false);
			chartImgView.setVisibility(View.VISIBLE);
			tableLayout.setVisibility(View.GONE);
			break;
		case R.id.btnChartDigital:
			resetChartModeButtons();
			chartDigitalButton.setEnabled(false);
			chartImgView.setVisibility(View.GONE);
			tableLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.btnDay:
			dissmissProgress();
			currentTable = "ixnofen_today_visit_tb";
			resetRangeButtons();
			dayButton.setEnabled(false);
			loadCurrentData();
			break;
		case R.id.btnWeek:
			dissmissProgress();
			currentTable = "ixnofen_week_visit_tb";
			resetRangeButtons();
			weekButton.setEnabled(false);
			loadCurrentData();
			break;
		case R.id.btnMonth:
			dissmissProgress();
			currentTable = "ixnofen_month_visit_tb";
			resetRangeButtons();
			monthButton.setEnabled(false);
			loadCurrentData();
			break;
		case R.id.top_right_btn:
			forceRefresh();
			break;
		case R.id.top_visit_btn:
			Intent intent = new Intent(getApplicationContext(),
					VisitChartActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_visit;
	}

	@Override
	public void initView() {
		// *****主布局*****
		chartImgView = findViewById(R.id.chartImg);
		chartGrayView = (MyGrayView) findViewById(R.id.mygrayview);
		chartGrayView.setShowAverageText(true);
		chartGrayView.setOnMyClickListener(new MyGrayView.OnHistogramClickListener() {
			@Override
			public void onBarClick(int index) {
				// Bar indexes skip row 0, so bar index is shifted by one to reach the same row the
				// table click uses.
				onSummaryItemClick(index + 1);
			}

			@Override
			public void onBarSelected(int index) {
				// The tip shows the raw visits and days from row index+1, and the rounded
				// per-person value from the chart entry at index.
				chartGrayView.showTip(index, new String[] {
						"拜访总数：" + summaries.get(index +1).getVisitPoint(),
						"日人均拜访：" + ((BarChartEntry) chartGrayView.getGh().getEntries().get(index)).getValue(),
						"累计工作日：" + summaries.get(index +1).getAllDay() });
			}

		});
		// The ranking button opens VisitChartActivity through the top_visit_btn case in onClick.
		rankButton = (TextView) findViewById(R.id.top_visit_btn);
		rankButton.setText("排名");
		rankButton.setOnClickListener(this);
		backButton = (TextView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);
		// *****导览文字*****
		refreshDateText = (TextView) findViewById(R.id.tvRefreshDate);
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("拜访汇总");
		TextView topRight = (TextView) findViewById(R.id.top_right_btn);
		topRight.setText("刷新");
		topRight.setOnClickListener(this);

		// *****图表视图*****
		// 图像视图
		chartImgButton = (Button) findViewById(R.id.btnChartImg);
		chartImgButton.setEnabled(false);
		chartImgButton.setOnClickListener(this);
		// 数字视图
		chartDigitalButton = (Button) findViewById(R.id.btnChartDigital);
		chartDigitalButton.setOnClickListener(this);

		// 按日统计
		dayButton = (Button) findViewById(R.id.btnDay);
		dayButton.setEnabled(false);
		dayButton.setOnClickListener(this);
		// 按周统计
		weekButton = (Button) findViewById(R.id.btnWeek);
		weekButton.setOnClickListener(this);
		// 按月统计
		monthButton = (Button) findViewById(R.id.btnMonth);
		monthButton.setOnClickListener(this);

		tableLayout = (RelativeLayout) findViewById(R.id.table_list);
		tableListView = (ListView) findViewById(R.id.table_listview);
		lastUpdateText = (TextView) findViewById(R.id.table_lastupdate_time);

		// This runs last because it attaches the adapter to tableListView, which is looked up just
		// above.
		initAdapters();
	}

	@Override
	public void initData() {
		// "-1" is pushed before the first load, so the peek in updateChart finds a top-level entry
		// when the result arrives.
		pathStack.push("-1");
		dataLoader.loadData(1, "ixnofen_today_visit_tb");
	}

	/**
	 * 加载数据
	 */
	private void loadCurrentData() {
		// The range buttons reload at the current drill level, either the top level or the unit on
		// top of the stack.
		String curParentCode = pathStack.peek();
		if (curParentCode.equals("-1")) {
			createProgress("请稍候…", "正在刷新数据…");
			dataLoader.loadData(1, currentTable);
		} else {
			loadChildData(curParentCode);
		}
	}

	/**
	 * 强制重新从服务获取数据
	 */
	private void forceRefresh() {
		// A forced refresh drops any drill-down, returning to the top level with depth 0, and uses
		// a cancellable progress dialog.
		pathStack.clear();
		pathStack.push("-1");
		drillDepth = 0;
		createProgress("请稍候…", "正在刷新数据…", cancelListener);
		dataLoader.refreshData(1, currentTable);
	}

	private TextView rankButton = null;
	private TextView refreshDateText = null;

	public TextView backButton;

	/**
	 * 初始化拜访汇总表适配器和加载器
	 */
	private void initAdapters() {
		dataLoader = new VisitPointHandler(context, resultHandler);

		summaries = new ArrayList<VisitSummaryTable>();
		// The adapter starts with the empty summaries list, and updateTable later hands it each
		// new result.
		summaryAdapter = new VisitSummaryAdapter(summaries, context);
		// A table row click calls onSummaryItemClick with the row position, the same index that a
		// bar click passes as index+1.
		summaryAdapter.setClickListener(this);

		tableListView.setAdapter(summaryAdapter);
	}

	/**
	 * 取消加载
	 */
	private final DialogHelper.DialogCancelListener cancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			if (dataLoader != null) {
				dataLoader.cancelSync();
			}
		}
	};

	private void loadChildData(String curParentCode) {
		createProgress("请稍候…", "正在刷新数据…");
		dataLoader.loadChildData(curParentCode, currentTable);
	}

	@Override
	public void onSummaryItemClick(int position) {
		// Only units of type "0" with at least one employee drill down. The code is pushed so that
		// later range changes and back steps reload this unit.
		if (summaries.get(position).getType().equals("0")
				&& summaries.get(position).getEmployeeCount() > 0) {
			drillDepth++;
			loadChildData(summaries.get(position).getCode());
			pathStack.push(summaries.get(position).getCode());
		}
	}

	@Override
	public void doBack() {
		// The back step pops the current level. For example, a stack of [-1, A] becomes [-1] and
		// reloads the top level, while [-1] becomes empty and leaves through super.doBack.
		if (!pathStack.isEmpty()) {
			pathStack.pop();
			if (drillDepth > 0) {
				drillDepth--;
			}
		}
		if (pathStack.size() == 0) {
			super.doBack();
		} else {
			if (pathStack.peek().equals("-1")) {
				createProgress("请稍候…", "正在刷新数据…");
				dataLoader.loadData(1, currentTable);
			} else {
				loadChildData(pathStack.peek());
			}
		}
	}

}
