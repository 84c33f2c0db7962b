/*
 * Shows a visit summary report for a chosen period, department and display mode, as charts or as a
 * table. Each filter tap opens a pop menu, and the choice is written into the shared sift object.
 * The load task built by createLoadTask then reads sift on a background thread, posts one report
 * request and receives three lists. It turns them into a HashMap of chart models under fixed keys,
 * which onResultLoaded passes to both the chart fragment and the table fragment before switching
 * the visible one. A handler that holds the activity through a weak reference drives periodic
 * fragment switching and reloads.
 */
package com.talnodex.report;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.entity.QueryList;
import com.talnodex.customer.dao.VisitAverage;
import com.talnodex.entity.VisitCount;
import com.talnodex.entity.VisitStat;
import com.talnodex.entity.VisitSummary;
import com.talnodex.exreport.dao.ReportSettings;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.firstpage.FirstPageData;
import com.talnodex.report.module.visit.VisitDataManager;
import com.talnodex.report.module.visit.VisitSumBarFragment;
import com.talnodex.report.module.visit.VisitSumFormFragment;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartAnnotation;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.report.view.PieSlice;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.ShareUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

// 拜访汇总分析
@NickName("xscffx")
public class VisitCollectChartActivity extends BaseReportActivity implements View.OnClickListener {

	private TextView titleBackButton;

	private RelativeLayout siftTimeLayout;
	private RelativeLayout siftDeptLayout;
	private RelativeLayout siftTypeLayout;

	private TextView siftTimeText;
	private TextView siftDeptText;
	private TextView siftTypeText;

	private ImageView shareImage;
	private TextView refreshText;
	/**
	 * Built in initExtras from the handler and sift, and rebuilt inside the background load if it
	 * or its sift is missing; it groups the daily summaries by organization and supplies the
	 * comparator used for the MAIN list.
	 */
	private VisitDataManager visitDataHelper;

	/**
	 * Holds only a WeakReference, so a pending delayed message does not keep a closed activity
	 * alive; messages that arrive after the activity is collected or finishing are dropped.
	 */
	private static class ActivityMessageHandler extends Handler {
		private WeakReference<VisitCollectChartActivity> activityRef;

