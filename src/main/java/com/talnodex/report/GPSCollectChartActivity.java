/*
 * Shows a GPS check-in summary report as a chart or a table, filtered by time period, department
 * and view type. The filter state lives in `sift`: `initSift` reads it from the intent or builds a
 * default, and `onFilterSelected` updates it from the pop-up menus. The load task builds a
 * downlink request for the chosen period and fetches status, rate and trend lists. It filters them
 * to the selected organization's sub-organizations and packs the results into a map keyed `TITLE`,
 * `GRAYRANKING`, `PERLOCATIONRATE` and `GRAYTREND`, which both fragments receive. The blue, red
 * and grey status counts are stored in `statusCounts` so the location button can pass them on.
 */
package com.talnodex.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.SummaryTable;
import com.talnodex.entity.GrayTrendEntity;
import com.talnodex.entity.LocationPoint;
import com.talnodex.entity.LocationRateEntity;
import com.talnodex.entity.LocationStatusEntity;
import com.talnodex.entity.QueryList;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.view.LocationActivityEx;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.firstpage.FirstPageTrend;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.location.LocationSumBarFragment;
import com.talnodex.report.module.location.LocationSumController;
import com.talnodex.report.module.location.LocationSumFormFragment;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartAnnotation;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.ShareUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Filter rows, refresh bar and status counts are fields because the load task, the click handler
 * and `refreshData` all read or update them.
 */
@NickName("ssdwfxbb")
public class GPSCollectChartActivity extends BaseReportActivity implements View.OnClickListener
{
	private static final String logTag = GPSCollectChartActivity.class.getSimpleName();

	/**
	 * 导航图标
	 */
	private TextView backButton;

	/**
	 * Tapping each of these rows opens the matching pop-up filter menu in `onClick`.
	 */
	private RelativeLayout timeLayout, deptLayout, typeLayout;

	private TextView timeText, deptText, typeText;

	/**
	 * 刷新按钮
	 */
	private TextView refreshText;

	private ImageView locationIcon;
	private TextView locationText;

	// 分享图片
	private ImageView shareIcon;

	/**
	 * 搜索条件栏和刷新栏
	 */
	private View bottomBar;
	/**
	 * block status counts
	 */
	private int[] statusCounts = new int[3];

	/**
	 * 定位汇总数据的处理
	 */
	private LocationSumController locationSumHelper;

	/**
	 * Holds the activity through a weak reference, so queued or delayed messages do not keep a
	 * closed activity in memory.
	 */
	private static class RefreshHandler extends Handler
	{
		private WeakReference<GPSCollectChartActivity> activityRef;

		public RefreshHandler(GPSCollectChartActivity ac)
		{
			activityRef = new WeakReference<GPSCollectChartActivity>(ac);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GPSCollectChartActivity ac = activityRef.get();
			// Messages that arrive after the activity is gone or finishing are dropped, which also
			// ends the repeating switch cycle below.
			if (ac != null && !ac.isFinishing()) switch (msg.what)
			{

				// Once a 0 message arrives, this case re-posts itself every 2000 ms, calling
				// `switchFragment` on each pass.
				case 0:
					ac.switchFragment();
					sendEmptyMessageDelayed(0, 2000);
					break;
				// This message code triggers a full reload through `loadData`.
				case 1048592:
					ac.loadData();
					break;

				default:
					break;
			}
		}

	};

	@Override
	protected Handler createHandler()
	{
		return new RefreshHandler(this);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.report_location_sum;
	}


	@Override
	protected void initSift()
	{
		// A sift passed in the intent keeps the caller's filters; only when none is passed is a
		// default built for today's chart view, with the owner flag taken from the session.
		this.sift = getIntent().getParcelableExtra("LocationSift");
		if (sift == null)
		{
			// 负责人
			if ("1".equals(UserSession.getOwnerFlag()))
				sift = new ReportSift("统计图", "今日", "", "", true, false);
			else
				// 普通员工
				sift = new ReportSift("统计图", "今日", "", "", false, false);
		}
	}

