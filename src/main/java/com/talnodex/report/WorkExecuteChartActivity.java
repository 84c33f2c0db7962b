/*
 * Shows a per-employee workload report for today, this week or this month, as either a chart
 * fragment or a table fragment. A ReportSift holds the filters: time, department, type and the
 * isOwner/isDept flags. Clicks open pop menus, and onMenuResult writes the choice into the sift,
 * then reloads or only switches the fragment. DataLoadTask posts one request, keeps only employees
 * under the selected department code, and builds bar, pie and row data into a string-keyed map.
 * applyResult hands that map to both fragments, and the raw response is passed to the map screen
 * through a static field.
 */
package com.talnodex.report;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.entity.WorkCount;
import com.talnodex.entity.WorkItem;
import com.talnodex.entity.WorkStatData;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.view.workexecute.WorkExecuteMapActivity;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.location.LocationSummaryBuilder;
import com.talnodex.report.module.work.RankBarItem;
import com.talnodex.report.module.work.WorkExecuteBarFragment;
import com.talnodex.report.module.work.WorkExecuteFormFragment;
import com.talnodex.report.view.PieSlice;
import com.talnodex.sales.R;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.ShareUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 工作量分析报表
 */
@NickName("gzzxfxbb")
public class WorkExecuteChartActivity extends BaseReportActivity implements View.OnClickListener {

    private TextView topLeftButton;//返回按钮
    private RelativeLayout timeSiftLayout;//时间筛选框
    private RelativeLayout departmentSiftLayout;//部门筛选框
    private RelativeLayout typeSiftLayout;//类型筛选框

    private TextView timeSiftText;//时间筛选文字
    private TextView departmentSiftText;//部门筛选文字
    private TextView typeSiftText;//类型筛选文字

    private ImageView locationIcon;//地图图标
    private TextView locationText;//地图文字
    private ImageView shareIcon;//分享图标
    private TextView refreshText;//点击刷新

    private View bottomLayout;//底部条

    private String responseJson;

    private LocationSummaryBuilder locationHelper;

    @Override
    protected Handler createHandler() {
        return new ActivityHandler(this);
    }

