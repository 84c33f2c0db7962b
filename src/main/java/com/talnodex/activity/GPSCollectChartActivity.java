/*
 * Shows summary rows either as a stacked bar chart or as a list, for a day, week or month table
 * chosen by tableType. Requests go through summaryHandler, which is built with this activity's
 * handler, so results arrive in handleMessage; that method stores msg.obj into data and redraws
 * both views. A stack of codes records the drill-down path: "-1" marks the top level,
 * showNextLevel pushes a row's code, and doBack pops and reloads whatever level is then on top.
 * The chart and list code depend on summaryHandler, stAdapter and mtv, which are created in
 * initView.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.talnodex.adapter.SummaryTableAdapter;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.customwidget.chartview.StackedBarEntry;
import com.talnodex.customwidget.chartview.MyThreeView;
import com.talnodex.customwidget.chartview.ChartStyle;
import com.talnodex.dao.SummaryTable;
import com.talnodex.exreport.widget.AlertDialogWidget;
import com.talnodex.sales.R;
import com.talnodex.server.SummaryHandler;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.widget.GuideDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class GPSCollectChartActivity extends BaseActivity implements
		View.OnClickListener, SummaryTableAdapter.SummaryNameIterface {

	// 标志字符串
	private static final String TAG = "GPSCollectChartActivity";

	/**
	 * Names the table to request; the day, week and month buttons change it, and later refreshes,
	 * drill-downs and back steps reuse it.
	 */
	private String tableType = "ixnofen_today_point_tb";
	private TextView tvRefreshDate;
	private SummaryTable sumaryTable = null;
	private ListView tableListview = null;
	private TextView lastUpdateTime = null;
	private RelativeLayout listLayout = null;
	private SummaryHandler summaryHandler = null;
	private SummaryTableAdapter stAdapter = null;
	private List<SummaryTable> data = null;
	/**
	 * The bottom entry "-1" stands for the top level; peek always gives the code of the level
	 * currently shown.
	 */
	public Stack<String> stack = new Stack<String>();
	private View vChartImg;

	// 数字、图像Tab
	private Button btnChartImg;
	private Button btnChartDigital;

	// 今日、周、月
	private Button btnDay;
	private Button btnWeek;
	private Button btnMonth;

	// 图表
	private MyThreeView mtv;

	private GuideDialog mGuideDialog;

	/**
	 * Dismisses the progress dialog first, then replaces data with msg.obj for every message,
	 * including codes not listed below.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dissmissProgress();

			data = (List<SummaryTable>) msg.obj;
			switch (msg.what) {
			case SummaryHandler.SYNC_DATA_SUCCESS:
				dealWithResponse(null);

				// The toast appears only on a successful sync; loading from the database redraws
				// silently.
				Toast.makeText(context, "已经是最新数据", Toast.LENGTH_SHORT).show();
				break;

			case SummaryHandler.SYNC_DATA_TIMEOUT:
				dealWithResponse(getString(R.string.report_service_timeout_exception));
				break;

			case SummaryHandler.SYNC_DATA_ERROR:
				dealWithResponse(getString(R.string.report_service_error_exception));
				break;

			case SummaryHandler.SYNC_DATA_NONET:
				dealWithResponse(getString(R.string.report_service_no_internetconnect));
				break;

			case SummaryHandler.GET_DATA_DB:
				dealWithResponse(null);
				break;
			default:
				break;

			}
		};
	};

	/**
	 * Redraws the list and the chart from the current data; a null message means there was no
	 * error, so no dialog is shown.
	 */
	private void dealWithResponse(String message) {

		initTableList();
		initChartImg();
		
		
		if (message != null)
			createDialog(message);
	}

	@SuppressLint("NewApi")
	private void createDialog(String text) {
		AlertDialogWidget.getInstance(GPSCollectChartActivity.this)
				.createAlertDialogLandspace(
						getString(R.string.alert_dialog_tip),

						text,
						getString(R.string.friendly_ok),
						new AlertDialogWidget.PopupDialogClick() {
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
	 * flag 显示某个引导对话框标记
	 * 
	 * @param context
	 * @param flag
	 * @param state
	 */
	public void ShowGuideDialog(Context context, String flag, int state) {
		// If this flag was already recorded and "switchGuide" is on, the guide is skipped and
		// loading starts at once. Otherwise the dialog is created only once and shown, and the
		// flag is saved so later calls skip it. Closing the dialog through disGuideDialog starts
		// the same loading.
		if (SharedPreferenceTools.getInstance(context).getBoolean(flag)
				&& SharedPreferenceTools.getInstance(GPSCollectChartActivity.this)
						.getBoolean("switchGuide")) {
			createProgress("请稍候…", "正在刷新数据…");
			createIng();
			return;
		}
		if (mGuideDialog == null) {
			mGuideDialog = new GuideDialog(context,
					new GuideDialog.GuideDialogListener() {
						@Override
						public void onClick(View v) {
							disGuideDialog();
						}
					}, state, 0);
		}
		if (!mGuideDialog.isShowing()) {
			mGuideDialog.show();
			SharedPreferenceTools.getInstance(context).setBoolean(flag, true);
		}
	}

	private void disGuideDialog() {

		if (mGuideDialog != null && mGuideDialog.isShowing()) {
			mGuideDialog.cancel();
		}
		createProgress("请稍候…", "正在刷新数据…");
		createIng();
	}

	/**
	 * 根据汇总数据绘制柱状图，第一行数据不显示
	 */
	private void initChartImg() {
		ChartStyle rb = mtv.getRb();

		// At the top level, "-1" is turned into a name for the title: the cached employeeCode is
		// used, or a code looked up from the user id when the cache is empty.
		String sumary_pointid = stack.peek();
		if (sumary_pointid.equals("-1")) {
			sumary_pointid = SharedPreferenceTools.getInstance(getApplicationContext()).getCache("employeeCode");
			if (("").equals(sumary_pointid)) {
				sumary_pointid = summaryHandler
						.getCodeByDeviceId(PersistentSharedConfig.getUserId(context));
			}
			sumary_pointid = summaryHandler.getCurrentName(sumary_pointid);
		}
		mtv.getTitle().setText(
				summaryHandler.getCurrentDeptName(sumary_pointid));

		// Clears the old bars so that changing level or period does not append to the previous
		// chart.
		rb.getBars().clear();
		String s = summaryHandler.getLastUpdatetime(tableType);
		tvRefreshDate.setText("最近更新:" + s);
		// Starts at 1, so row 0 never becomes a bar. Bar index n therefore matches data index n+1,
		// which is why the chart click listener passes num + 1.
		for (int i = 1; i < data.size(); i++) 
		{
			int tempNum_len = String.valueOf(data.get(i).getEmployeeCount())
					.length();

			// Splits a 12-character budget. A count of 25 has length 2, so (12-2)/2 = 5, and an
			// 8-character name becomes its first 5 characters plus "...". A count of 123 gives 9/2
			// = 4.
			int tempMaxlen = (12 - tempNum_len) / 2;

			String tempLabel = data.get(i).getName();

			if (tempLabel.length() > tempMaxlen) {

				tempLabel = data.get(i).getName().substring(0, tempMaxlen)
						+ "...";
			} 
			else 
			{
				tempLabel = data.get(i).getName();
			}

			// Only type "0" rows show their count, and they are also the only rows showNextLevel
			// lets the user open.
			if (data.get(i).getType().equals("0")) {
				tempLabel = tempLabel + "(" + data.get(i).getEmployeeCount()
						+ ")";
			}

			// If any value is "---", a zero bar is added instead of skipping the row, so bar
			// positions stay aligned with data indices. Other non-numeric strings would make
			// parseFloat throw.
			if (!data.get(i).getBluePoint().equals("---")
					&& !data.get(i).getRedPoint().equals("---")
					&& !data.get(i).getGrayPoint().equals("---")) 
			{
				rb.getBars().add(
						new StackedBarEntry(tempLabel,
								Float.parseFloat(data.get(i).getRedPoint()),
								Float.parseFloat(data.get(i).getBluePoint()),
								Float.parseFloat(data.get(i).getGrayPoint())));
			} else {
				rb.getBars().add(
						new StackedBarEntry(tempLabel, (float)0, (float)0,(float)0));
			}
		}

		// Replays the animation only after the bars have been rebuilt.
		mtv.replayAnimation();
	}

	/**
	 * The list receives every row, including row 0. setTables is needed because handleMessage
	 * replaces the data reference the adapter was built with.
	 */
	private void initTableList() {
		stAdapter.setTables(data);
		stAdapter.notifyDataSetChanged();
		lastUpdateTime.setText("最近更新:"
				+ summaryHandler.getLastUpdatetime(tableType));
	}

	/** 数字、图像按钮变成可用状态 **/
	private void setChartEnable() {
		btnChartDigital.setEnabled(true);
		btnChartImg.setEnabled(true);
	}

	/** 今日、周、月按钮变成可用状态 **/
	private void setTimeEnable() {
		btnDay.setEnabled(true);
		btnWeek.setEnabled(true);
		btnMonth.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gray_btn: // 单击灰色提醒按钮，跳转到灰色提醒的各分类
		{
			Intent gray = new Intent(GPSCollectChartActivity.this, GrayChatActivity.class);
			startActivity(gray);
			break;
		}
		// 切换成图像按钮
		case R.id.btnChartImg:
			setChartEnable();
			btnChartImg.setEnabled(false);
			vChartImg.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
			break;

		// 切换成数字按钮
		case R.id.btnChartDigital:
			setChartEnable();
			btnChartDigital.setEnabled(false);
			vChartImg.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			break;

		// 今日、周、月
		case R.id.btnDay:
			// Each period button sets tableType, re-enables the others, disables itself, and
			// reloads the current level for that period.
			tableType = "ixnofen_today_point_tb";
			setTimeEnable();
			btnDay.setEnabled(false);
			changeData();
			break;

		case R.id.btnWeek:
			tableType = "ixnofen_week_point_tb";
			setTimeEnable();
			btnWeek.setEnabled(false);
			changeData();
			break;

		case R.id.btnMonth:
			tableType = "ixnofen_month_point_tb";
			setTimeEnable();
			btnMonth.setEnabled(false);
			changeData();
			break;

		default:
			break;

		}

	}

	/** 获取最近数据 **/
	@Override
	public void initData() {

		// Marks the top level before requesting today's table, which matches the initial tableType
		// and the disabled day button.
		stack.push("-1");
		summaryHandler.getPoint(1, "ixnofen_today_point_tb");
	}

	/**
	 * The top level is fetched with getPoint; a deeper level is fetched by its department code.
	 */
	private void changeData() {
		String sumary_pointid = stack.peek();
		if (sumary_pointid.equals("-1")) {
			createProgress("请稍候…", "正在刷新数据…");
			summaryHandler.getPoint(1, tableType);
		} else {
			getNextLevels(sumary_pointid);
		}

	}

	/**
	 * Forces a sync of the current period. Cancelling the progress dialog calls
	 * cancelSyncLocationPoint.
	 */
	private void reFlash() {
		createProgress("请稍候…", "正在刷新数据…", onCancelListener);
		// 点击刷新按钮强制同步
		summaryHandler.syncLocationPoint(1, tableType);
	}

	private final AlertDialogWidget.OnCancelListener onCancelListener = new AlertDialogWidget.OnCancelListener() {
		@Override
		public void onCancel() {
			if (summaryHandler != null) {
				summaryHandler.cancelSyncLocationPoint();
			}
		}
	};

	private void initIntent() {
		// Passing handler here is what routes results back to handleMessage.
		summaryHandler = new SummaryHandler(context, handler);
		data = new ArrayList<SummaryTable>();
		stAdapter = new SummaryTableAdapter(data, context);
		stAdapter.setSumaryInterFace(this);
		tableListview.setAdapter(stAdapter);

	}

	@Override
	public void initView() {

		vChartImg = findViewById(R.id.chartImg);
		mButtonGray = (TextView)findViewById(R.id.gray_btn);
		mButtonGray.setOnClickListener(this);
		mtv = (MyThreeView) this.findViewById(R.id.myHistogram1);

		mtv.setOnMyClickListener(new MyThreeView.OnItemClickListener() {

			@Override
			public void onClick(int num) {
				// Converts the bar index back to a data index, because bars begin at row 1.
				showNextLevel(num + 1);
			}
		});

		leftTextBtn = (TextView) findViewById(R.id.top_left_imgBtn);

		leftTextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doBack();

			}
		});
		tvRefreshDate = (TextView) findViewById(R.id.tvRefreshDate);

		topTitle = ((TextView) findViewById(R.id.top_activity_name));
		topTitle.setText("汇总");
		TextView rightTv = (TextView) findViewById(R.id.top_right_btn);
		rightTv.setText("刷新");
		rightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In demo mode the refresh button does nothing.
				if (!Config.isDemo()) {
					reFlash();
				}
			}
		});

		btnChartImg = (Button) findViewById(R.id.btnChartImg);
		// These initial disabled states match the chart tab and the today table shown at start.
		btnChartImg.setEnabled(false);
		btnChartImg.setOnClickListener(this);

		btnChartDigital = (Button) findViewById(R.id.btnChartDigital);
		btnChartDigital.setOnClickListener(this);

		btnDay = (Button) findViewById(R.id.btnDay);
		btnDay.setEnabled(false);
		btnDay.setOnClickListener(this);

		btnWeek = (Button) findViewById(R.id.btnWeek);
		btnWeek.setOnClickListener(this);

		btnMonth = (Button) findViewById(R.id.btnMonth);
		btnMonth.setOnClickListener(this);

		listLayout = (RelativeLayout) findViewById(R.id.table_list);
		tableListview = (ListView) findViewById(R.id.table_listview);
		lastUpdateTime = (TextView) findViewById(R.id.table_lastupdate_time);

		initIntent();

	}

	@Override
	public int getLayout() {
		return R.layout.activity_collect;
	}

	private void getNextLevels(String pointID) {
		createProgress("请稍候…", "正在刷新数据…");
		summaryHandler.getDeptmentSummary(pointID, tableType);
	}

	@Override
	public void showNextLevel(int position) {

		// Only type "0" rows with a positive count are opened. The code is pushed after the
		// request so that doBack can return to the previous level.
		if ((data.get(position).getType().equals("0"))
				&& data.get(position).getEmployeeCount() > 0) // 能点击
		{

			getNextLevels(data.get(position).getCode());
			stack.push(data.get(position).getCode());

		}
	}

	public TextView leftTextBtn;

	private TextView mButtonGray;

	/**
	 * Pops the current level. With ["-1","A","B"], B is removed and A's summary is reloaded. With
	 * ["-1"], the stack becomes empty and the activity closes through super.doBack.
	 */
	@Override
	public void doBack() {

		if (!stack.isEmpty())
			stack.pop();
		if (stack.size() == 0) // 堆栈为空
		{
			super.doBack();
		} else if (stack.peek().equals("-1")) {
			createProgress("请稍候…", "正在刷新数据…");
			summaryHandler.getPoint(1, tableType);
		} else {
			getNextLevels(stack.peek());
		}

	}

	 
}