	@Override
	protected void initExtras()
	{
		// Built after `initSift`, because the controller is given the sift (and the handler) at
		// construction.
		locationSumHelper = new LocationSumController(handler, sift);
	}

	@Override
	protected void initViews()
	{
		this.backButton = (TextView) findViewById(R.id.top_left_imgBtn);
		timeLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
		deptLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
		typeLayout = (RelativeLayout) findViewById(R.id.rl_sift_type);

		timeText = (TextView) findViewById(R.id.tv_sift_time);
		deptText = (TextView) findViewById(R.id.tv_sift_dep);
		refreshText = (TextView) findViewById(R.id.tv_click_refresh);

		typeText = (TextView) findViewById(R.id.tv_sift_type);

		locationIcon = (ImageView) findViewById(R.id.iv_location);
		locationText = (TextView) findViewById(R.id.tv_location);

		shareIcon = (ImageView) findViewById(R.id.iv_share);

		popMenuContainer = findViewById(R.id.sift_zhezhao);

		bottomBar = findViewById(R.id.rl_report_bottom);
	}

	@Override
	protected void initListeners()
	{
		backButton.setOnClickListener(this);

		timeLayout.setOnClickListener(this);
		deptLayout.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		locationText.setOnClickListener(this);
		refreshText.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		popMenuContainer.setOnClickListener(this);

	}

	@Override
	protected void bindChartData()
	{
		// `isDept` follows the owner flag, so only owners get the department filter and
		// per-department trend matching.
		if (sift.isOwner)
		{
			deptLayout.setVisibility(View.VISIBLE);
			sift.isDept = true;
		}
		else
		{
			deptLayout.setVisibility(View.GONE);
			sift.isDept = false;
		}
	}

	@Override
	protected void refreshData()
	{
		timeText.setText(sift.time);
		// 如果是时间是“今日”，则显示用于刷新的下边栏
		if ("今日".equals(sift.time))
			bottomBar.setVisibility(View.VISIBLE);
		else
			bottomBar.setVisibility(View.GONE);

		// Non-owners have the department row hidden, so their department text is left unchanged.
		if (sift.isOwner) deptText.setText(sift.department);
		typeText.setText(sift.type);

	}

	@Override
	protected BaseReportFragment createChartFragment()
	{
		return new LocationSumBarFragment();
	}

	@Override
	protected BaseReportFragment createTableFragment()
	{
		return new LocationSumFormFragment();
	}

	/**
	 * GPS签到
	 */
	private class LoadChartDataTask extends CancelableAsyncTask
	{

		/**
		 * Runs off the UI thread; the result map (or null) is handed to `showChartData` in
		 * `onPostExecute`.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			return buildChartData((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showChartData((HashMap<String, Object>) result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Shows the spinner only if one is not already visible, so repeated refreshes do not
			// stack dialogs.
			if (!isLoadingShowing()) showLoading("正在刷新数据...");
		}

		/**
		 * 构建图表可用的数据
		 */
		protected HashMap<String, Object> buildChartData(Void... params)
		{
			if (this.isCancelled()) return null;

			// Re-creates the controller if it, or its sift, has been lost before this task runs.
			if (locationSumHelper == null || locationSumHelper.getSift() == null)
				locationSumHelper = new LocationSumController(handler, sift);

			if (sift.departmentMenuItem == null)
				sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance().getOrganizations());

