/*
 * Shows a visit ranking with a pie breakdown for a chosen period and, for owners, a department, in
 * either a bar-chart fragment or a table fragment. The inherited sift object holds all filter
 * state. initSift fills it, the click handlers open pop menus seeded from it, and onSiftSelected
 * writes the choice back and reloads. LoadVisitRankTask turns sift into a JSON request, converts
 * the two returned lists into keyed entries of one map, and showResult hands that map to both
 * fragments. The handler reloads on one message code and, on message 0, calls switchFragment and
 * reposts itself every two seconds.
 */
package com.talnodex.report;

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
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.entity.QueryList;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.report.model.ReportCell;
import com.talnodex.report.model.VisitPieItem;
import com.talnodex.report.model.VisitRankItem;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.visit.VisitRankBarFragment;
import com.talnodex.report.module.visit.VisitRankFormFragment;
import com.talnodex.report.module.work.RankBarItem;
import com.talnodex.report.view.PieSlice;
import com.talnodex.sales.R;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.ShareUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@NickName("xscfphb")
public class VisitRankChartActivity extends BaseReportActivity implements View.OnClickListener{
	private TextView backButton; 
	private RelativeLayout timeSiftLayout;
	private RelativeLayout deptSiftLayout;
	private RelativeLayout typeSiftLayout;
	
	private TextView timeSiftText;
	private TextView deptSiftText;
	private TextView typeSiftText;
	private ImageView shareButton;
	/**
	 * Tapping this reruns loadData with the current filters unchanged.
	 */
	private TextView refreshText;