		public ActivityMessageHandler(VisitCollectChartActivity activity) {
			this.activityRef = new WeakReference<VisitCollectChartActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VisitCollectChartActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
					case 0:
						activity.switchFragment();
						// Message 0 re-posts itself after 2000 ms, so once started it keeps
						// calling switchFragment every two seconds until the activity finishes or
						// is collected.
						sendEmptyMessageDelayed(0, 2000);
						break;
					// This message code only triggers a fresh load; its value has to match
					// whatever code posts it through this handler.
					case 1048592:
						activity.loadData();
						break;

					default:
						break;
				}
			}
		}

	}

	@Override
	protected Handler createHandler() {
		return new ActivityMessageHandler(this);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.report_visit_sum;
	}

	@Override
	protected void initExtras() {
		// Gets the handler and sift that the base class has already created, so it must run after
		// those are set up.
		visitDataHelper = new VisitDataManager(handler, sift);
	}

	@Override
	protected void initViews() {
		titleBackButton = (TextView) findViewById(R.id.top_left_imgBtn);
		siftTimeLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
		siftDeptLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
		siftTypeLayout = (RelativeLayout) findViewById(R.id.rl_sift_type);
		siftTimeText = (TextView) findViewById(R.id.tv_sift_time);
		siftDeptText = (TextView) findViewById(R.id.tv_sift_dep);
		refreshText = (TextView) findViewById(R.id.tv_click_refresh);
		siftTypeText = (TextView) findViewById(R.id.tv_sift_type);
		shareImage = (ImageView) findViewById(R.id.iv_share);
		popMenuContainer = findViewById(R.id.sift_zhezhao);
	}

	@Override
	protected void initListeners() {
		titleBackButton.setOnClickListener(this);
		siftTimeLayout.setOnClickListener(this);
		siftDeptLayout.setOnClickListener(this);
		siftTypeLayout.setOnClickListener(this);
		shareImage.setOnClickListener(this);
		popMenuContainer.setOnClickListener(this);
		refreshText.setOnClickListener(this);
	}

	@Override
	protected void bindChartData() {
		// Only owners see the department filter; isDept decides whether loadVisitData adds
		// deptCode to the request, so non-owners always query without a department.
		if (sift.isOwner) {
			siftDeptLayout.setVisibility(View.VISIBLE);
			sift.isDept = true;
		} else {
			siftDeptLayout.setVisibility(View.GONE);
			sift.isDept = false;
		}
	}

	@Override
	protected void refreshData() {
		// For the history period, sift.time holds the menu label, so the chosen month from
		// sift.history_month is shown instead.
		if ("历史数据".equals(sift.time)) {
			siftTimeText.setText(DensityUtil.formatMonth(sift.history_month));
		} else {
			siftTimeText.setText(sift.time);
		}

		if (sift.isOwner) {
			siftDeptText.setText(sift.department);
		}
		siftTypeText.setText(sift.type);
	}

	@Override
	protected BaseReportFragment createChartFragment() {
		return new VisitSumBarFragment();
	}

	@Override
	protected BaseReportFragment createTableFragment() {
		return new VisitSumFormFragment();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			UserTrackLogger.recordTitleClick("fh");
			finishPage();
			break;
		// 时间
		case R.id.rl_sift_time:
			UserTrackLogger.recordTitleClick("sj");
			ArrayList<MenuItem> menuItemList_time = new ArrayList<MenuItem>();
			menuItemList_time.add(new MenuItem(false, "昨日", null));
			menuItemList_time.add(new MenuItem(false, "本周", null));
			menuItemList_time.add(new MenuItem(false, "本月", null));
			menuItemList_time.add(new MenuItem(false, "上月", null));
			// The history entry carries the current sift.time as an extra value, unlike the four
			// fixed periods.
			menuItemList_time.add(new MenuItem(false, "历史数据", sift.time, null));
			ArrayList<Integer> checkedMenu_time = new ArrayList<Integer>(1);
			// Maps sift.time to its menu index (本周 1, 本月 2, 上月 3, 历史数据 4); any other value,
			// including 昨日, checks index 0.
			if ("本周".equals(sift.time)) {
				checkedMenu_time.add(Integer.valueOf(1));
			} else if ("本月".equals(sift.time)) {
				checkedMenu_time.add(Integer.valueOf(2));
			} else if ("上月".equals(sift.time)) {
				checkedMenu_time.add(Integer.valueOf(3));
			} else if ("历史数据".equals(sift.time)) {
				checkedMenu_time.add(Integer.valueOf(4));
			} else {
				checkedMenu_time.add(Integer.valueOf(0));
			}
			showPopMenu(siftTimeText, menuItemList_time, 1, null, "时间", checkedMenu_time, 1);
			break;
		// 部门
		case R.id.rl_sift_dep:
			UserTrackLogger.recordTitleClick("bm");
			// The department menu tree is built once from the organization list and cached in
			// sift, and loadVisitData fills the same cache if it is still empty.
			if (sift.departmentMenuItem == null) {
				sift.departmentMenuItem = MenuBuilder.buildMenu(false, SOSApplication.getInstance().getOrganizations());
			}
			ArrayList<MenuItem> departmentList = new ArrayList<MenuItem>();
			departmentList.add(sift.departmentMenuItem);
			// The checked entries come from matching the current department code in sift.code
			// against the cached tree.
			ArrayList<Integer> checkedMenu_dep = sift.getCheckedPositions(sift.code, sift.departmentMenuItem);
			showPopMenu(siftDeptText, departmentList, 11, null, "部门", checkedMenu_dep, 2);
			break;
		// 图表
		case R.id.rl_sift_type:
			UserTrackLogger.recordTitleClick("tb");
			// 统计图 checks index 1 and 统计表 index 2; any other value checks index 0. The menu list is
			// null here, so the pop menu for code 12 has to supply its own items.
			ArrayList<Integer> checkedMenu_type = new ArrayList<Integer>();
			if ("统计图".equals(sift.type)) {
				checkedMenu_type.add(Integer.valueOf(1));
			} else if ("统计表".equals(sift.type)) {
				checkedMenu_type.add(Integer.valueOf(2));
			} else {
				checkedMenu_type.add(Integer.valueOf(0));
			}
			showPopMenu(siftTypeText, null, 12, null, "图表", checkedMenu_type, 3);
			break;
		case R.id.iv_share:
			UserTrackLogger.recordTitleClick("fx");
			ShareUtil.share(this);
			break;
		// The mask view behind the open pop menu closes it on a tap.
		case R.id.sift_zhezhao:
			hidePopMenu();
			break;
		case R.id.tv_click_refresh:
			loadData();
			break;
		default:
			break;
		}

	}

	@Override
	public void onFilterSelected(ArrayList menuSelectedItem, String tag, int position) {
		// position is the last argument given to showPopMenu in onClick: 1 is time, 2 is
		// department and 3 is display type.
		if (position == 1) {
			String str = (String) menuSelectedItem.get(0);
			// Picking history opens dialog 0 and returns without touching sift or reloading; the
			// month picked there is what later sets the history period.
			if ("历史数据".equals(str)) {
				showDialog(0);
				// show modal, waiting date selection
				return;
			} else {
				sift.time = str;
			}
		} else if (position == 2) {
			// An empty department selection leaves sift unchanged, but the menu still closes and
			// the data still reloads below.
			if (menuSelectedItem != null && menuSelectedItem.size() > 0) {
				sift.isDept = true;
				MenuItem menuItem = (MenuItem) menuSelectedItem.get(0);
				sift.department = menuItem.getName();
				sift.code = menuItem.getCode();
			}
		} else if (position == 3) {
			// Changing only the display type needs no request, because both fragments already got
			// the same result; only the visible fragment and the labels change.
			sift.type = (String) menuSelectedItem.get(0);
			hidePopMenu();
			if (currentFragment != null && currentFragment.isVisible()) {
				switchFragment();
			}
			refreshData();
			return;
		}

		// Time and department changes close the menu, start a new load and then refresh the filter
		// labels at once, before the data arrives.
		hidePopMenu();
		loadData();
		refreshData();
	}

	@Override
	protected CancelableAsyncTask createLoadTask() {
		return new VisitDataLoadTask();
	}

	/**
	 * doInBackground builds the whole result map off the UI thread, and onPostExecute hands it to
	 * onResultLoaded on the UI thread.
	 */
	private class VisitDataLoadTask extends CancelableAsyncTask {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isLoadingShowing()) {
				showLoading("正在刷新数据...");
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadVisitData((Void[]) params);
		}

		/**
		 * Each fragment gets data only while attached. A null result, from a cancelled task, an
		 * empty response or any exception, hides the current fragment instead; the loading view is
		 * dismissed in both cases.
		 */
		protected void onResultLoaded(HashMap<String, Object> result) {
			super.onPostExecute(result);

			if (result != null) {
				if (chartFragment != null && !chartFragment.isDetached()) {
					chartFragment.loadData(result, sift);
				}
				if (tableFragment != null && !tableFragment.isDetached()) {
					tableFragment.loadData(result, sift);
				}
				switchFragment();
			} else {
				hideCurrentFragment();
			}
			dismissLoading();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object object) {
			onResultLoaded((HashMap<String, Object>) object);
		}

		@SuppressWarnings("unchecked")
		protected HashMap<String, Object> loadVisitData(Void... params) {
			// A task cancelled before it starts returns null at once, which onResultLoaded treats
			// like a failed load.
			if (isCancelled()) {
				return null;
			}
			HashMap<String, Object> result = null;

			// Runs on the background thread, so visitDataHelper and sift.departmentMenuItem may be
			// written here as well as on the UI thread.
			if (visitDataHelper == null || visitDataHelper.getSift() == null) {
				visitDataHelper = new VisitDataManager(handler, sift);
			}

			// 组织机构
			if (sift.departmentMenuItem == null) {
				sift.departmentMenuItem = MenuBuilder.buildMenu(false, SOSApplication.getInstance().getOrganizations());
			}
			try {
				// The request names each wanted data method in lastUpdateTime with an empty value;
				// the same names are then used as keys to read the response data map.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("type", "initial");
				jsonObject.put("deviceId", UserSession.getDeviceId());
				if (sift.isDept) {
					jsonObject.put("deptCode", sift.code);
				}
				// 接口方法
				JSONObject lastUpdateTime = new JSONObject();
				String methodName = null;
				String representName = null;
				String averageVisitMethod = null;
				// 昨日 requests only the summary and count methods and sets no dateType, so
				// averageVisitMethod stays null and no average-per-day chart is built; the other
				// four periods also request visitAverageV40.
				if ("昨日".equals(sift.time)) {
					lastUpdateTime.put("visitYesterday", "");
					lastUpdateTime.put("visitCountYesterday", "");
					representName = "visitCountYesterday";
					methodName = "visitYesterday";
				} else if ("本周".equals(sift.time)) {
					lastUpdateTime.put("visitWeek", "");
					lastUpdateTime.put("visitCountWeek", "");
					lastUpdateTime.put("visitAverageV40", "");
					jsonObject.put("dateType", "week");
					representName = "visitCountWeek";
					methodName = "visitWeek";
					averageVisitMethod = "visitAverageV40";
				} else if ("本月".equals(sift.time)) {
					lastUpdateTime.put("visitMonth", "");
					lastUpdateTime.put("visitCountMonth", "");
					lastUpdateTime.put("visitAverageV40", "");
					jsonObject.put("dateType", "month");
					representName = "visitCountMonth";
					methodName = "visitMonth";
					averageVisitMethod = "visitAverageV40";
				} else if ("上月".equals(sift.time)) {
					lastUpdateTime.put("visitBeforeMonth", "");
					lastUpdateTime.put("visitCountHistoryMonth", "");
					lastUpdateTime.put("visitAverageV40", "");
					jsonObject.put("dateType", "historyMonth");
					jsonObject.put("historyMonth", DateUtil.getLastMonth());
					representName = "visitCountHistoryMonth";
					methodName = "visitBeforeMonth";
					averageVisitMethod = "visitAverageV40";
				} else if ("历史数据".equals(sift.time)) {
					lastUpdateTime.put("visitHistoryMonth", "");
					lastUpdateTime.put("visitCountHistoryMonth", "");
					lastUpdateTime.put("visitAverageV40", "");
					jsonObject.put("dateType", "historyMonth");
					jsonObject.put("historyMonth", sift.history_month);
					representName = "visitCountHistoryMonth";
					methodName = "visitHistoryMonth";
					averageVisitMethod = "visitAverageV40";
				}
				// lastUpdateTime is nested as a JSON string, not as an object, and the whole
				// request goes out as the single downlinkReqStr parameter.
				jsonObject.put("lastUpdateTime", lastUpdateTime.toString());
				String url = AppConfig.getReportSyncUrl();
				RequestParams downlinkReqStr = new RequestParams();
				downlinkReqStr.put("downlinkReqStr", jsonObject.toString());
				// The three classes pair by position with the three method names, so each response
				// list is parsed into the class at the same index.
				QueryList response = NetClient.getQueryList(this, HttpClient.buildRequest(true, url, downlinkReqStr),
						"report_visit", new Class[] { VisitSummary.class, VisitCount.class, VisitAverage.class },
						new String[] { methodName, representName, averageVisitMethod });
				if (response != null) {
					// Each list is read by the same method name it was requested under; a period
					// that did not set a name reads a null key and gets no list.
					List<VisitSummary> dailySummaries = (List<VisitSummary>) response.getDataMap().get(methodName);
					List<VisitCount> itemSummaries = (List<VisitCount>) response.getDataMap().get(representName);
					List<VisitAverage> itemsHistory = (List<VisitAverage>) response.getDataMap().get(averageVisitMethod);
					result = new HashMap<String, Object>();
					HashMap<String, VisitStat> dailySupervisionJsonMaps = new HashMap<String, VisitStat>();

					// Without daily summaries, the pies, rankings and MAIN list are all left out,
					// but a non-null map is still returned.
					if (dailySummaries != null && dailySummaries.size() > 0) {
						float visitSum = 0;
						float tenMoreThanSum = 0;
						float sixToNineSum = 0;
						float threeToSixSum = 0;
						float zeroToThreeSum = 0;

						// Each summary is one entry, keyed by its code for buildVisitStats and
						// counted into exactly one bucket by its visit-to-day ratio. For example,
						// a ratio of 6 lands in 6~9次 and a ratio of 5.9 in 3~6次.
						for (Iterator<VisitSummary> iter = dailySummaries.iterator(); iter.hasNext();) {
							VisitSummary summary = iter.next();
							dailySupervisionJsonMaps.put(summary.getCode(), summary);
							// 计算10次以上人数
							float num = NumberUtil.toFloat(NumberUtil.getRatio(summary.getVisitCount(),
									summary.getDayCount()));
							if (num >= 10) {
								tenMoreThanSum = tenMoreThanSum + 1;
							} else if (num >= 6) {
								sixToNineSum = sixToNineSum + 1;
							} else if (num >= 3) {
								threeToSixSum = threeToSixSum + 1;
							} else {
								zeroToThreeSum = zeroToThreeSum + 1;
							}
						}

						PieData piePlannedRate = new PieData(); // 饼图数据，未排序
						ArrayList<PieSerie> piePlannedRateSerierList = new ArrayList<PieSerie>();
						// visitSum is just the number of summaries, since each summary adds one to
						// exactly one bucket.
						visitSum = tenMoreThanSum + sixToNineSum + threeToSixSum + zeroToThreeSum;
						PieSerie pieSerie1 = new PieSerie();
						pieSerie1.setName("10次及以上");
						pieSerie1.setNum(tenMoreThanSum);
						piePlannedRateSerierList.add(pieSerie1);

						PieSerie pieSerie2 = new PieSerie();
						pieSerie2.setName("6~9次");
						pieSerie2.setNum(sixToNineSum);
						piePlannedRateSerierList.add(pieSerie2);

						PieSerie pieSerie3 = new PieSerie();
						pieSerie3.setName("3~6次");
						pieSerie3.setNum(threeToSixSum);
						piePlannedRateSerierList.add(pieSerie3);

						PieSerie pieSerie4 = new PieSerie();
						pieSerie4.setName("0~3次");
						pieSerie4.setNum(zeroToThreeSum);
						piePlannedRateSerierList.add(pieSerie4);

						piePlannedRate.setAllVisit(String.valueOf(visitSum));
						piePlannedRate.setSeriesNoSort(piePlannedRateSerierList);

						// 拜访频率构成
						ArrayList visitRateCompositionList = buildPieSeriesList(piePlannedRate);
						if (visitRateCompositionList != null) {
							visitRateCompositionList.add(piePlannedRate);
							result.put("VISITRATECOMPOSITION", visitRateCompositionList);
						}

						// 组织机构填充
						ArrayList<ReportSettings> workStatiLists = visitDataHelper.buildVisitStats(dailySupervisionJsonMaps,
								SOSApplication.getInstance().getOrganizations());
						if (workStatiLists != null && workStatiLists.size() > 0) {
							List<ReportSettings> keshis = new ArrayList<ReportSettings>();
							// An owner with at least two rows ranks rows 1 onward and skips row 0;
							// anyone else ranks only row 0. keshis therefore always holds at least
							// one row, which keeps the average divisions in the ranking builders
							// away from zero.
							if (sift.isOwner && workStatiLists.size() >= 2) {
								keshis.addAll(workStatiLists.subList(1, workStatiLists.size()));
							} else {
								keshis.addAll(workStatiLists.subList(0, 1));
							}

							// 每日人均拜访数
							result.put("PERDAYRANKING", buildPerDayRankingData(keshis));
							// 拜访计划完成率
							result.put("PLANFINISHRATE", buildPlanFinishRateData(keshis));

							// 部门汇总数据
							Collections.sort(workStatiLists, visitDataHelper.new SummaryComparator());
							result.put("MAIN", workStatiLists);

							// 饼状图
							float planCall = 0;
							float experCall = 0;

							// The visit-type pie sums planned and temporary visits over the same
							// rows as the rankings, not over the full list.
							for (Iterator<ReportSettings> it = keshis.iterator(); it.hasNext();) {
								ReportSettings rs = it.next();
								planCall += NumberUtil.toFloat(rs.getPlanVisit());
								experCall = NumberUtil.toFloat(rs.getTempVisit()) + experCall;
							}

							// 拜访类型饼图
							PieData pieVisitType = new PieData(); // 饼图数据，未排序
							ArrayList<PieSerie> pieVisitTypeSerierList = new ArrayList<PieSerie>();
							PieSerie p1 = new PieSerie();
							p1.setName("计划拜访");
							p1.setNum(planCall);
							pieVisitTypeSerierList.add(p1);

							PieSerie p2 = new PieSerie();
							p2.setName("临时拜访");
							p2.setNum(experCall);
							pieVisitTypeSerierList.add(p2);

							pieVisitType.setAllVisit(String.valueOf(planCall + experCall));
							pieVisitType.setSeriesNoSort(pieVisitTypeSerierList);

							// VISITTYPE has the same [series, slices, PieData] layout as
							// VISITRATECOMPOSITION.
							ArrayList visitTypeList = buildPieSeriesList(pieVisitType);
							if (visitTypeList != null) {
								visitTypeList.add(pieVisitType);
								result.put("VISITTYPE", visitTypeList);
							}
						}
					}

					// This chart depends only on the average list, so it is built even when no
					// daily summaries came back.
					if (itemsHistory != null && itemsHistory.size() > 0) {

						List<FirstPageData.BarItem> chartBars = convertToBarItems(itemsHistory);

						BarChartData barData = new BarChartData(true);
						barData.setBarColor(SOSApplication.getInstance().getResources().getColor(R.color.report_visit));
						barData.setShowValues(true);

						ArrayList<String> barLabels = new ArrayList<String>();
						ArrayList<String> barValueTitles = new ArrayList<String>();

						ChartAnnotation annotation = new OneDecimalValueFormatter();
						if (annotation != null) {
							barData.setValueFormatter(annotation);
						}

						// 增加标注
						ArrayList<Boolean> lineList = new ArrayList<Boolean>();
						ArrayList<Float> valueList = new ArrayList<Float>();

						// Each bar adds one flag, so the flag list always has the same length as
						// the bars. A bar with topLine set, other than the first, turns on the
						// flag of the bar before it.
						for (int i = 0, count = chartBars.size(); i < count; i++) {
							FirstPageData.BarItem item = chartBars.get(i);

							barLabels.add(item.label);
							barValueTitles.add(barData.getValueFormatter().formatValue(item.value));
							valueList.add(Float.valueOf(item.value));

							if (item.topLine && i > 0) {
								lineList.set(i - 1, true);
								lineList.add(Boolean.valueOf(false));
							} else {
								lineList.add(Boolean.valueOf(false));
							}
						}

						barData.setLabels(barLabels);
						barData.setValueTitles(barValueTitles);
						barData.setLineFlags(lineList);

						if (valueList.size() > 0) {
							// 找出最大值，并按最大值换算为千分比
							ArrayList<Integer> dailyAvList = new ArrayList<Integer>();
							// Heights are per-mille of the largest value, truncated to int: values
							// 2.0, 4.0 and 3.0 give 500, 1000 and 750, an integer average of 750,
							// and the label text 3.0. If the maximum is 0, each division is NaN,
							// which casts to 0, so every height is 0 and no average bar is added.
							Float maxValue = Collections.max(valueList);
							for (Float value : valueList) {
								dailyAvList.add((int) (value.doubleValue() / maxValue * 1000));
							}

							// 计算平均值
							int sum = 0;
							for (Iterator<Integer> iter = dailyAvList.iterator(); iter.hasNext();) {
								int visitPerDay = iter.next();
								sum = sum + visitPerDay;
							}
							// Integer average of the scaled values. It sets the height of the
							// green average bar, while rawAverage below supplies its text. No
							// average bar is added when this is 0.
							int avTotal = sum / dailyAvList.size();

							// The bar height uses the truncated per-mille average, while the label
							// uses the raw average, so the text matches the one-decimal bar
							// titles.
							if (avTotal > 0) {
								// 平均值标注
								ArrayList<GrayBarItem> grayItem = new ArrayList<GrayBarItem>();
								// 计算平均值
								float rawSum = 0;
								for (Iterator<FirstPageData.BarItem> iter = chartBars.iterator(); iter.hasNext();) {
									FirstPageData.BarItem chartBar = iter.next();
									// Sums the values with their fractions, so the label shows the
									// true average formatted like the bar values.
									rawSum = chartBar.value + rawSum;
								}
								float rawAverage = rawSum / chartBars.size();

								grayItem.add(new GrayBarItem(avTotal, Color.parseColor("#78C750"), barData
										.getValueFormatter().formatValue(rawAverage)));
								if (grayItem.size() > 0) {
									barData.setGrayBars(grayItem);
								}
							}

							// The heights are set only when there was at least one bar; with an
							// empty average list the chart keeps only empty labels and flags.
							barData.setValues(dailyAvList);
						}
						result.put("PERDAYAVERAGEV", barData);
					}
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * 将拜访均值数据转换为柱状图数据项
	 */
	public List<FirstPageData.BarItem> convertToBarItems(List<VisitAverage> itemsHistory) throws ParseException {
		// Labels depend on sift.time: 本周 shows a weekday from DateUtil, and every other period
		// shows the last two characters of the date. A date shorter than two characters throws,
		// and the exception ends the whole load.
		List<FirstPageData.BarItem> charBars = new ArrayList<FirstPageData.BarItem>();
		for (VisitAverage avVisit : itemsHistory) {
			String label = avVisit.getDate();

			// 本周显示星期，否则取日期末两位
			if ("本周".equals(sift.time)) {
				label = DateUtil.formatWeekDay(label);
			} else {
				int length = label.length();
				label = label.substring(length - 2, length);
			}

			FirstPageData.BarItem item = new FirstPageData.BarItem();
			item.label = label;
			// The average string from NumberUtil.getAverage has to parse as a float; a value that
			// does not parse throws NumberFormatException.
			item.value = Float.parseFloat(NumberUtil.getAverage(avVisit.getVisitCount(), avVisit.getPersonCount()));
			charBars.add(item);
		}

		return charBars;
	}

	/**
	 * 对饼图数据进行包装，使其可供显示控件绘制
	 */
	private ArrayList buildPieSeriesList(PieData pieData) {
		// 拜访总数
		float visitNum = NumberUtil.toFloat(pieData.getAllVisit());
		// Works on the series list in place, setting each percent and color, and returns a
		// two-element list: the series, then the slices for nonzero percents.
		List series = pieData.getSeries();

		if (visitNum != 0) {
			for (int i = 0, size = series.size(); i < size; i++) {
				PieSerie pieSerie = (PieSerie) series.get(i);

				// Each percent is num / total × 100, rounded half up. For counts 1, 1 and 1 out of
				// 3, each is 33.33 and rounds to 33.
				pieSerie.setPercent(new BigDecimal(String.valueOf(pieSerie.getNum() * 1.0f / (visitNum * 1.0f) * 100))
						.setScale(0, BigDecimal.ROUND_HALF_UP).intValue());
			}

			int sum = 0;
			for (Iterator it = series.iterator(); it.hasNext();) {
				PieSerie ps = (PieSerie) it.next();
				sum += ps.getPercent();
			}

			// Only a shortfall is corrected, by adding it all to the first series: in the 1, 1, 1
			// case the sum is 99, so the first becomes 34. A sum above 100 stays as computed.
			if (sum < 100) {
				PieSerie ps = (PieSerie) series.get(0);
				ps.setPercent(ps.getPercent() + 100 - sum);
			}
		} else {
			// 总数为0时，全部置0
			for (int i = 0, size = series.size(); i < size; i++) {
				PieSerie pieSerie = (PieSerie) series.get(i);
				pieSerie.setPercent(0);
			}
		}

		// 按扇形个数分配颜色
		int[] colors = NumberUtil.getPieColors(series.size());
		for (int i = 0, count = series.size(); i < count; i++) {
			PieSerie pieSerie = (PieSerie) series.get(i);
			pieSerie.setColor(colors[i]);
		}

		ArrayList<PieSlice> items = new ArrayList<PieSlice>();
		int numOfPieces = series.size();
		// Zero-percent series are skipped, so the slice list can be shorter than the series list,
		// and is empty when the total is zero.
		for (int i = 0; i < numOfPieces; i++) {
			int percent = ((PieSerie) series.get(i)).getPercent();
			float value = percent * 1.0f;
			if (value > 0) {
				items.add(new PieSlice(value, ((PieSerie) series.get(i)).getColor()));
			}
		}

		// Raw list of mixed types; callers rely on the order series, then slices.
		ArrayList list = new ArrayList();
		list.add(series);
		list.add(items);
		return list;
	}

	/**
	 * Sorts in descending order of visits per day, with rows marked "---" (not computed) placed
	 * last.
	 */
	class PerDayRankingComparator implements Comparator<ReportSettings> {

		@Override
		public int compare(ReportSettings lhs, ReportSettings rhs) {
			// 辅助比较变量
			int result = 0;
			if (lhs.getVisitPerDay().equals("---") && rhs.getVisitPerDay().equals("---")) {
				// 若两者都未计算，则相等
				result = 0;
			} else if (lhs.getVisitPerDay().equals("---") && !rhs.getVisitPerDay().equals("---")) {
				// 若lhs未计算，则默认在尾部
				result = 1;
			} else if (rhs.getVisitPerDay().equals("---") && !lhs.getVisitPerDay().equals("---")) {
				// 若rhs未计算，则默认在尾部
				result = -1;
			} else {
				float leftRate = NumberUtil.toFloat(lhs.getVisitPerDay());
				Float t = Float.valueOf(NumberUtil.toFloat(rhs.getVisitPerDay()));
				// The right value is compared against the left, which reverses the natural order,
				// so 4.0 sorts before 2.5.
				result = t.compareTo(Float.valueOf(leftRate));
			}

			return result;
		}

	}

	/**
	 * Same ordering rule as the per-day comparator, applied to plan finish rate.
	 */
	class PlanFinishRateComparator implements Comparator<ReportSettings> {

		@Override
		public int compare(ReportSettings lhs, ReportSettings rhs) {
			// 辅助比较变量
			int result = 0;
			if (lhs.getPlanFinishRate().equals("---") && rhs.getPlanFinishRate().equals("---")) {
				// 若两者都未计算，则相等
				result = 0;
			} else if (lhs.getPlanFinishRate().equals("---") && !rhs.getPlanFinishRate().equals("---")) {
				// 若lhs未计算，则默认在尾部
				result = 1;
			} else if (rhs.getPlanFinishRate().equals("---") && !lhs.getPlanFinishRate().equals("---")) {
				// 若rhs未计算，则默认在尾部
				result = -1;
			} else {
				float leftRate = NumberUtil.toFloat(lhs.getPlanFinishRate());
				Float t = Float.valueOf(NumberUtil.toFloat(rhs.getPlanFinishRate()));
				result = t.compareTo(Float.valueOf(leftRate));
			}

			return result;
		}

	}

	/**
	 * 每日人均拜访 x 轴按 “部门名称(数量)”显示，y 轴显示各部门每日人均拜访，灰色条所示为平均值
	 */
	private BarChartData buildPerDayRankingData(List<ReportSettings> dailyWorkSummaries) {
		// 排序
		Collections.sort(dailyWorkSummaries, new PerDayRankingComparator());

		// 统计数据
		float totalExperN = 0;
		// The maximum sets the scale for every bar height, and the total over all rows gives the
		// gray average bar.
		float maxExperN = 0;
		for (Iterator<ReportSettings> iter = dailyWorkSummaries.iterator(); iter.hasNext();) {
			ReportSettings rs = iter.next();
			float visitPerDay = NumberUtil.toFloat(rs.getVisitPerDay());
			if (visitPerDay > maxExperN) {
				maxExperN = visitPerDay;
			}
			totalExperN = totalExperN + visitPerDay;
		}

		BarChartData barData = new BarChartData(false);

		ArrayList<String> barLabels = new ArrayList<String>();
		ArrayList<String> barValueTitles = new ArrayList<String>();
		ArrayList<Integer> dailyAvList = new ArrayList<Integer>();

		for (Iterator<ReportSettings> iter = dailyWorkSummaries.iterator(); iter.hasNext();) {
			ReportSettings rs = iter.next();

			// 标签按12个字符宽度截取，拼接“名称(数量)”形式
			int pieceWith = (12 - ("" + rs.getCount()).length()) / 2;

			// The width budget is (12 − number of count digits) / 2, so a count of 5 allows 5
			// characters and a count of 100 allows 4. A longer name of type "0" is cut and always
			// gets "(count)", even for 0; a name that fits gets it only when the count is
			// non-zero.
			String barLabel = null;
			if (rs.getName().length() > pieceWith) {
				if (rs.getType().equals("0")) {
					barLabel = rs.getName().substring(0, pieceWith) + "(" + rs.getCount() + ")";
				} else {
					barLabel = rs.getName().substring(0, pieceWith);
				}
			} else {
				if (rs.getType().equals("0") && rs.getCount() != 0) {
					barLabel = rs.getName() + "(" + rs.getCount() + ")";
				} else {
					barLabel = rs.getName();
				}
			}

			barLabels.add(barLabel);
			// Rows marked "---" show "0" and get zero height; other rows show the raw string and a
			// height scaled by NumberUtil against the maximum.
			if (rs.getVisitPerDay().equals("---")) {
				barValueTitles.add("0");

				dailyAvList.add(0);
			} else {
				barValueTitles.add(rs.getVisitPerDay());

				dailyAvList.add((int) NumberUtil.toScaledValue(NumberUtil.toFloat(rs.getVisitPerDay()), maxExperN));
			}
		}

		ArrayList<GrayBarItem> grayItem = new ArrayList<GrayBarItem>();
		// The gray bar is the scaled total divided by the row count, which is the average height;
		// the callers always pass at least one row.
		grayItem.add(new GrayBarItem(NumberUtil.toScaledValue(totalExperN, maxExperN) / dailyWorkSummaries.size(), Color
				.parseColor("#c1ccd9")));
		barData.setGrayBars(grayItem);

		barData.setLabels(barLabels);
		barData.setValueTitles(barValueTitles);
		barData.setValues(dailyAvList);

		return barData;
	}

	/**
	 * 拜访计划完成率 x 轴按 “部门名称(数量)”显示，y 轴显示各部门拜访计划完成率，灰色条所示为平均值
	 */
	private BarChartData buildPlanFinishRateData(List<ReportSettings> dailyWorkSummaries) {
		// 排序
		Collections.sort(dailyWorkSummaries, new PlanFinishRateComparator());

		// 统计数据
		float totalFinishN = 0;
		float maxFinishN = 0;
		// The same max and total pass as in the per-day ranking, but over plan finish rates.
		for (Iterator<ReportSettings> iter = dailyWorkSummaries.iterator(); iter.hasNext();) {
			ReportSettings rs = iter.next();
			float visitRatePer = NumberUtil.toFloat(rs.getPlanFinishRate());
			if (visitRatePer > maxFinishN) {
				maxFinishN = visitRatePer;
			}
			totalFinishN = totalFinishN + visitRatePer;
		}

		BarChartData barData = new BarChartData(false);

		ArrayList<String> barLabels = new ArrayList<String>();
		ArrayList<String> barValueTitles = new ArrayList<String>();
		ArrayList<Integer> dailyAvList = new ArrayList<Integer>();

		for (Iterator<ReportSettings> iter = dailyWorkSummaries.iterator(); iter.hasNext();) {
			ReportSettings rs = iter.next();

			// 标签按12个字符宽度截取，拼接“名称(数量)”形式
			int pieceWith = (12 - ("" + rs.getCount()).length()) / 2;

			String barLabel = null;
			// The label rules match the per-day ranking: the width budget depends on the digits of
			// the count, and "(count)" is added only for type "0".
			if (rs.getName().length() > pieceWith) {
				if (rs.getType().equals("0")) {
					barLabel = rs.getName().substring(0, pieceWith) + "(" + rs.getCount() + ")";
				} else {
					barLabel = rs.getName().substring(0, pieceWith);
				}
			} else {
				if (rs.getType().equals("0") && rs.getCount() != 0) {
					barLabel = rs.getName() + "(" + rs.getCount() + ")";
				} else {
					barLabel = rs.getName();
				}
			}

			barLabels.add(barLabel);
			if (rs.getPlanFinishRate().equals("---")) {
				// 以百分比为单位
				barValueTitles.add("0");

				dailyAvList.add(0);
			} else {
				// Rates are treated as fractions and shown as whole percents, truncated: a rate of
				// 0.856 shows as 85.
				barValueTitles.add(String.valueOf((int) (NumberUtil.toFloat(rs.getPlanFinishRate()) * 100)));

				dailyAvList.add((int) NumberUtil.toScaledValue(NumberUtil.toFloat(rs.getPlanFinishRate()), maxFinishN));
			}
		}

		ArrayList<GrayBarItem> grayItem = new ArrayList<GrayBarItem>();
		// The average gray bar uses the same scaled-total-divided-by-row-count rule, with its own
		// color from the per-day chart.
		grayItem.add(new GrayBarItem(NumberUtil.toScaledValue(totalFinishN, maxFinishN) / dailyWorkSummaries.size(), Color
				.parseColor("#c1ccd9")));
		barData.setGrayBars(grayItem);

		barData.setLabels(barLabels);
		barData.setValueTitles(barValueTitles);
		barData.setValues(dailyAvList);

		return barData;
	}

	/**
	 * Shows one decimal place, for example 4.36 as "4.4". String.format uses the default locale,
	 * so the decimal separator follows the device locale.
	 */
	private class OneDecimalValueFormatter implements ChartAnnotation {

		@Override
		public String formatValue(float input) {
			return String.format("%.1f", Float.valueOf(input));
		}

	}
}