			// 构建获取数据的url
			try
			{
				// 构建下行请求的参数
				JSONObject valueObj = new JSONObject();
				// Each period asks for two data names: today requests status and rate, while week,
				// this month and last month request rate and trend. Each requested name is also
				// keyed in `lastUpdateTime` with an empty value. A time value outside the four
				// leaves all three names empty.
				valueObj.put("type", "initial");
				valueObj.put("deviceId", UserSession.getDeviceId());
				String titleServerName = "";
				String trendServerName = "";
				String rateServerName = "";
				JSONObject lastUpdateTimeJsonObj = new JSONObject();
				if ("今日".equals(sift.time))
				{
					titleServerName = "v40ReportLocation";
					rateServerName = "locationToday";
					lastUpdateTimeJsonObj.put("v40ReportLocation", "");
					lastUpdateTimeJsonObj.put("locationToday", "");
				}
				else if ("本周".equals(sift.time))
				{
					rateServerName = "locationWeek";
					trendServerName = "grayTrendWeek";
					lastUpdateTimeJsonObj.put("locationWeek", "");
					lastUpdateTimeJsonObj.put("grayTrendWeek", "");
				}
				else if ("本月".equals(sift.time))
				{
					rateServerName = "locationMonth";
					trendServerName = "grayTrendMonth";
					lastUpdateTimeJsonObj.put("locationMonth", "");
					lastUpdateTimeJsonObj.put("grayTrendMonth", "");
				}
				else if ("上月".equals(sift.time))
				{
					rateServerName = "locationLastMonth";
					trendServerName = "grayTrendLastMonth";
					lastUpdateTimeJsonObj.put("locationLastMonth", "");
					lastUpdateTimeJsonObj.put("grayTrendLastMonth", "");
				}

				valueObj.put("lastUpdateTime", lastUpdateTimeJsonObj.toString());

				String urlStr = AppConfig.getDownlinkUrl();
				RequestParams requestParams = new RequestParams();
				requestParams.put("downlinkReqStr", valueObj.toString());
				urlStr = HttpClient.buildGetUrl(true, urlStr, requestParams);
				Logger.debug(logTag, "url>>>" + urlStr);

				// The three entity classes pair by position with the three names. An empty name is
				// never read back, because each lookup below is guarded by `TextUtils.isEmpty`.
				QueryList responseBean = NetClient.getQueryList(this, urlStr, "no_cache",
						new Class[] { LocationStatusEntity.class, LocationRateEntity.class, GrayTrendEntity.class },
						new String[] { titleServerName, rateServerName, trendServerName });

				if (responseBean != null)
				{
					// 顶部红蓝灰统计数据
					List<LocationStatusEntity> titleList = null;
					if (!TextUtils.isEmpty(titleServerName))
						titleList = (List<LocationStatusEntity>) responseBean.getDataMap().get(titleServerName);

					// 签到率
					List<LocationRateEntity> rateList = null;
					if (!TextUtils.isEmpty(rateServerName))
						rateList = (List<LocationRateEntity>) responseBean.getDataMap().get(rateServerName);
					// 趋势
					List<GrayTrendEntity> trendList = null;
					if (!TextUtils.isEmpty(trendServerName))
						trendList = (List<GrayTrendEntity>) responseBean.getDataMap().get(trendServerName);

					// Codes of the sub-organizations under the selected code become the filter for
					// the status and rate lists. If the list is empty, no filtering is applied.
					ArrayList<Organization> orgs = MenuBuilder.getSubOrganizations(sift.code, null, SOSApplication.getInstance()
							.getOrganizations());
					ArrayList<String> orgCodeList = new ArrayList<String>();
					if (orgs != null && orgs.size() > 0)
					{
						for (Organization org : orgs)
						{
							orgCodeList.add(org.getCode());
						}
					}
					HashMap<String, Object> dataMap = new HashMap<String, Object>();

					// 顶部红蓝灰统计数据，有可能为空
					if (titleList != null && titleList.size() > 0)
					{

						List<LocationStatusEntity> newTitleList;
						if (orgCodeList == null || orgCodeList.size()<1)
						{
							newTitleList = titleList;
						}
						else
						{
							newTitleList = new ArrayList<LocationStatusEntity>();
							for (LocationStatusEntity item : titleList)
							{
								if (orgCodeList.contains(item.getOrgCode())) newTitleList.add(item);
							}
						}

						// Status "0" counts as blue, "1" as red and "2" as grey; any other status
						// is not counted.
						int blue = 0;
						int red = 0;
						int grey = 0;
						for (LocationStatusEntity item : newTitleList)
						{
							if ("0".equals(item.getStatus())) blue++;
							else if ("1".equals(item.getStatus())) red++;
							else if ("2".equals(item.getStatus())) grey++;
						}

						// 机构内的签到记录多于状态记录时，差值记入灰色
						if (rateList != null && rateList.size() > 0)
						{
							// Counts rate entries whose org code is in the filter list. If that is
							// larger than the filtered status list, the surplus is added to grey.
							// For example, 5 matching rate entries against 3 status entries add 2
							// to grey. With an empty filter list the count stays 0 and nothing is
							// added.
							int org613Count = 0;
							int org469Count = rateList.size();
							for (int i = 0; i < org469Count; i++)
							{
								if (orgCodeList.contains(rateList.get(i).getOrgCode()))
								{
									org613Count++;
								}
							}
							if (org613Count > newTitleList.size()) grey += org613Count - newTitleList.size();
						}

						// Stored for the location button as well as put in the map, so counts from
						// the last successful load survive until the next one.
						statusCounts[0] = blue;
						statusCounts[1] = red;
						statusCounts[2] = grey;

						dataMap.put("TITLE", new int[] { blue, red, grey });
					}

					// 签到率,灰度排行
					if (rateList != null && rateList.size() > 0)
					{
						List<LocationRateEntity> newRateList;
						if (orgCodeList.size() < 1)
						{
							newRateList = rateList;
						}
						else
						{
							newRateList = new ArrayList<LocationRateEntity>();
							for (LocationRateEntity item : rateList)
							{
								if (orgCodeList.contains(item.getOrgCode())) newRateList.add(item);
							}
						}

						// Keyed by org code, so if two entries share a code, the later one
						// replaces the earlier.
						HashMap<String, LocationPoint> summaryMap = new HashMap<String, LocationPoint>();
						for (LocationRateEntity item : newRateList)
						{
							summaryMap.put(item.getOrgCode(), item);
						}

						ArrayList<SummaryTable> rateItems = locationSumHelper.buildSummary(summaryMap);

						if (rateItems != null && rateItems.size() > 0)
						{
							// 对于下属，只显示一级
							boolean boughtSift = sift.isOwner;
							List<SummaryTable> tmp;
							// An owner with at least two summary rows gets one bar per row after
							// the first. Everyone else gets only the first row. For example, an
							// owner with 4 rows gets bars for rows 1 to 3.
							if (boughtSift && rateItems.size() >= 2)
								tmp = rateItems.subList(1, rateItems.size());
							else tmp = rateItems.subList(0, 1);

							BarChartData chartdata1 = new BarChartData(false);
							ArrayList<String> xValue1 = new ArrayList<String>();
							ArrayList<String> value4display = new ArrayList<String>();
							ArrayList<Integer> chartValueUtil = new ArrayList<Integer>();
							for (SummaryTable item : tmp)
							{
								// 根据人数位数，得到名字可允许的长度
								int nameLength = (12 - ("" + item.getEmployeeCount()).length()) / 2;
								String name = item.getName();
								if (name.length() > nameLength)
									name = name.substring(0, nameLength) + "...";
								if (item.getType().equals("0")) name += "(" + item.getEmployeeCount() + ")";
								xValue1.add(name);
								// A "---" gray point is shown as blank text, and `parseIntSafe`
								// turns it into a bar value of 0.
								String grayPoint = "---".equals(item.getGrayPoint()) ? "" : item.getGrayPoint();
								value4display.add(grayPoint);
								chartValueUtil.add(parseIntSafe(item.getGrayPoint()));
							}

							// 单独一个灰度条
							SummaryTable entry = rateItems.get(0);
							int alpha1 = parseIntSafe(entry.getGrayPoint());
							ArrayList<GrayBarItem> items = new ArrayList<GrayBarItem>();

							items.add(new GrayBarItem(alpha1, Color.parseColor("#c1ccd9")));

							chartdata1.setGrayBars(items);
							chartdata1.setXLabels(xValue1);
							chartdata1.setDisplayValues(value4display);
							chartdata1.setChartValues(chartValueUtil);
							dataMap.put("GRAYRANKING", chartdata1);
							dataMap.put("PERLOCATIONRATE", rateItems);
						}

					}

					// 灰度趋势
					if (trendList != null && trendList.size() > 0)
					{
						List<GrayTrendEntity.TrendPoint> newTrend = null;

						// In department mode the trend whose org code matches the selected code is
						// used. If none matches, no trend chart is added. Otherwise the first
						// trend entry is used.
						if (sift.isDept)
						{
							for (GrayTrendEntity tmp : trendList)
							{
								if (sift.code.equals(tmp.getOrgCode()))
								{
									newTrend = tmp.getPoints();
									break;
								}
							}
						}
						else newTrend = trendList.get(0).getPoints();

						if (newTrend != null && newTrend.size() > 0)
						{
							// A date string shorter than two characters would throw here. The
							// catch below then makes the task return null, so the current fragment
							// is hidden.
							List<FirstPageTrend.BarItem> chartData = convertLocationItems(newTrend);

							BarChartData chartdata = new BarChartData(true);
							chartdata.setBarColor(SOSApplication.getInstance().getResources().getColor(R.color.report_visit));
							chartdata.setShowLabels(true);
							ArrayList<String> xValue = new ArrayList<String>();
							ArrayList<String> value4display = new ArrayList<String>();
							ChartAnnotation formatter = new OneDecimalFormatter();
							if (formatter != null) chartdata.setAnnotation(formatter);

							ArrayList<Boolean> showWeekLabelFlagList = new ArrayList<Boolean>();

							ArrayList<Float> floatList = new ArrayList<Float>();
							for (int i = 0, n = chartData.size(); i < n; i++)
							{
								FirstPageTrend.BarItem item = chartData.get(i);

								xValue.add(item.label);
								value4display.add(chartdata.getAnnotation().formatValue(item.value));
								floatList.add(item.value);

								// When item i starts a week (and is not the first), the flag is
								// set on item i-1 and item i gets false. For example, a week start
								// at index 3 marks index 2.
								if (item.weekStart && i > 0)
								{
									// 将上一项标记为true
									showWeekLabelFlagList.set(i - 1, true);
									// 将当前数值为false
									showWeekLabelFlagList.add(false);
								}
								else showWeekLabelFlagList.add(false);
							}
							// 横轴标签
							chartdata.setXLabels(xValue);
							// 显示数值的标记
							chartdata.setDisplayValues(value4display);
							chartdata.setWeekLabelFlags(showWeekLabelFlagList);
							if (floatList.size() > 0)
							{

								ArrayList<Integer> chartValueUtil = new ArrayList<Integer>();
								Float max = Collections.max(floatList);
								for (Float current : floatList)
								{
									// Scales each value to a 0–1000 range against the maximum.
									// Values 2.5 and 4.0 give 625 and 1000. If the maximum is 0,
									// the 0/0 result is NaN, which the int cast turns into 0.
									int factor = (int) ((double) current.floatValue() / max.floatValue() * 1000.0);
									chartValueUtil.add(factor);
								}
								int sumValue = 0;
								for (Integer tmp : chartValueUtil)
								{
									sumValue += tmp;
								}
								// Integer mean of the scaled values sets the height of the average
								// line. The line is drawn only when that mean is above 0. For 625
								// and 1000 it is 812.
								int average = sumValue / chartValueUtil.size();
								if (average > 0)
								{
									// 平均线
									ArrayList<GrayBarItem> items = new ArrayList<GrayBarItem>();
									int TrendSumValue = 0;
									for (FirstPageTrend.BarItem tmp : chartData)
									{
										// The compound `+=` truncates the float sum to int after
										// each addition. For 2.5 and 4.0 the sum becomes 2, then
										// 6, so the label is 6 / 2 = "3".
										TrendSumValue += tmp.value;
									}
									int sumTrendSumValueValue = TrendSumValue / chartData.size();
									String showGray = String.valueOf(sumTrendSumValueValue);

									items.add(new GrayBarItem(average, Color.parseColor("#78C750"), showGray));
									if (items.size() > 0) chartdata.setGrayBars(items);
								}

								chartdata.setChartValues(chartValueUtil);
							}
							dataMap.put("GRAYTREND", chartdata);
						}
					}

					// Returned even if no section was filled. Null comes only from cancellation, a
					// null response or an exception.
					return dataMap;
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * 显示图表数据
		 */
		protected void showChartData(HashMap<String, Object> data)
		{
			// Runs the base class's post-execute step before the fragments are given the new data.
			super.onPostExecute(data);

			if (data != null)
			{
				// 刷新图和表
				if (chartFragment != null && !chartFragment.isDetached())
					chartFragment.loadData(data, sift);

				if (tableFragment != null && !tableFragment.isDetached())
					tableFragment.loadData(data, sift);

				switchFragment();
			}
			else
				hideCurrentFragment();

			dismissLoading();
		}

	}

	/**
	 * Any text `Integer.parseInt` rejects, including null or "---", becomes 0 rather than
	 * throwing.
	 */
	private int parseIntSafe(String numStr)
	{
		try
		{
			return Integer.parseInt(numStr);
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	@Override
	@Instrumented
	public void onClick(View v)
	{
		VdsAgent.onClick(this, v);
		Intent it;
		switch (v.getId())
		{
		// 返回
			case R.id.top_left_imgBtn:
				UserTrackLogger.recordTitleClick("fh");
				finishPage();
				break;

			// 时间
			case R.id.rl_sift_time:
			{
				UserTrackLogger.recordTitleClick("sj");

				// 今日、本周、本月、上月
				ArrayList<MenuItem> popMenuItems = new ArrayList<MenuItem>();
				popMenuItems.add(new MenuItem(false, "今日", null));
				popMenuItems.add(new MenuItem(false, "本周", null));
				popMenuItems.add(new MenuItem(false, "本月", null));
				popMenuItems.add(new MenuItem(false, "上月", null));

				// Preselects the current period's menu position: 1 for this week, 2 for this
				// month, 3 for last month, and 0 otherwise.
				ArrayList<Integer> divisionParentPositionSet = new ArrayList<Integer>(1);
				if ("本周".equals(sift.time)) divisionParentPositionSet.add(1);
				else if ("本月".equals(sift.time)) divisionParentPositionSet.add(2);

				else if ("上月".equals(sift.time)) divisionParentPositionSet.add(3);
				else divisionParentPositionSet.add(0);

				showPopMenu(timeText, popMenuItems, 1, null, "时间", divisionParentPositionSet, 1);

				break;
			}

				// 部门
			case R.id.rl_sift_dep:
			{
				UserTrackLogger.recordTitleClick("bm");

				// Builds the department tree lazily and caches it on the sift, so later opens
				// reuse it. `getSelectedPositions` marks the current code.
				if (sift.departmentMenuItem == null)
					sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance()
							.getOrganizations());
				ArrayList<MenuItem> departMenu = new ArrayList<MenuItem>(1);
				departMenu.add(sift.departmentMenuItem);
				ArrayList<Integer> parentPostionSet = sift.getSelectedPositions(sift.code, sift.departmentMenuItem);
				showPopMenu(deptText, departMenu, 11, null, "部门", parentPostionSet, 2);
				break;
			}

				// 统计表、统计图
			case R.id.rl_sift_type:
			{
				UserTrackLogger.recordTitleClick("tb");

				ArrayList<Integer> divisionParentPositionSet = new ArrayList<Integer>();

				// Position 1 marks chart, 2 marks table, and 0 covers any other type value.
				if ("统计图".equals(sift.type))
					divisionParentPositionSet.add(1);
				else if ("统计表".equals(sift.type))
					divisionParentPositionSet.add(2);
				else divisionParentPositionSet.add(0);

				showPopMenu(typeText, null, 12, null, "图表", divisionParentPositionSet, 3);

				break;
			}

			// 刷新
			case R.id.tv_click_refresh:
				// A manual refresh from the bottom bar, which `refreshData` shows only for today.
				loadData();
				break;

			// 定位
			case R.id.tv_location:
				UserTrackLogger.recordTitleClick("dw");
				// Passes the three stored status counts from the last load to the location screen.
				it = new Intent(this, LocationActivityEx.class);
				it.putExtra("red", statusCounts[0]);
				it.putExtra("blue", statusCounts[1]);
				it.putExtra("grey", statusCounts[2]);
				startActivity(it);
				break;

			// 分享
			case R.id.iv_share:
				UserTrackLogger.recordTitleClick("fx");
				ShareUtil.share(this);
				break;

			case R.id.sift_zhezhao:
				hidePopMenu();
				break;
		}
	}

	/**
	 * Menu id 1 sets the time period, 2 sets the department and 3 sets the view type. Only the
	 * view type change skips the reload, because it only switches between the already loaded chart
	 * and table.
	 */
	@Override
	public void onFilterSelected(ArrayList onItemClickItems, String plateName, int id)
	{
		if (id == 1)
		{
			String e = (String) onItemClickItems.get(0);
			sift.time = e;
		}

		else if (id == 2)
		{
			// An empty department selection leaves the sift unchanged but still falls through to
			// hide the menu and reload.
			if (onItemClickItems != null && onItemClickItems.size() > 0)
			{
				sift.isDept = true;
				MenuItem e = (MenuItem) onItemClickItems.get(0);
				sift.department = e.getName();
				sift.code = e.getCode();
			}
		}

		else if (id == 3)
		{
			String lineType = (String) onItemClickItems.get(0);
			sift.type = lineType;
			hidePopMenu();
			if (currentFragment != null && currentFragment.isVisible()) switchFragment();
			refreshData();
			return;
		}

		hidePopMenu();
		loadData();
		refreshData();
	}

	@Override
	protected CancelableAsyncTask createLoadTask()
	{
		return new LoadChartDataTask();
	}

	/**
	 * The week view labels each point with the weekday from `DateUtil`. Other periods use the last
	 * two characters of the date string. Values are converted with `NumberUtil.toFloat`.
	 */
	public List<FirstPageTrend.BarItem> convertLocationItems(List<GrayTrendEntity.TrendPoint> locations) throws ParseException
	{
		List<FirstPageTrend.BarItem> result = new ArrayList<FirstPageTrend.BarItem>();
		for (GrayTrendEntity.TrendPoint second : locations)
		{
			String dateRealStr = second.getDate();
			String dateObj = "";
			if ("本周".equals(sift.time))
			{

				dateObj = DateUtil.getWeekDay(dateRealStr);
			}
			else
			{
				dateObj = dateRealStr.substring(dateRealStr.length() - 2, dateRealStr.length());
			}
			FirstPageTrend.BarItem item = new FirstPageTrend.BarItem();
			item.label = dateObj;
			item.value = NumberUtil.toFloat(second.getValue());
			result.add(item);
		}
		return result;
	}

	@Override
	public ReportSift getSift()
	{
		return sift;
	}

	/**
	 * Formats trend values with one decimal place. `String.format` uses the default locale, so the
	 * decimal separator follows the device locale.
	 */
	private class OneDecimalFormatter implements ChartAnnotation
	{

		@Override
		public String formatValue(float value)
		{
			return String.format("%.1f", value);
		}

	}

}
