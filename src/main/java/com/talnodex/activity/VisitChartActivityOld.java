/*
 * Shows a visit ranking for the day, week or month range, either as a bar chart or as a table. A
 * VisitPointHandler loads the rows of the table named in currentTable and posts them to
 * resultHandler. resultHandler stores them in the shared visitPoints list and calls showResult,
 * which rebuilds both the chart and the table from that list. initView must finish, including
 * initAdapterAndLoad, before any result arrives, because the handler path uses dataLoader,
 * pointAdapter and the looked-up views. The range buttons switch currentTable and reload, and the
 * refresh button fetches again with a cancellable progress dialog.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.VisitPointAdapter;
import com.talnodex.customwidget.chartview.BarChartData;
import com.talnodex.customwidget.chartview.BarChartEntry;
import com.talnodex.customwidget.chartview.MyGrayView;
import com.talnodex.dao.VisitPoint;
import com.talnodex.dao.VisitPointSort;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.VisitPointHandler;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.warings.IssueWaringActivity;
import com.talnodex.util.AccountUtil;
import com.talnodex.util.ChartAxisUtil;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.widget.GuideDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 拜访排名页面
 */
@SuppressLint("NewApi")
@Deprecated
public class VisitChartActivityOld extends BaseActivity implements
		View.OnClickListener {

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

	// 数据读取加载器
	private VisitPointHandler dataLoader = null;

	// 拜访数据适配器
	private VisitPointAdapter pointAdapter = null;

	// 拜访数据集合
	private List<VisitPoint> visitPoints = null;

	/**********************************************************************/
	/*************************** 统计视图的按钮，显示格式和排序条件的选择 ***********************/
	/**********************************************************************/

	// 视图格式选择：图像（激活状态）和数字
	private Button chartImgButton;
	private Button chartDigitalButton;

	// 排序条件：日、周、月三个按钮
	private Button dayButton;
	private Button weekButton;
	private Button monthButton;

	// 图像视图
	private View chartImgView;


	private TextView refreshDateText;

	// 拜访总数和排名
	private TextView rankingText;

	public TextView backButton;
	public TextView warningButton;
	/**
	 * 异步数据加载结果处理
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();

			// msg.obj replaces visitPoints for every message, even one that falls to the default
			// branch, so the next redraw reads whatever list the loader sent.
			visitPoints = (List<VisitPoint>) msg.obj;

			switch (msg.what) {
			// Codes 1048592 and 1048596 both redraw without a dialog, and only the first also
			// shows the up-to-date toast. The three codes below redraw the data and then raise an
			// alert with a timeout, no-connection or service-error text.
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
	 * The chart and table are refreshed before the alert, so the latest data stays visible behind
	 * any error dialog.
	 */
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

	/**********************************************************************
	 * 导览
	 *****************************************************************************/

	private GuideDialog guideDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The "guide14" key is set to true just before showGuide reads it. So whether the guide
		// appears here depends only on the "switchGuide" preference.
		PreferenceHelper.getInstance(context).putBoolean("guide14",true);
		showGuide(this, "guide14",14);
	}

	public void showGuide(Context context, final String key, int resId) {

		// The guide is skipped, and progress starts at once, only when both the key flag and
		// "switchGuide" are true. Otherwise the guide dialog is built once and reused, shown if it
		// is not already showing, and its key is marked. Tapping it leads to showLoading.
		if (PreferenceHelper.getInstance(context).getBoolean(key)
				&& PreferenceHelper.getInstance(this).getBoolean("switchGuide")) {
			createProgress("请稍候…", "正在刷新数据…");
			createIng();
		} else {
			if (guideDialog == null) {
				guideDialog = new GuideDialog(context, new GuideDialog.GuideClickListener() {
					@Override
					@Instrumented
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						showLoading();
					}
				}, resId, 0);
			}

			if (!guideDialog.isShowing()) {
				guideDialog.show();
				PreferenceHelper.getInstance(context).putBoolean(key, true);
			}
		}
	}

	/**
	 * 导览图之后，显示服务获取提示
	 */
	private void showLoading() {
	// A guide that is still visible is cancelled first, then the same progress steps as the skip
	// path in showGuide run.
	if (guideDialog != null && guideDialog.isShowing()) {
	guideDialog.cancel();
	}
	createProgress("请稍候…", "正在刷新数据…");
	createIng();
	}

	/**
	 * 更新图形内容
	 */
	private void updateChart() {
		// gh is the chart's data model: its entry list is cleared and refilled in place, and
		// redraw at the end applies the changes.
		BarChartData gh = chartGrayView.getGh();
		String employeeCode = PreferenceHelper.getInstance(getApplicationContext()).getString(
				"employeeCode");

		// An empty stored employee code falls back to a lookup by the account. The title then
		// shows the organization name of that employee's parent code.
		if ("".equals(employeeCode)) {
			employeeCode = dataLoader.getEmployeeCode(AccountUtil.getAccount(context));
		}
		//绘制标题

		String parentCode = dataLoader.getParentCode(employeeCode);
		chartGrayView.getTitle().setText(dataLoader.getOrgName(parentCode));

		VisitPointSort visitPointSort = dataLoader.getVisitPointSort(currentTable);
		String updateDate = dataLoader.getUpdateTime(currentTable);
		refreshDateText.setText("最近更新:" + updateDate);
		// The ranking line appears only when both the enterprise total and the rank are present.
		// INVISIBLE, rather than GONE, keeps its space in the layout.
		if (visitPointSort.getEntTotal() != null
				&& visitPointSort.getEntRank() != null) {
			Spanned readRankText = Html
					.fromHtml("拜访水平：在示例平台<font color='#fd6c92'>"
							+ visitPointSort.getEntTotal() + "</font>家企业中排名"
							+ "<font color='#1da0e4'>" + visitPointSort.getEntRank()
							+ "</font>");
			rankingText.setVisibility(View.VISIBLE);
			rankingText.setText(readRankText);
		} else {
			rankingText.setVisibility(View.INVISIBLE);
		}

		List<BarChartEntry> barChartEntries = gh.getEntries();

		barChartEntries.clear();

		for (VisitPoint visitPoint : visitPoints) {
			// Bar labels keep at most the first three characters of the name, so a five-character
			// name is shortened to its first three.
			String label = visitPoint.getName().length() > 3 ? visitPoint
					.getName().substring(0,3) : visitPoint.getName();
			// A "---" value is plotted as -1 instead of being parsed as a number.
			if (visitPoint.getVisitPoint().equals("---")) {
				barChartEntries.add(new BarChartEntry(label, -1f));
			} else {
				barChartEntries.add(new BarChartEntry(label, Float
						.parseFloat(visitPoint.getVisitPoint())));
			}
		}
		// The enterprise average is set only when the value is non-empty. Otherwise gh keeps
		// whatever average it held before.
		if (visitPointSort.getEnterpriseAvgRate() != null && !visitPointSort.getEnterpriseAvgRate().equals("")) {
			gh.setEnterpriseAverage(Float.parseFloat(visitPointSort.getEnterpriseAvgRate()));
		}

		// Only the first row is compared with the industry average. For example, a first row of
		// 12.5 and an industry average of 15 give max 15. An empty list, or a first row of "---",
		// leaves max at 0.
		float max = 0;
		if (visitPoints != null && visitPoints.size() != 0 && !visitPoints.get(0).getVisitPoint().equals("---")) {
			if (visitPointSort.getIndustryAvgRate() != null && !visitPointSort.getIndustryAvgRate().equals("") && !visitPointSort.getIndustryAvgRate().equals("---")) {
				gh.setAverage(Float.parseFloat(visitPointSort.getIndustryAvgRate()));
				max = Float.parseFloat(visitPoints.get(0).getVisitPoint()) < Float
						.parseFloat(visitPointSort.getIndustryAvgRate()) ? Float
						.parseFloat(visitPointSort.getIndustryAvgRate()) : Float
						.parseFloat(visitPoints.get(0).getVisitPoint());
			} else {
				max = Float.parseFloat(visitPoints.get(0).getVisitPoint());
			}
		}

		// Scale labels run from 0 to max, with 9 passed as the count argument to ChartAxisUtil.
		List<String> list = ChartAxisUtil.buildScaleLabels(0, max, 9);
		chartGrayView.getXyAxis().setLabels(list);


		// The values are visit counts, so no percent sign is drawn.
		chartGrayView.setHavePercentage(false);
		chartGrayView.redraw();
	}

	/**
	 * 更新表格内容
	 */
	private void updateTable() {
		// The adapter receives the same list the chart was just built from, so the chart and the
		// table always show one result.
		pointAdapter.setData(visitPoints);
		pointAdapter.notifyDataSetChanged();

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
		// The mode buttons disable the active button and swap the chart and table visibility. The
		// range buttons dismiss any open progress, set currentTable, disable the chosen button and
		// reload.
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
			// These three table names also decide the pointType extra that the warning button
			// sends.
			currentTable = "ixnofen_today_visit_tb";
			resetRangeButtons();
			dayButton.setEnabled(false);
			loadData();
			break;
		case R.id.btnWeek:
			dissmissProgress();
			currentTable = "ixnofen_week_visit_tb";
			resetRangeButtons();
			weekButton.setEnabled(false);
			loadData();
			break;
		case R.id.btnMonth:
			dissmissProgress();
			currentTable = "ixnofen_month_visit_tb";
			resetRangeButtons();
			monthButton.setEnabled(false);
			loadData();
			break;
		case R.id.top_right_btn:
			forceRefresh();
			break;
		default:
			break;
		}
	}

	@Override
	public int getLayout() {
		return R.layout.activity_visit_rank;
	}

	@Override
	public void initView() {
		// *****主布局*****
		chartImgView = findViewById(R.id.chartImg);
		chartGrayView = (MyGrayView) findViewById(R.id.mygrayview);
		//返回键
		backButton=(TextView) findViewById(R.id.top_left_imgBtn);
		backButton.setOnClickListener(this);

		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("拜访排名");

		//刷新键


		TextView topRight = (TextView) findViewById(R.id.top_right_btn);
		topRight.setText("刷新");
		topRight.setOnClickListener(this);

		//警告键
		warningButton =  (TextView) findViewById(R.id.waring_btn);
		warningButton.setText("警告");
		warningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent= new Intent();
				intent.setClass(VisitChartActivityOld.this,IssueWaringActivity.class);

				intent.putExtra("jumpType", "1");
				// The chart's current average is sent as a string. pointType is 0 for today, 1 for
				// the week table, and 2 for anything else.
				intent.putExtra("average", "" + chartGrayView.getGh().getAverage());

				if (currentTable.equals("ixnofen_today_visit_tb")) {
					intent.putExtra("pointType","0");
				}else if (currentTable.equals("ixnofen_week_visit_tb")){
					intent.putExtra("pointType","1");
				}else {
					intent.putExtra("pointType","2");
				}
				startActivity(intent);
			}
		});

		// *****导览文字*****
		refreshDateText = (TextView) findViewById(R.id.tvRefreshDate);
		rankingText = (TextView) findViewById(R.id.tvRanking);

		// *****图表视图*****
		// 图像视图
		chartImgButton = (Button) findViewById(R.id.btnChartImg);
		// The chart-image button and the day button start disabled, matching the default image
		// mode and the today table in currentTable.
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

		// This runs last because it attaches the adapter to tableListView and starts the first
		// load, which needs all the views found above.
		initAdapterAndLoad();
	}

	@Override
	public void initData() {
		// This always loads the today table, whatever currentTable holds at that moment.
		dataLoader.loadData(0, "ixnofen_today_visit_tb");
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// A normal load shows a progress dialog without a cancel listener. forceRefresh instead
		// calls refreshData and passes cancelListener.
		createProgress("请稍候…", "正在刷新数据…");
		dataLoader.loadData(0, currentTable);
	}

	/**
	 * 强制重新从服务获取数据
	 */
	private void forceRefresh() {
		createProgress("请稍候…", "正在刷新数据…", cancelListener);
		dataLoader.refreshData(0, currentTable);
	}

	/**
	 * 初始化拜访表适配器和加载器
	 */
	private void initAdapterAndLoad() {
		// resultHandler is handed to the loader so that its results come back through
		// handleMessage on this activity.
		dataLoader = new VisitPointHandler(context, resultHandler);

		visitPoints = new ArrayList<VisitPoint>();
		// The adapter starts with no data, and updateTable fills it when the first result arrives.
		pointAdapter = new VisitPointAdapter(null, context);

		tableListView.setAdapter(pointAdapter);
		dataLoader.loadData(0, "ixnofen_today_visit_tb");
	}

	/**
	 * 取消加载
	 */
	private final DialogHelper.DialogCancelListener cancelListener = new DialogHelper.DialogCancelListener() {
		@Override
		public void onCancel() {
			// The null check covers a cancel that arrives before initAdapterAndLoad has created
			// the loader.
			if (dataLoader != null) {
				dataLoader.cancelSync();
			}
		}
	};
}