    /**
     * Holds the activity through a WeakReference, so queued messages do not keep a destroyed
     * activity alive; messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<WorkExecuteChartActivity> activityRef;

        public ActivityHandler(WorkExecuteChartActivity activity) {
            activityRef = new WeakReference<WorkExecuteChartActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkExecuteChartActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    activity.switchFragment();
                    // Case 0 reposts itself, so once it starts it switches the fragment every 2000
                    // ms until the activity is gone or finishing.
                    this.sendEmptyMessageDelayed(0, 2000);
                    break;
                }
                case 1048592: {
                    activity.loadData();
                    break;
                }
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.report_work_analysis;
    }

    @Override
    protected void initSift() {
        // The sift comes from the intent extra "LocationSift". When that is absent, a session sift
        // mode of "1" defaults to "今日", and any other mode defaults to "昨日" with different boolean
        // flags.
        sift = (ReportSift) getIntent().getParcelableExtra("LocationSift");
        if (sift == null) {
            if ("1".equals(UserSession.getSiftMode()))
                sift = new ReportSift("统计图", "今日", "", "", true, false);
            else
                sift = new ReportSift("统计图", "昨日", "", "", false, false);
        }
    }

    @Override
    protected void initExtras() {
        // The builder gets the activity handler and this same sift instance, so later changes to
        // sift fields are visible to it.
        locationHelper = new LocationSummaryBuilder(handler, sift);
    }

    @Override
    protected void initViews() {
        topLeftButton = (TextView) findViewById(R.id.top_left_imgBtn);
        timeSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
        departmentSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
        typeSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_type);

        timeSiftText = (TextView) findViewById(R.id.tv_sift_time);
        departmentSiftText = (TextView) findViewById(R.id.tv_sift_dep);
        typeSiftText = (TextView) findViewById(R.id.tv_sift_type);

        locationIcon = (ImageView) findViewById(R.id.iv_location);
        locationText = (TextView) findViewById(R.id.tv_location);
        shareIcon = (ImageView) findViewById(R.id.iv_share);

        popMenuContainer = findViewById(R.id.sift_zhezhao);
        refreshText = (TextView) findViewById(R.id.tv_click_refresh);
        bottomLayout = findViewById(R.id.rl_report_bottom);
    }

    @Override
    protected void initListeners() {
        topLeftButton.setOnClickListener(this);
        timeSiftLayout.setOnClickListener(this);
        departmentSiftLayout.setOnClickListener(this);
        typeSiftLayout.setOnClickListener(this);
        locationText.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        popMenuContainer.setOnClickListener(this);
        refreshText.setOnClickListener(this);
    }

    @Override
    protected void bindChartData() {
        // Only owners see the department filter. applyResult calls this after every load, so
        // isDept is forced back to the owner flag even after a department choice set it to true.
        if (sift.isOwner) {
            departmentSiftLayout.setVisibility(View.VISIBLE);
            sift.isDept = true;
        } else {
            departmentSiftLayout.setVisibility(View.GONE);
            sift.isDept = false;
        }
    }

    @Override
    protected void refreshData() {
        timeSiftText.setText(sift.time);
        // 设置底部条可见性
        if ("今日".equals(sift.time)) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
        if (sift.isOwner) {
            departmentSiftText.setText(sift.department);
        }
        typeSiftText.setText(sift.type);
    }

    @Override
    protected BaseReportFragment createChartFragment() {
        return new WorkExecuteBarFragment();
    }

    @Override
    protected BaseReportFragment createTableFragment() {
        return new WorkExecuteFormFragment();
    }

    @Override
    public void onFirstResume() {
        super.onFirstResume();
        PreferenceUtil.markGuideShown(this, "guide_trace_from_report2");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_imgBtn: {
                UserTrackLogger.recordTitleClick("fh");
                finishPage();
                break;
            }
            case R.id.rl_sift_time: {
                UserTrackLogger.recordTitleClick("sj");
                ArrayList<MenuItem> itemList = new ArrayList<MenuItem>();
                itemList.add(new MenuItem(false, "今日", null));
                itemList.add(new MenuItem(false, "本周", null));
                itemList.add(new MenuItem(false, "本月", null));
                // The preselected index follows the menu order 0 today, 1 week, 2 month; any other
                // time, such as "昨日", preselects index 0.
                ArrayList<Integer> selectionList = new ArrayList<Integer>(1);
                if ("本周".equals(sift.time)) {
                    selectionList.add(1);
                } else if ("本月".equals(sift.time)) {
                    selectionList.add(2);
                } else {
                    selectionList.add(0);
                }
                showPopMenu(timeSiftText, itemList, 1, null, "时间", selectionList, 1);
                break;
            }
            case R.id.rl_sift_dep: {
                UserTrackLogger.recordTitleClick("bm");
                // The department menu is built once and cached on the sift; the background load
                // builds it the same way if it is still missing.
                if (sift.departmentMenuItem == null) {
                    sift.departmentMenuItem = MenuBuilder.buildDepartmentMenuItem(false, SOSApplication.getInstance().getOrganizations());
                }
                ArrayList<MenuItem> itemList = new ArrayList<MenuItem>();
                itemList.add(sift.departmentMenuItem);
                ArrayList<Integer> selectionList = sift.getDepartmentSelection(sift.code, sift.departmentMenuItem);
                showPopMenu(departmentSiftText, itemList, 11, null, "部门", selectionList, 2);
                break;
            }
            case R.id.rl_sift_type: {
                UserTrackLogger.recordTitleClick("tb");
                ArrayList<Integer> selectionList = new ArrayList<Integer>();
                // "统计图" maps to 1 and "统计表" to 2; any other type preselects 0.
                if ("统计图".equals(sift.type)) {
                    selectionList.add(1);
                } else if ("统计表".equals(sift.type)) {
                    selectionList.add(2);
                } else {
                    selectionList.add(0);
                }
                showPopMenu(typeSiftText, null, 12, null, "图表", selectionList, 3);
                break;
            }
            case R.id.tv_location: {
                UserTrackLogger.recordTitleClick("dw");
                Intent intent = new Intent(WorkExecuteChartActivity.this, WorkExecuteMapActivity.class);
                // The last response text goes to the map screen through a static field, not the
                // intent; it is null until a load has stored a response.
                WorkExecuteMapActivity.currentTrackKey = responseJson;
                startActivity(intent);
                break;
            }
            case R.id.iv_share: {
                UserTrackLogger.recordTitleClick("fx");
                ShareUtil.share(WorkExecuteChartActivity.this);
                break;
            }
            case R.id.sift_zhezhao: {
                hidePopMenu();
                break;
            }
            case R.id.tv_click_refresh: {
                loadData();
                break;
            }
        }
    }

    @Override
    public void onMenuResult(ArrayList selectionList, String name, int siftType) {
        if (siftType == 1) {//时间
            // For time, the first selection element is the chosen label string itself, for example
            // "本周".
            String time = (String) selectionList.get(0);
            sift.time = time;
        } else if (siftType == 2) {//部门
            // An empty department selection leaves the previous department and code unchanged, but
            // the data is still reloaded below.
            if (selectionList != null && selectionList.size() > 0) {
                sift.isDept = true;
                MenuItem selectedDepMenuItem = (MenuItem) selectionList.get(0);
                sift.department = selectedDepMenuItem.getName();
                sift.code = selectedDepMenuItem.getCode();
            }
        } else if (siftType == 3) {//图表
            String type = (String) selectionList.get(0);
            sift.type = type;
            hidePopMenu();
            if (currentFragment != null && currentFragment.isVisible()) {
                switchFragment();
            }
            refreshData();
            return;
        }
        hidePopMenu();
        loadData();
        refreshData();
    }

    @Override
    protected CancelableAsyncTask createLoadTask() {
        return new DataLoadTask();
    }

    private class DataLoadTask extends CancelableAsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // The work runs in the inner loadData, whose map (or null) reaches onPostExecute and
            // then applyResult.
            return loadData((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            applyResult((HashMap<String, Object>) object);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown only if one is not already visible, so back-to-back
            // loads do not stack dialogs.
            if (!isLoadingShowing()) {
                showLoading("正在刷新数据...");
            }
        }

        /**
         * Returns null when cancelled, when the response is empty, or on any exception, including
         * a missing JSON field. applyResult treats null by hiding the current fragment.
         */
        protected HashMap<String, Object> loadData(Void... params) {
            if (isCancelled()) {
                return null;
            }
            // The builder is recreated if it was never made or has lost its sift.
            if (locationHelper == null || locationHelper.getSift() == null) {
                locationHelper = new LocationSummaryBuilder(handler, sift);
            }
            if (sift.departmentMenuItem == null) {
                sift.departmentMenuItem = MenuBuilder.buildDepartmentMenuItem(false, SOSApplication.getInstance().getOrganizations());
            }
            try {
                JSONObject buildJson = new JSONObject();
                buildJson.put("deviceId", UserSession.getDeviceId());
                // The request type depends on the time filter. Week and month also send
                // firstDayEmpty "1", and any other time sends only the device id.
                if ("今日".equals(sift.time)) {
                    buildJson.put("type", "workExecuteTodayV433");
                } else if ("本周".equals(sift.time)) {
                    buildJson.put("type", "workExecuteWeekV433");
                    buildJson.put("firstDayEmpty", "1");
                } else if ("本月".equals(sift.time)) {
                    buildJson.put("type", "workExecuteMonthV433");
                    buildJson.put("firstDayEmpty", "1");
                }
                String url = AppConfig.getServerUrl();
                RequestParams requestParams = new RequestParams();
                requestParams.put("downlinkReqStr", buildJson.toString());
                String responseString = HttpClient.post(true, url, requestParams);
                // responseJson is written here on the background thread and read later by the map
                // click.
                responseJson = NetClient.getStringByTask(this, responseString);

                if (!TextUtils.isEmpty(responseJson)) {
                    // codeList holds the employee codes under the selected department code. If it
                    // is empty, no list is added, and the method returns an empty but non-null
                    // map.
                    ArrayList<?> organizationList = MenuBuilder.buildOrganizationList(sift.code, null, SOSApplication.getInstance().getOrganizations());
                    // 所选部门下的人员编码
                    ArrayList<String> codeList = new ArrayList<String>();
                    if (organizationList != null && organizationList.size() > 0) {
                        for (Object o : organizationList) {
                            Organization organization = (Organization) o;
                            codeList.add(organization.getCode());
                        }
                    }
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    JSONObject responseObject = new JSONObject(responseJson);
                    // Only the first element of the "data" array is read. getString throws when a
                    // field is absent, which sends the whole load to the catch block.
                    JSONObject dataObject = responseObject.getJSONArray("data").getJSONObject(0);
                    /**
                     * 根据时间级别匹配文件字段
                     * 今日：vacationEmployees、idleEmployees、workExecuteData
                     * 本周、本月：workExecuteData
                     */
                    List<Organization> allOrganizations = SOSApplication.getInstance().getOrganizations();
                    if ("今日".equals(sift.time)) {
                        // Vacation entries are kept only for employees in the selected department,
                        // stored under "VACATIONLIST".
                        String vacationString = dataObject.getString("vacationEmployees");
                        if (!TextUtils.isEmpty(vacationString)) {
                            List<WorkItem> workExecuteList = ResultFormatter.parseList(vacationString, WorkItem.class);
                            if (codeList != null && codeList.size() > 0 && workExecuteList != null) {
                                List<WorkItem> list = new ArrayList<WorkItem>();
                                for (WorkItem workItem : workExecuteList) {
                                    if (codeList.contains(workItem.getEmployeeCode())) {
                                        list.add(workItem);
                                    }
                                }
                                map.put("VACATIONLIST", list);
                            }
                        }
                        String idleString = dataObject.getString("idleEmployees");
                        if (!TextUtils.isEmpty(idleString)) {
                            List<WorkItem> workExecuteList = ResultFormatter.parseList(idleString, WorkItem.class);
                            if (codeList != null && codeList.size() > 0 && workExecuteList != null) {
                                List<WorkItem> list = new ArrayList<WorkItem>();
                                for (WorkItem workItem : workExecuteList) {
                                    if (codeList.contains(workItem.getEmployeeCode())) {
                                        list.add(workItem);
                                    }
                                }
                                // Idle entries take their head URL and display name from the
                                // friend map when the employee code is found there; otherwise the
                                // parsed values stay.
                                for (WorkItem workItem : list) {
                                    String employeeCode = workItem.getEmployeeCode();
                                    IMFriend imFriend = SOSApplication.getInstance().getFriendMap().get(employeeCode);
                                    if (imFriend != null) {
                                        workItem.setHeadUrl(imFriend.getHeadUrl());
                                        workItem.setName(imFriend.getName());
                                    }
                                }
                                map.put("IDLELIST", list);
                            }
                        }

                    }
                    String executeString = dataObject.getString("workExecuteData");
                    if (!TextUtils.isEmpty(executeString)) {
                        List<WorkItem> workExecuteList = ResultFormatter.parseList(executeString, WorkItem.class);
                        if (codeList != null && codeList.size() > 0 && workExecuteList != null) {
                            List<WorkItem> list = new ArrayList<WorkItem>();
                            for (WorkItem workItem : workExecuteList) {
                                if (codeList.contains(workItem.getEmployeeCode())) {
                                    list.add(workItem);
                                }
                            }
                            List<RankBarItem> barItems;
                            // "今日" ranks employees by the sum of their numeric counts. Week and
                            // month rank by the parsed count text.
                            if ("今日".equals(sift.time)) {
                                barItems = buildBarData(list, allOrganizations);
                            } else {
                                barItems = buildAmountBarData(list, allOrganizations);
                            }
                            ArrayList<ArrayList> pieData = buildPieData(list);
                            HashMap<String, WorkItem> empCodeWorkItemMap = new HashMap<String, WorkItem>();
                            // Each WorkCount is also stored on its item by name. getCounts must be
                            // non-null here and in buildPieData and computeTotal, or the loop
                            // throws.
                            for (WorkItem workItem : list) {
                                List<WorkCount> counts = workItem.getCounts();
                                for (WorkCount count : counts) {
                                    workItem.setCount(count.getName(), count.getCount());
                                }
                                empCodeWorkItemMap.put(workItem.getEmployeeCode(), workItem);
                            }
                            // The fragments read this map by key: WORKLIST holds the filtered
                            // items, WORKONLIST the sorted bars, WORKONPIE the pie pair, and
                            // MAINDATAS the rows.
                            List<WorkStatData> mainDatas = locationHelper.buildRows(list, allOrganizations);
                            map.put("WORKLIST", list);
                            map.put("WORKONLIST", barItems);
                            map.put("WORKONPIE", pieData);
                            map.put("MAINDATAS", mainDatas);
                        }
                    }
                    return map;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void applyResult(HashMap<String, Object> result) {
            // Both fragments get the same map before switchFragment runs. bindChartData and
            // dismissLoading run whether or not the load succeeded.
            super.onPostExecute(result);
            if (result != null) {
                if (chartFragment != null && !chartFragment.isDetached()) {
                    chartFragment.loadData(result, sift);
                }
                if (tableFragment != null && !tableFragment.isDetached()) {
                    tableFragment.loadData(result, sift);
                }
                // 为Fragment设数据后，切换Fragment
                switchFragment();
            } else {
                hideCurrentFragment();
            }
            bindChartData();
            dismissLoading();
        }
    }

    /**
     * 构造饼图数据并返回
     */
    private ArrayList<ArrayList> buildPieData(List<WorkItem> list) {
        // 把所有员工中名称相同的指标累加起来
        List<WorkCount> workCounts = new ArrayList<WorkCount>();
        // Totals are summed by indicator name across all employees, so two employees with "visit"
        // counts 2 and 3 give one entry, "visit" with 5.
        HashMap<String, Integer> totalsByName = new HashMap<String, Integer>();
        for (WorkItem workItem : list) {
            List<WorkCount> counts = workItem.getCounts();
            for (WorkCount workCount : counts) {
                if (totalsByName.containsKey(workCount.getName())) {
                    totalsByName.put(workCount.getName(), totalsByName.get(workCount.getName()) + workCount.getCount());
                } else {
                    totalsByName.put(workCount.getName(), workCount.getCount());
                }
            }
        }
        Set<Map.Entry<String, Integer>> entrysets = totalsByName.entrySet();
        for (Map.Entry<String, Integer> entry : entrysets) {
            workCounts.add(new WorkCount(entry.getKey(), entry.getValue()));
        }
        if (workCounts.size() > 0) {
            // 按照指标的数量排序
            Collections.sort(workCounts, new CountComparator());
            ArrayList<PieSerie> pieSerieList = new ArrayList<PieSerie>();
            int countTotal = 0;
            for (int i = 0; i < workCounts.size(); i++) {
                WorkCount workCount = workCounts.get(i);
                PieSerie pieSerie = new PieSerie();
                pieSerie.setName(workCount.getName());
                countTotal += workCount.getCount();
                pieSerie.setNum(workCount.getCount());
                pieSerieList.add(pieSerie);
            }
            // 当分母为0时，直接返回null
            if (countTotal == 0) {
                return null;
            }
            int len = pieSerieList.size();
            int availPercent = 100;
            for (int i = 0; i < len; i++) {
                PieSerie entry = pieSerieList.get(i);
                // Each share is rounded half-up to a whole percent. While some percent is left, a
                // share under 1 is raised to 1. For 200, 100 and 1 (total 301): 66.45 gives 66 (34
                // left), 33.22 gives 33 (1 left), and 0.33 is raised to 1, totalling 100.
                int percent = new BigDecimal(String.valueOf(entry.getNum() * 1.0f / (countTotal * 1.0f) * 100.0f)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                if (availPercent > 0 && percent < 1) {
                    percent = 1;
                }
                availPercent -= percent;
                entry.setPercent(percent);
            }
            int totalPercent = 0;
            for (PieSerie pieSerie : pieSerieList) {
                totalPercent += pieSerie.getPercent();
            }
            // A sum under 100 is topped up on the largest item. For counts 1, 1 and 1 the shares
            // are 33 each, totalling 99, so the first becomes 34.
            if (totalPercent < 100) {
                PieSerie pieSerie = pieSerieList.get(0);
                pieSerie.setPercent(pieSerie.getPercent() + (100 - totalPercent));
            }
            // One color is generated per series, in sorted order, so colors[i] always exists for
            // index i.
            int[] colors = NumberUtil.generateColors(pieSerieList.size());
            len = pieSerieList.size();
            for (int i = 0; i < len; i++) {
                pieSerieList.get(i).setColor(colors[i]);
            }
            // 只为百分比大于0的项生成扇区
            ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
            len = pieSerieList.size();
            for (int i = 0; i < len; i++) {
                int percent = pieSerieList.get(i).getPercent();
                // Series that ended at 0 percent are kept in the legend list but get no slice. For
                // 300 and 1, the second rounds to 0 after the first took all 100, so it gets no
                // slice.
                if (percent > 0) {
                    slices.add(new PieSlice(percent * 1.0f, pieSerieList.get(i).getColor()));
                }
            }

            // 依次存放饼图序列和扇区
            ArrayList<ArrayList> array = new ArrayList<ArrayList>();
            array.add(pieSerieList);
            array.add(slices);

            return array;
        }
        return null;
    }

    /**
     * 构造柱状图数据
     */
    private List<RankBarItem> buildBarData(List<WorkItem> list, List<Organization> allOrganizations) {
        List<RankBarItem> barItems = new ArrayList<RankBarItem>();
        if (list != null && list.size() > 0) {
            // mom is the largest employee total and son the sum of all totals.
            int mom = 0;
            int son = 0;
            // 计算每个员工所有种类的指标之和
            for (WorkItem workItem : list) {
                computeTotal(workItem);
                son += workItem.getTotal();
                mom = mom < workItem.getTotal() ? workItem.getTotal() : mom;
            }

            // 平均值占最大值的比例
            float average = ((son / list.size()) * 1.0f) / (mom * 1.0f);

            for (WorkItem workItem : list) {
                RankBarItem barItem = new RankBarItem();
                // findOrganization must return a match for every employee code, since its name is
                // read directly.
                Organization findOrganization = MenuBuilder.findOrganization(workItem.getEmployeeCode(), allOrganizations);
                String name = findOrganization.getName();
                // Names of four or more characters keep three and add "..", so "Alexander" becomes
                // "Ale..".
                if (name.length() >= 4) {
                    name = name.substring(0, 3) + "..";
                }
                barItem.setLabel(name);
                barItem.setValue(workItem.getTotal() + "");
                barItem.setPercent(workItem.getTotal() * 1.0f / (mom * 1.0f));
                barItem.setHighlighted(true);
                barItem.setAverage(average);
                barItems.add(barItem);
            }
            // Bars are sorted with the largest percent first.
            Collections.sort(barItems, new PercentComparator());
        }
        return barItems;
    }

    /**
     * 构造柱状图数据(按数量文本统计)
     */
    private List<RankBarItem> buildAmountBarData(List<WorkItem> list, List<Organization> allOrganizations) {
        List<RankBarItem> barItems = new ArrayList<RankBarItem>();
        if (list != null && list.size() > 0) {
            int max = 0;
            int total = 0;
            for (WorkItem workItem : list) {
                // Count text is parsed through NumberUtil, and the bar shows the original text
                // while its length uses the parsed number.
                int parseNumber = NumberUtil.parseNumber(workItem.getCountText());
                max = max < parseNumber ? parseNumber : max;
                total += parseNumber;
            }
            // Same integer-truncated mean over maximum as buildBarData: values 7 and 2 give 9/2 =
            // 4, so the average is 4/7.
            float average = ((total / list.size()) * 1.0f) / (max * 1.0f);
            for (WorkItem workItem : list) {
                RankBarItem barItem = new RankBarItem();
                Organization findOrganization = MenuBuilder.findOrganization(workItem.getEmployeeCode(), allOrganizations);
                String name = findOrganization.getName();
                if (name.length() >= 4) {
                    name = name.substring(0, 3) + "..";
                }
                barItem.setLabel(name);
                barItem.setValue(workItem.getCountText());
                barItem.setPercent(NumberUtil.parseNumber(workItem.getCountText()) * 1.0f / (max * 1.0f));
                barItem.setHighlighted(true);
                barItem.setAverage(average);
                barItems.add(barItem);
            }
            Collections.sort(barItems, new PercentComparator());
        }
        return barItems;
    }

    /**
     * 计算员工所有种类的指标之和
     */
    private void computeTotal(WorkItem list) {
        // Stores the sum of all of the item's counts as its total, which buildBarData reads right
        // after.
        int mom = 0;
        for (WorkCount workCount : list.getCounts()) {
            mom = workCount.getCount() + mom;
        }
        list.setTotal(mom);
    }

    private class PercentComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            return compareByPercent((RankBarItem) object1, (RankBarItem) object2);
        }

        public int compareByPercent(RankBarItem rankBarItem1, RankBarItem rankBarItem2) {
            // Compares the second item to the first, giving descending order by percent.
            return Float.valueOf(rankBarItem2.getPercent()).compareTo(rankBarItem1.getPercent());
        }
    }

    private class CountComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {
            return compareByCount((WorkCount) object1, (WorkCount) object2);
        }

        public int compareByCount(WorkCount workCount1, WorkCount workCount2) {
            // Compares the second count to the first, giving descending order by count.
            return Integer.valueOf(workCount2.getCount()).compareTo(workCount1.getCount());
        }
    }

    @Override
    public ReportSift getSift() {
        return sift;
    }
}