	@Override
	protected void initSift(){
		// A sift passed under "LocationSift" wins; otherwise the default is the chart view for the
		// current month, and the owner flag "1" changes only the first boolean argument.
		sift = (ReportSift) getIntent().getParcelableExtra("LocationSift");
		if (sift == null) {
			if ("1".equals(UserSession.getOwnerFlag())){
				sift = new ReportSift("统计图",
						"本月","","",true,false);
			}else {
				sift = new ReportSift("统计图",
						"本月","","",false,false);
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so queued messages do not keep the activity alive;
	 * a message that arrives after the activity is gone or finishing is dropped.
	 */
	private static class ActivityHandler extends Handler{
		private WeakReference<VisitRankChartActivity> activityRef;
		public ActivityHandler(VisitRankChartActivity activity){
			activityRef = new WeakReference<VisitRankChartActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg){
			VisitRankChartActivity context = activityRef.get();
			if (context != null && !context.isFinishing()) {
				switch (msg.what) {
					case 0:
						context.switchFragment();
						// Reposting from inside the handler keeps the switch repeating every 2000
						// ms; the chain stops once the activity is collected or finishing, because
						// the guard above then skips the repost.
						sendEmptyMessageDelayed(0, 2000L);
						break;
					// This what-code triggers a full reload.
					case 1048592:
						context.loadData();
						break;
				}
			}
		}
	}

	@Override
	protected Handler createHandler(){
		return new ActivityHandler(this);
	}
	@Override
	protected int getLayoutResId(){
		return R.layout.report_visit_rank;
	}

	@Override
	protected void initExtras(){
		// Prepares only the department filter here.
		initDepartmentSift();
	}

	@Override
	protected void initViews() {
		backButton = (TextView) findViewById(R.id.top_left_imgBtn);
		timeSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
		deptSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
		typeSiftLayout = (RelativeLayout)findViewById(R.id.rl_sift_type);

		timeSiftText = (TextView) findViewById(R.id.tv_sift_time);
		deptSiftText = (TextView) findViewById(R.id.tv_sift_dep);
		refreshText = (TextView) findViewById(R.id.tv_click_refresh);//点击刷新
		typeSiftText = (TextView) findViewById(R.id.tv_sift_type);//切换图表

		shareButton = (ImageView) findViewById(R.id.iv_share);

		// popMenuContainer is the inherited overlay behind the pop menus; onClick closes the open
		// menu when it is tapped.
		popMenuContainer = findViewById(R.id.sift_zhezhao);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		timeSiftLayout.setOnClickListener(this);
		deptSiftLayout.setOnClickListener(this);
		typeSiftLayout.setOnClickListener(this); //chart type switch
		shareButton.setOnClickListener(this);
		popMenuContainer.setOnClickListener(this);
		refreshText.setOnClickListener(this);//refresh click
	}


	@Override
	protected void bindChartData() {
		// Only owners see the department filter, and isDept follows that choice, so fetchVisitRank
		// sends deptCode only when isDept is set here or later by a department pick in
		// onSiftSelected.
		if(sift.isOwner){
			deptSiftLayout.setVisibility(View.VISIBLE);
			sift.isDept = true;
		}else {
			deptSiftLayout.setVisibility(View.GONE);
			sift.isDept = false;
		}
	}

	@Override
	protected void refreshData() {
		// 时间筛选
		if ("历史数据".equals(sift.time)) {
			timeSiftText.setText(DensityUtil.formatMonth(sift.history_month));
		} else {
			timeSiftText.setText(sift.time);
		}

		// The department label is updated only for owners, because the layout is hidden for
		// everyone else.
		if (sift.isOwner){
			deptSiftText.setText(sift.department);
		}
		typeSiftText.setText(sift.type);//切换图表
	}

	@Override
	protected BaseReportFragment createChartFragment() {
		return VisitRankBarFragment.newInstance(0);
	}
	@Override
	protected BaseReportFragment createTableFragment() {
		return VisitRankFormFragment.newInstance(0);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the GrowingIO SDK before any handling.
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_imgBtn:
			UserTrackLogger.recordTitleClick("fh");
			finishPage();
			break;
		case R.id.tv_click_refresh:
			loadData();
			break;
		case R.id.sift_zhezhao:
			hidePopMenu();
			break;
		case R.id.iv_share:
			UserTrackLogger.recordTitleClick("fx");
			ShareUtil.share(this);
			break;
		case R.id.rl_sift_time:
			UserTrackLogger.recordTitleClick("sj");
			ArrayList<MenuItem> timeItems = new ArrayList<MenuItem>();
			timeItems.add(new MenuItem(false, "昨日", null));
			timeItems.add(new MenuItem(false, "本周", null));
			timeItems.add(new MenuItem(false, "本月", null));
			timeItems.add(new MenuItem(false, "上月", null));
			timeItems.add(new MenuItem(false, "历史数据", sift.time, null));

			// The index mirrors the order of timeItems, and any unmatched value, "昨日" included,
			// selects 0; for example, sift.time "上月" selects 3.
			ArrayList<Integer> timeSelected = new ArrayList<Integer>(1);
			if ("本周".equals(sift.time)) {
				timeSelected.add(1);
			} else if ("本月".equals(sift.time)) {
				timeSelected.add(2);
			} else if ("上月".equals(sift.time)) {
				timeSelected.add(3);
			} else if ("历史数据".equals(sift.time)) {
				timeSelected.add(4);
			} else {
				timeSelected.add(0);
			}
			// The last argument, 1, comes back as dimen_type in onSiftSelected.
			showPopMenu(timeSiftText, timeItems, 1, null, "时间", timeSelected, 1);
			break;
		case R.id.rl_sift_dep:
			UserTrackLogger.recordTitleClick("bm");
			// The department tree is built once and cached on sift; fetchVisitRank builds it the
			// same way if the menu has not been opened yet.
			if(sift.departmentMenuItem == null){
				sift.departmentMenuItem = MenuBuilder.buildDepartmentItem(false, SOSApplication.getInstance().getOrganizations());
			}
			ArrayList<MenuItem> items = new ArrayList<MenuItem>();
			items.add(sift.departmentMenuItem);
			// Preselects the entry that matches the current department code.
			ArrayList<Integer> selectedIndex = sift.getSelectedIndexes(sift.code, sift.departmentMenuItem);
			showPopMenu(deptSiftText, items, 11, null, "部门", selectedIndex, 2);
			break;
			//图表切换
		case R.id.rl_sift_type:
			UserTrackLogger.recordTitleClick("tb");
			ArrayList<Integer> typeSelectd = new ArrayList<Integer>();

			// The type menu passes no items of its own; the index is 1 for chart, 2 for table and
			// 0 otherwise.
			if ("统计图".equals(sift.type)) {
				typeSelectd.add(1);
			} else if ("统计表".equals(sift.type)) {
				typeSelectd.add(2);
			} else {
				typeSelectd.add(0);
			}
			showPopMenu(typeSiftText, null, 12, null, "图表", typeSelectd, 3);
			break;
		}
	}

	@Override
	public void onSiftSelected(ArrayList selectedMenus, String selectetId, int dimen_type) {
		// dimen_type is the last argument given to showPopMenu: 1 for time, 2 for department and 3
		// for view type.
		if (dimen_type == 1) {
			String timeSelected = (String) selectedMenus.get(0);
			// Picking history opens dialog 0 and returns without reloading, so sift.time is left
			// unchanged here.
			if ("历史数据".equals(timeSelected)) {
				showDialog(0);
				return;
			} else {
				sift.time = timeSelected;
			}
		} else if (dimen_type == 2) {
			// A null or empty selection leaves the department as it was, but the data is still
			// reloaded below.
			if (selectedMenus != null && selectedMenus.size() > 0) {
				sift.isDept = true;
				MenuItem item = (MenuItem) selectedMenus.get(0);
				sift.department = item.getName();
				sift.code = item.getCode();
			}
		} else if (dimen_type == 3) {
			// Changing the view type does not refetch anything; it swaps the fragment only if one
			// is visible, then updates the labels.
			sift.type = (String) selectedMenus.get(0);//设置图表数据
			hidePopMenu();
			if (currentFragment!=null && currentFragment.isVisible()) {
				switchFragment();
            }
			refreshData();//赋值布局显示
			return;//单独处理
		}
		hidePopMenu();
		loadData();
		refreshData();
	}

	@Override
	protected CancelableAsyncTask createLoadTask() {
		return new LoadVisitRankTask();
	}

	private class LoadVisitRankTask extends CancelableAsyncTask{
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchVisitRank((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result is passed through, and showResult treats it as a failure.
			showResult((HashMap<String, Object>) result);
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Skips the indicator if one is already showing, so two are never stacked.
			if (!isLoadingShowing()) {
				showLoading("正在刷新数据...");
			}
		}


		protected HashMap<String, Object> fetchVisitRank(Void... params){
			// A task cancelled before it runs returns null, which hides the current fragment in
			// showResult.
			if (isCancelled()) return null;
			if(sift.departmentMenuItem == null){
				sift.departmentMenuItem = MenuBuilder.buildDepartmentItem(false,  SOSApplication.getInstance().getOrganizations());
			}
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("type", "initial");
				jsonObject.put("deviceId", UserSession.getDeviceId());
				jsonObject.put("entCode", UserSession.getEntCode());//企业号码
				// Maps the displayed label to the request's dateType; an unmatched sift.time sends
				// no dateType at all.
				if ("昨日".equals(sift.time)) {
					jsonObject.put("dateType", "yesterday");
				} else if ("本周".equals(sift.time)) {
					jsonObject.put("dateType", "week");
				} else if ("本月".equals(sift.time)) {
					jsonObject.put("dateType", "month");
				} else if ("上月".equals(sift.time)) {
					jsonObject.put("dateType", "lastMonth");
				} else if ("历史数据".equals(sift.time)) {
					jsonObject.put("dateType", "historyMonth");
					jsonObject.put("historyMonth", sift.history_month);
				}

				if (sift.isDept) {
					jsonObject.put("deptCode", sift.code);
				}
				// lastUpdateTime is sent as a JSON string nested inside the outer JSON, with both
				// keys empty.
				JSONObject lastUpdateTimes = new JSONObject();
				lastUpdateTimes.put("visitRank", "");
				lastUpdateTimes.put("visitCountPie", "");
				jsonObject.put("lastUpdateTime", lastUpdateTimes.toString());
				String appkey = AppConfig.getAppKey();
				RequestParams requestParams = new RequestParams();
				requestParams.put("downlinkReqStr", jsonObject.toString());
				// The classes and keys pair by position: "visitRank" is parsed as VisitRankItem
				// and "visitCountPie" as VisitPieItem.
				QueryList rankResult = NetClient.getQueryList(this, HttpClient.createRequest(true, appkey, requestParams), "report_visit",
						new Class[] { VisitRankItem.class, VisitPieItem.class }, new String[] {"visitRank","visitCountPie"});

				if (rankResult != null) {
					List<VisitRankItem> rankDataList = (List<VisitRankItem>) rankResult.getDataMap()
							.get("visitRank");
					List<VisitPieItem> pieDataList = (List<VisitPieItem>) rankResult.getDataMap()
							.get("visitCountPie");

					// The map can hold PIEDATA, RANKDATA and LISTDATA; each key is missing when
					// its list is empty, yet the map is still returned, even when it is empty.
					HashMap<String, Object> data = new HashMap<String, Object>();
					// 饼形图
					if (pieDataList != null && pieDataList.size() > 0) {
						// One color per pie item; the same index colors both the legend series and
						// its slice.
						int[] pieColors = com.talnodex.util.NumberUtil.buildColors(pieDataList.size());
						ArrayList<PieSerie> pieSeries = new ArrayList<PieSerie>();
						ArrayList<PieSlice> pieSlices = new ArrayList<PieSlice>();

						int pNum = pieDataList.size();
						for (int i = 0; i < pNum; i++) {
							VisitPieItem pieItem = pieDataList.get(i);
							PieSerie pieSerie = new PieSerie();
							pieSerie.setName(pieItem.getName());
							pieSerie.setNum(com.talnodex.util.NumberUtil.parseNumber(pieItem.getCount()));
							pieSerie.setPercent(com.talnodex.util.NumberUtil.parseNumber(pieItem.getPercent()));
							pieSerie.setColor(pieColors[i]);
							pieSeries.add(pieSerie);

							// Only positive percentages get a slice, so a zero-share entry still
							// appears in the series but draws nothing.
							int start = pieSerie.getPercent();
							if (start > 0) {
								PieSlice slice = new PieSlice(start * 1.0f, pieColors[i]);
								pieSlices.add(slice);
							}
						}

						// PIEDATA is a two-element list, with the series at index 0 and the slices
						// at index 1.
						ArrayList<ArrayList> pieData = new ArrayList<ArrayList>();
						pieData.add(pieSeries);
						pieData.add(pieSlices);
						data.put("PIEDATA", pieData);
					}

					// 排名图
					if (rankDataList != null && rankDataList.size() > 0) {
						List<RankBarItem> listData = new ArrayList<RankBarItem>();
						List<ReportCell> cellList = new ArrayList<ReportCell>();
						ReportCell rankCell = new ReportCell();

						int rankTotal = 0;     // 合计拜访次数
						int visitVisitCount = 0;
						// Every bar's ratio is divided by the first item's value; for example, a
						// first value of 40 and a row value of 10 give 0.25.
						int maxVisit = NumberUtil.parseNumber(rankDataList.get(0).getValue());
						int nSize = rankDataList.size();
						for (int i = 0; i < nSize; i++) {
							VisitRankItem rankItem = rankDataList.get(i);
							ReportCell cell = new ReportCell();
							String item = rankItem.getName();
							String value = rankItem.getValue();
							RankBarItem data1 = new RankBarItem();

							// This runs before the "合计" check, so every row counts toward the
							// total's title: a type "0" row adds its countNum and any other row
							// adds 1.
							if ("0".equals(rankItem.getType())) {
								visitVisitCount += NumberUtil.parseNumber(rankItem.getCountNum());
							} else {
								visitVisitCount += 1;
							}

							cell.setTitle(item);
							cell.setValue(value);
							cellList.add(cell);

							// The "合计" row still goes into the table cells but is left out of the
							// bars and of rankTotal.
							if (!"合计".equals(rankItem.getName())) {
								StringBuilder label = new StringBuilder();
								// Ranks below 10 get a leading space so labels align: i=0 gives "
								// 1 name" and i=9 gives "10 name". The rank comes from the list
								// position, so a skipped "合计" row still uses up a number.
								label.append(i < 9 ? " " : "");
								label.append(i + 1);
								label.append(" ");
								label.append(item);
								data1.setLabel(label.toString());
								data1.setValue(value);
								int value1 = com.talnodex.util.NumberUtil.parseNumber(value);
								data1.setRatio((float) value1 / maxVisit);
								data1.setHighlight(false);
								data1.setBarValue(com.talnodex.util.NumberUtil.parseNumber(rankItem.getBarWidth()));

								listData.add(data1);
								//Calculation sums
								rankTotal += value1;
							}
						}

						// For example, a visitVisitCount of 5 and a rankTotal of 120 give the
						// title "合计(5)" with the value "120".
						rankCell.setTitle("合计" + "(" + visitVisitCount + ")");
						rankCell.setValue(String.valueOf(rankTotal));
						// Inserted at index 0, so the table lists the total before every row.
						cellList.add(0, rankCell); // 将合计项放在单元格列表最前面

						data.put("RANKDATA", listData);
						data.put("LISTDATA", cellList);
					}
					return data;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void showResult(HashMap<String, Object> result) {
			// onPostExecute is overridden to call this method, so the base post-execute step is
			// invoked here instead.
			super.onPostExecute(result);
			if (result != null) {
				// Both fragments receive the same map and sift, so each reads only the keys it
				// needs.
				if(chartFragment != null && !chartFragment.isDetached()){
					chartFragment.loadData(result, sift);
				}
				if(tableFragment != null && !tableFragment.isDetached()){
					tableFragment.loadData(result, sift);
				}
				switchFragment();
			} else {
				hideCurrentFragment();
			}
			// The loading indicator is dismissed in both branches.
			dismissLoading();
		}
	}
}
