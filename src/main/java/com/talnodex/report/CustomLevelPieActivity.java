/*
 * Shows customer counts broken down by customer level as a bar-chart trend, a pie chart and a
 * per-department table, driven by filters held in the shared `sift` object (time range,
 * department, level, and chart-or-table view). Tapping a filter bar opens a pop menu; the choice
 * comes back through `onPopMenuSelected`, which updates `sift` and, except for the view switch and
 * the history option, reloads through `LoadDataTask`. The task posts one request for two services,
 * reduces the replies into a map of trend, pie, level and department entries, and `showResult`
 * hands that map to both fragments. `loadCustomerLevels` must fill `sift.customerlevelsMap` before
 * a load runs, since the task turns level codes into display names through it.
 */
package com.talnodex.report;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.customer.dao.DictInfo;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.customer.dict.CustomerDictLoader;
import com.talnodex.customer.view.CustomerActivity;
import com.talnodex.entity.CustomerLevelDetail;
import com.talnodex.entity.CustomerLevelRecord;
import com.talnodex.entity.CustomerStat;
import com.talnodex.entity.QueryList;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.net.RequestArgs;
import com.talnodex.net.RequestBuilder;
import com.talnodex.report.firstpage.TrendData;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.customer.CustomerLevelBarFragment;
import com.talnodex.report.module.customer.CustomerLevelFormFragment;
import com.talnodex.report.module.customer.CustomerTreeBuilder;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartAnnotation;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.report.view.PieSlice;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.PinyinUtil;
import com.talnodex.util.ShareUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.util.cache.NetClient;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Report screen for customer levels; the base activity supplies `sift`, the fragment slots, the
 * pop menu and the loading dialog used throughout.
 */
@NickName("khzlfxbb")
public class CustomLevelPieActivity extends BaseReportActivity implements
        View.OnClickListener {

    private ImageView shareIcon, locationIcon;
    private TextView locationText, deptText, timeText, levelText, refreshText,
            typeText;
    private RelativeLayout timeLayout, deptLayout, levelLayout, typeLayout;
    private TextView topLeftText;
    private View reportBottom;
    /**
     * Raw level code from the launching intent's "level" extra; it is turned into a level name
     * only when `loadCustomerLevels` first fills the level list.
     */
    private String levelCode;// 传递过来的等级code
    /**
     * Turns the per-department stats map into the flat list that the table shows; it is rebuilt in
     * the background task if it or its sift has gone missing.
     */
    private CustomerTreeBuilder treeBuilder;// 用来生成部门树结构

    @Override
    protected int getLayoutResId() {
        return R.layout.report_customer_level_all;
    }

    @Override
    protected void initSift() {
        super.initSift();
        // Read after the base class prepares `sift`, so the code is on hand when the level list is
        // built.
        levelCode = getIntent().getStringExtra("level");
    }

    @Override
    protected void initExtras() {
        // Built with the same `sift` instance the rest of the screen mutates, so later filter
        // changes are seen by the builder.
        treeBuilder = new CustomerTreeBuilder(null, sift);
    }

    @Override
    protected void initViews() {
        topLeftText = (TextView) findViewById(R.id.top_left_imgBtn);
        timeLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
        deptLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
        levelLayout = (RelativeLayout) findViewById(R.id.rl_sift_level);
        typeLayout = (RelativeLayout) findViewById(R.id.rl_sift_type);
        timeText = (TextView) findViewById(R.id.tv_sift_time);
        deptText = (TextView) findViewById(R.id.tv_sift_dep);
        refreshText = (TextView) findViewById(R.id.tv_click_refresh);
        levelText = (TextView) findViewById(R.id.tv_sift_level);
        typeText = (TextView) findViewById(R.id.tv_sift_type);
        locationIcon = (ImageView) findViewById(R.id.iv_location);
        locationText = (TextView) findViewById(R.id.tv_location);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        popMenuContainer = findViewById(R.id.sift_zhezhao);
        reportBottom = findViewById(R.id.rl_report_bottom);
    }

    @Override
    protected void initListeners() {
        topLeftText.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        deptLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        levelLayout.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        locationText.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        popMenuContainer.setOnClickListener(this);
        refreshText.setOnClickListener(this);
    }

    @Override
    protected Handler createHandler() {
        return null;
    }

    @Override
    protected BaseReportFragment createChartFragment() {
        return new CustomerLevelBarFragment();
    }

    @Override
    protected BaseReportFragment createTableFragment() {
        return new CustomerLevelFormFragment();
    }

    @Override
    protected void bindChartData() {
        loadCustomerLevels();
        // The department filter bar is shown only while a department filter is active in `sift`.
        if (sift.isDept)
            deptLayout.setVisibility(View.VISIBLE);
        else
            deptLayout.setVisibility(View.GONE);
    }

    @Override
    protected void refreshData() {
        // For the history option the chosen month stored in `history_month` is shown instead of
        // the option's own label.
        if ("历史数据".equals(sift.time)) {
            timeText.setText(DensityUtil.formatMonth(sift.history_month));
        } else {
            timeText.setText(sift.time);
        }
        // The department label is refreshed only for owners; for other users `deptText` keeps
        // whatever it held before.
        if (sift.isOwner) {
            deptText.setText(sift.department);
        }
        levelText.setText(sift.customerlevel);
        typeText.setText(sift.type);
    }

    // 客户等级
    private void loadCustomerLevels() {
        // Runs only when the cached level list is missing or empty, so the dictionary is read once
        // and later calls keep the user's sorted list and current level.
        if (sift.customerlevels == null || sift.customerlevels.size() == 0) {
            sift.customerlevels = new ArrayList<CustomerLevel>();
            sift.customerlevelsMap = new HashMap<String, String>();

            CustomerDictLoader customerLevelLoader = new CustomerDictLoader(
                    SOSApplication.getInstance());
            List<DictInfo> tempList = customerLevelLoader.loadCustomerLevels();
            for (DictInfo dictInfo : tempList) {
                CustomerLevel customerLevel = new CustomerLevel();
                customerLevel.setName(dictInfo.getText());
                // Dictionary code "未分级" (unclassified) is stored as "-NaN-", so map lookups keyed
                // by the records' level codes use the same key.
                customerLevel
                        .setCode("未分级".equals(dictInfo.getCode()) ? "-NaN-" : dictInfo
                                .getCode());
                sift.customerlevels.add(customerLevel);
                sift.customerlevelsMap.put(customerLevel.getCode(),
                        customerLevel.getName());
            }

            // 排序 按照A-Z的顺序排
            if (sift.customerlevels.size() > 1) {
                // The first dictionary entry stays at the head and only the rest are sorted; with
                // a list of one entry nothing is reordered.
                List<CustomerLevel> customerLevelSubList = sift.customerlevels
                        .subList(1, sift.customerlevels.size());
                // `buildLevelList` copies the sublist's entries into a new list, so sorting it
                // does not reorder the backing list that the sublist views.
                ArrayList<CustomerLevel> customerLevelList = buildLevelList(customerLevelSubList);
                Collections.sort(customerLevelList, new PinyinComparator());
                CustomerLevel customerLevelAll = sift.customerlevels.get(0);
                // The list is replaced, not edited in place, with the first entry followed by the
                // pinyin-sorted rest.
                sift.customerlevels = new ArrayList<CustomerLevel>();
                sift.customerlevels.add(customerLevelAll);
                sift.customerlevels.addAll(customerLevelList);
            }

            // 根据传递过来的等级级code指定客户等级
            if (!TextUtils.isEmpty(levelCode)) {
                if ("未分级".equals(levelCode)) {
                    levelCode = "-NaN-";
                }
                sift.customerlevel = sift.customerlevelsMap.get(levelCode);
            }
        }
    }

    /**
     * 构建客户等级列表
     */
    private ArrayList<CustomerLevel> buildLevelList(
            List<CustomerLevel> customerLevelList) {
        // Sets the sort letter that `PinyinComparator` orders by on each entry and returns the
        // same entry objects in their input order; a null input gives an empty list.
        ArrayList<CustomerLevel> cl = new ArrayList<CustomerLevel>();
        if (customerLevelList != null) {
            PinyinUtil pinyinUtil = PinyinUtil.getInstance();
            for (CustomerLevel levelItem : customerLevelList) {
                String chineseStr = pinyinUtil.getPinyin(levelItem
                        .getName());
                // An empty pinyin result leaves the entry's sort letter and initial untouched, but
                // the entry is still added.
                if (!TextUtils.isEmpty(chineseStr)) {
                    String firstLetter = chineseStr.substring(0, 1)
                            .toUpperCase();
                    // Only the first pinyin character counts: a name whose pinyin begins with "b"
                    // gets sort letter "B" and initial 'B'; any non-letter start falls into the
                    // "#" group.
                    if (firstLetter.matches("[A-Z]")) {
                        levelItem.setSortLetter(firstLetter.toUpperCase());
                        levelItem.setInitial(firstLetter.charAt(0));
                    } else {
                        levelItem.setSortLetter("#");
                    }
                }
                cl.add(levelItem);
            }
        }
        return cl;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.top_left_imgBtn:// 顶部返回按钮
                UserTrackLogger.recordTitleClick("fh");
                finishPage();
                break;
            case R.id.tv_location:// 位置
                UserTrackLogger.recordTitleClick("dw");
                Intent intent = new Intent(this, CustomerActivity.class);
                // Passes the current level name, not its code, along with a fixed status value to
                // the customer list screen.
                intent.putExtra("status", 569);
                intent.putExtra("level", sift.customerlevel);
                startActivity(intent);
                break;
            case R.id.iv_share:// 分享
                UserTrackLogger.recordTitleClick("fx");
                ShareUtil.share(this);
                break;
            case R.id.rl_sift_time:// 时间
                UserTrackLogger.recordTitleClick("sj");
                ArrayList<MenuItem> timeItems = new ArrayList<MenuItem>();
                timeItems.add(new MenuItem(false, "昨日", null));
                timeItems.add(new MenuItem(false, "本周", null));
                timeItems.add(new MenuItem(false, "本月", null));
                timeItems.add(new MenuItem(false, "上月", null));
                timeItems.add(new MenuItem(false, "历史数据", null));

                // The preselected index follows `timeItems` order; both "昨日" and "历史数据" fall to
                // index 0, so the history option is never shown as checked.
                ArrayList<Integer> currentChecks = new ArrayList<Integer>(1);
                if ("本周".equals(sift.time)) {
                    currentChecks.add(1);
                } else if ("本月".equals(sift.time)) {
                    currentChecks.add(2);
                } else if ("上月".equals(sift.time)) {
                    currentChecks.add(3);
                } else {
                    currentChecks.add(0);
                }
                // The last argument is the mode that `onPopMenuSelected` later receives: 1 for
                // time, 2 for department, 3 for level, 4 for chart or table.
                showPopMenu(timeText, timeItems, 1, null, "时间", currentChecks,
                        1);
                break;
            case R.id.rl_sift_type:// 图表按钮
                UserTrackLogger.recordTitleClick("tb");
                // The type menu is given no item list here, only the check index: 1 for the chart,
                // 2 for the table, otherwise 0.
                ArrayList<Integer> currentTypes = new ArrayList<Integer>();
                if ("统计图".equals(sift.type)) {
                    currentTypes.add(1);
                } else if ("统计表".equals(sift.type)) {
                    currentTypes.add(2);
                } else {
                    currentTypes.add(0);
                }
                showPopMenu(typeText, null, 12,
                        null, "图表", currentTypes, 4);
                break;
            case R.id.rl_sift_dep:// 选择部门
                UserTrackLogger.recordTitleClick("bm");
                // The department menu is built once from the application's organizations and
                // cached in `sift`; the background task builds it the same way if it is still
                // missing.
                if (sift.departmentMenuItem == null) {
                    sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(
                            false,
                            SOSApplication.getInstance().getOrganizations());
                }
                ArrayList<MenuItem> depts = new ArrayList<MenuItem>();
                depts.add(sift.departmentMenuItem);
                // Checked positions are taken from the current department code within the cached
                // menu tree.
                ArrayList<Integer> deptCheck = sift.getCheckedPositions(sift.code,
                        sift.departmentMenuItem);
                showPopMenu(deptText, depts, 11, null,
                        "部门", deptCheck, 2);
                break;
            case R.id.rl_sift_level:// 点击等级条目
                UserTrackLogger.recordTitleClick("fj");
                // With no levels loaded the level menu is not opened at all.
                if (sift.customerlevels != null && sift.customerlevels.size() > 0) {
                    ArrayList<MenuItem> levels = new ArrayList<MenuItem>();
                    for (CustomerLevel cl : sift.customerlevels) {
                        levels.add(new MenuItem(false, cl.getName(), null));
                    }
                    ArrayList<Integer> currentLevelChecks = new ArrayList<Integer>(
                            1);
                    // Index of the level whose name equals the current choice; when none matches,
                    // such as a null `sift.customerlevel`, the first entry is checked.
                    int index = 0;
                    for (int si = 0; si < sift.customerlevels.size(); si++) {
                        if (sift.customerlevels.get(si).getName()
                                .equals(sift.customerlevel)) {
                            index = si;
                            break;
                        }
                    }
                    currentLevelChecks.add(index);
                    showPopMenu(levelText, levels,
                            1, null, "等级",
                            currentLevelChecks, 3);
                }
                break;
            // A tap on the dimmed overlay behind a pop menu closes the menu without changing any
            // filter.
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
    public void onPopMenuSelected(ArrayList items, String title, int mode) {
        // Time choice: the history option opens the month dialog and returns early, so no reload
        // happens until the dialog's own handling runs.
        if (mode == 1) {
            String t = (String) items.get(0);
            if ("历史数据".equals(t)) {
                showDialog(0);// 历史数据弹框
                return;
            } else {
                sift.time = t;
            }
        } else if (mode == 2) {
            // Department choice: an empty selection changes nothing in `sift` but still falls
            // through to the reload below.
            if (items != null && items.size() > 0) {
                sift.isDept = true;
                MenuItem mi = (MenuItem) items.get(0);
                sift.department = mi.getName();
                sift.code = mi.getCode();
            }
        } else if (mode == 3) {
            // Level choice: the item is the level name, matching how `sift.customerlevel` is
            // compared throughout.
            String t = (String) items.get(0);
            sift.customerlevel = t;
        } else if (mode == 4) {
            String t = (String) items.get(0);
            sift.type = t;
            hidePopMenu();
            if (currentFragment != null && currentFragment.isVisible()) {
                switchFragment();
            }
            refreshData();
            return;
        }
        // Modes 1 to 3 close the menu, start a new load with the updated `sift`, then update the
        // filter labels.
        hidePopMenu();
        loadData();
        refreshData();
    }

    @Override
    protected CancelableAsyncTask createLoadTask() {
        return new LoadDataTask();
    }

    private class LoadDataTask extends CancelableAsyncTask<HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Avoids stacking a second loading dialog when one is already up.
            if (!isLoadingShowing()) {
                showLoading("正在刷新数据...");
            }
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... arg0) {
            return loadInBackground();
        }

        protected HashMap<String, Object> loadInBackground() {
            if (isCancelled()) {
                return null;
            }
            // Rebuilds the tree builder against the current `sift` if it was dropped, since the
            // department step below depends on it.
            if (treeBuilder == null || treeBuilder.getSift() == null) {
                treeBuilder = new CustomerTreeBuilder(null, sift);
            }
            if (sift.departmentMenuItem == null) {
                sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false,
                        SOSApplication.getInstance().getOrganizations());
            }

            try {
                JSONObject downlinkReqStr = new JSONObject();
                downlinkReqStr.put("type", "initial");
                downlinkReqStr.put("deviceId", UserSession.getDeviceId());

                // Every time option selects the same two services and differs only in `dateType`;
                // a time value matching no branch leaves both names empty and sends no `dateType`.
                String mainService = "", detailService = "";
                JSONObject lastUpdateTime = new JSONObject();
                // Each branch lists both services with an empty last-update value and adds
                // `deptCode` only while a department filter is active.
                if ("昨日".equals(sift.time)) {
                    mainService = "v40CustRptHisService";
                    detailService = "V40CustRptHisDetailService";
                    lastUpdateTime.put(mainService, "");
                    lastUpdateTime.put(detailService, "");
                    if (sift.isDept) {
                        downlinkReqStr.put("deptCode", sift.code);
                    }
                    downlinkReqStr.put("dateType", "yesterday");
                } else if ("本周".equals(sift.time)) {
                    mainService = "v40CustRptHisService";
                    detailService = "V40CustRptHisDetailService";
                    lastUpdateTime.put(mainService, "");
                    lastUpdateTime.put(detailService, "");
                    if (sift.isDept) {
                        downlinkReqStr.put("deptCode", sift.code);
                    }
                    downlinkReqStr.put("dateType", "IW");
                } else if ("本月".equals(sift.time)) {
                    mainService = "v40CustRptHisService";
                    detailService = "V40CustRptHisDetailService";
                    lastUpdateTime.put(mainService, "");
                    lastUpdateTime.put(detailService, "");
                    if (sift.isDept) {
                        downlinkReqStr.put("deptCode", sift.code);
                    }
                    downlinkReqStr.put("dateType", "MM");
                } else if ("上月".equals(sift.time)) {
                    mainService = "v40CustRptHisService";
                    detailService = "V40CustRptHisDetailService";
                    lastUpdateTime.put(mainService, "");
                    lastUpdateTime.put(detailService, "");
                    if (sift.isDept) {
                        downlinkReqStr.put("deptCode", sift.code);
                    }
                    // Last month's value comes from `DateUtil.getLastMonth()` rather than a fixed
                    // keyword like the other branches.
                    downlinkReqStr.put("dateType", DateUtil.getLastMonth());
                } else if ("历史数据".equals(sift.time)) {
                    mainService = "v40CustRptHisService";
                    detailService = "V40CustRptHisDetailService";
                    lastUpdateTime.put(mainService, "");
                    lastUpdateTime.put(detailService, "");
                    if (sift.isDept) {
                        downlinkReqStr.put("deptCode", sift.code);
                    }
                    // The history option sends the month picked in the dialog.
                    downlinkReqStr.put("dateType", sift.history_month);
                }
                // The last-update object is sent as a JSON string nested inside the request JSON,
                // not as a nested object.
                downlinkReqStr.put("lastUpdateTime",
                        lastUpdateTime.toString());

                String url = AppConfig.getDownlinkUrl();
                RequestArgs params = new RequestArgs();
                params.put("downlinkReqStr", downlinkReqStr.toString());
                // The record classes and service names are given in the same order, and the
                // returned data map is read back by those service names.
                QueryList dto = NetClient.getQueryListWithOption(
                        this,
                        RequestBuilder.build(true, url, params), "report_visit", new Class[]{
                                CustomerLevelRecord.class,
                                CustomerLevelDetail.class}, new String[]{
                                mainService, detailService},
                        false);

                // A null reply makes the task return null, so `showResult` hides the current
                // fragment; a reply with no rows still returns an empty map.
                if (dto != null) {
                    List<CustomerLevelRecord> mainData = null;
                    List<CustomerLevelDetail> detailData = null;
                    // Empty service names skip the lookups, leaving both lists null and the result
                    // map empty.
                    if (!TextUtils.isEmpty(mainService)) {
                        mainData = (List<CustomerLevelRecord>) dto.getDataMap().get(
                                mainService);
                    }
                    if (!TextUtils.isEmpty(detailService)) {
                        detailData = (List<CustomerLevelDetail>) dto
                                .getDataMap().get(detailService);
                    }
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    CustomerStat cs = null;
                    if (mainData != null && mainData.size() > 0) {
                        ArrayList<CustomerLevel> myLevels = sift.customerlevels;
                        LinkedHashMap<String, Integer> trendData = new LinkedHashMap<String, Integer>();
                        // Level code used to filter the trend; if the selected name is not found
                        // in the list, it stays "-NaN-" and the trend shows only unclassified
                        // records.
                        String currentlevelCode = "-NaN-";
                        // Sums counts per create date, keeping first-seen date order; records (d1,
                        // A, 3), (d1, B, 2), (d2, A, 4) give d1=5, d2=4 for all levels, or d1=3,
                        // d2=4 with level A selected.
                        if (!"全部".equals(sift.customerlevel)) {
                            for (CustomerLevel lv : sift.customerlevels) {
                                if (lv.getName().equals(sift.customerlevel)) {
                                    currentlevelCode = lv.getCode();
                                    break;
                                }
                            }
                            for (CustomerLevelRecord pbs : mainData) {
                                if (currentlevelCode.equals(pbs.getLevelCode())) {
                                    String t_createDate = pbs.getCreateDate();
                                    if (trendData.get(t_createDate) == null) {
                                        trendData.put(t_createDate, pbs.getCount());
                                    } else {
                                        int temp = trendData
                                                .get(t_createDate);
                                        trendData.put(t_createDate,
                                                pbs.getCount() + temp);
                                    }
                                }
                            }
                        } else {
                            for (CustomerLevelRecord pbs : mainData) {
                                String t_createDate = pbs.getCreateDate();
                                if (trendData.get(t_createDate) == null) {
                                    trendData.put(t_createDate, pbs.getCount());
                                } else {
                                    int temp = trendData
                                            .get(t_createDate);
                                    trendData.put(t_createDate, pbs.getCount() + temp);
                                }
                            }
                        }
                        // The latest snapshot is taken as the create date of the last record, so
                        // `cs` describes that date only.
                        String createDateTemp = mainData.get(
                                mainData.size() - 1).getCreateDate();
                        // 客户分级构建统计对象
                        for (int i = mainData.size() - 1; i >= 0; i--) {
                            // Walks the records from last to first; `cs` is created on the first
                            // pass, so it is never null after the loop because `mainData` has at
                            // least one row here.
                            CustomerLevelRecord pbs = mainData.get(i);
                            if (cs == null) {
                                cs = new CustomerStat();
                                cs.setName("全部");
                            }

                            // Only records on the last date add to the count and get a per-level
                            // item, and only these have their level name filled from the map.
                            if (createDateTemp.equals(pbs.getCreateDate())) {
                                pbs.setLevelName(sift.customerlevelsMap.get(pbs
                                        .getLevelCode()));
                                cs.setCount(cs.getCount() + pbs.getCount());
                                cs.addItem(pbs.getLevelName(), pbs.getCount());
                            }
                            // The total count is summed over every record of every date, not just
                            // the last date.
                            cs.setTotalCount(cs.getTotalCount() + pbs.getTotalCount());
                        }

                        CustomerStat casd = null;
                        // `casd` is built only when a single level is chosen; it stays null for
                        // "全部" and when no record carries the chosen code.
                        if (!"全部".equals(sift.customerlevel)) {
                            String t_currentlevelCode = "-NaN-";
                            for (CustomerLevel lv : sift.customerlevels) {
                                if (lv.getName().equals(sift.customerlevel)) {
                                    t_currentlevelCode = lv.getCode();
                                    break;
                                }
                            }
                            for (int i = mainData.size() - 1; i >= 0; i--) {
                                CustomerLevelRecord pbs = mainData.get(i);
                                if (t_currentlevelCode.equals(pbs.getLevelCode())) {
                                    if (casd == null) {
                                        casd = new CustomerStat();
                                        casd.setName("全部");
                                    }
                                    if (createDateTemp.equals(pbs.getCreateDate())) {
                                        // For the chosen level on the last date, the count is set
                                        // from the matching record rather than added, while total
                                        // count still accumulates over all dates.
                                        casd.setCount(pbs.getCount());
                                        casd.addItem(pbs.getLevelName(), pbs.getCount());
                                    }
                                    casd.setTotalCount(casd.getTotalCount() + pbs.getTotalCount());
                                }
                            }
                        }

                        // Stored even when null, so readers of "LEVEL" must allow a null value.
                        result.put("LEVEL", casd);

                        // For each level other than "全部", writes back the count read for that
                        // level name.
                        if (cs != null) {
                            for (CustomerLevel level : sift.customerlevels) {
                                if (!"全部".equals(level.getName())) {
                                    cs.setLevelCount(level.getName(), cs.getLevelCount(level.getName()));
                                }
                            }
                        }

                        // Converts date keys to short bar labels; see `toStatItems`.
                        List<TrendData.Item> statItems = toStatItems(trendData);
                        BarChartData chartData = new BarChartData(true);
                        chartData.setBarColor(SOSApplication.getInstance()
                                .getResources()
                                .getColor(R.color.report_visit));
                        chartData.setShowValue(true);

                        ArrayList<String> xAxis = new ArrayList<String>();
                        ArrayList<String> yAxisStr = new ArrayList<String>();
                        ArrayList<Float> yAxisFloat = new ArrayList<Float>();

                        ChartAnnotation valueFormatter = new OneDecimalFormatter();
                        if (valueFormatter != null) {
                            chartData.setValueFormatter(valueFormatter);
                        }

                        ArrayList<Boolean> monthOfYears = new ArrayList<Boolean>();
                        int size = statItems.size();
                        for (int i = 0; i < size; ++i) {
                            TrendData.Item statItem = statItems.get(i);

                            xAxis.add(statItem.label);
                            yAxisStr.add(chartData.getValueFormatter().formatValue(
                                    statItem.value));
                            yAxisFloat.add(statItem.value);

                            // A new-month item marks the bar before it, so the separator flag
                            // always sits on the previous index; the first item cannot mark
                            // anything.
                            if (statItem.newMonth && i > 0) {
                                monthOfYears.set(i - 1, true);
                                monthOfYears.add(false);
                            } else {
                                monthOfYears.add(false);
                            }
                        }
                        chartData.setXLabels(xAxis);
                        chartData.setValueLabels(yAxisStr);
                        chartData.setMonthSeparators(monthOfYears);

                        // 为了让柱状图的长度在一个范围之内，采取百分比的方法，设定最大值是1000，计算每个值在最大值中的百分比
                        if (yAxisFloat.size() > 0) {
                            ArrayList<Integer> yAxisPercent = new ArrayList<Integer>();
                            // Bars are scaled to 0..1000 of the largest value: values 4, 8, 2
                            // become 500, 1000, 250. An all-zero trend divides by a zero max, and
                            // the float results cast to 0 each.
                            Float max = Collections.max(yAxisFloat);
                            for (Float temp : yAxisFloat) {
                                yAxisPercent
                                        .add((int) ((double) temp.floatValue() / max * 1000.0));
                            }

                            int yAxisSum = 0;
                            for (Integer temp : yAxisPercent) {
                                yAxisSum += temp;
                            }
                            // Mean of the scaled heights, so 500, 1000 and 250 give 1750 / 3 = 583
                            // for the average line's position.
                            int indexAverage = yAxisSum / yAxisPercent.size();

                            // The average line is drawn only for a positive mean; an all-zero
                            // trend gets none.
                            if (indexAverage > 0) {
                                ArrayList<GrayBarItem> bars = new ArrayList<GrayBarItem>();
                                // 计算平均值用于显示
                                int tempAverage = 0;
                                // The average label uses raw values with integer division: 4, 8
                                // and 2 give 14 / 3 = "4".
                                for (TrendData.Item temp : statItems) {
                                    tempAverage += temp.value;
                                }
                                String numAverage = String.valueOf(tempAverage
                                        / statItems.size());
                                GrayBarItem grayBar = new GrayBarItem(
                                        indexAverage, Color
                                        .parseColor("#78C750"),
                                        numAverage);
                                bars.add(grayBar);

                                if (bars.size() > 0) {
                                    chartData.setGrayBars(bars);
                                }
                            }
                            // The scaled heights are what the chart draws, while the value labels
                            // keep the unscaled numbers formatted to one decimal.
                            chartData.setValues(yAxisPercent);
                        }

                        // "DAYSTREND" is only added when the main service returned rows.
                        result.put("DAYSTREND", chartData);
                    }

                    // Level names are filled on every detail row first, so each stat item below
                    // carries a display name; a code missing from the map gives a null name.
                    if (detailData != null && detailData.size() > 0) {
                        for (CustomerLevelDetail detail : detailData) {
                            // 转换level字符串
                            detail.setLevelName(sift.customerlevelsMap.get(detail
                                    .getLevelCode()));
                        }
                        // Groups detail rows by department code, keeping first-seen order; total
                        // count sums across all of a department's rows.
                        LinkedHashMap<String, CustomerStat> stats = new LinkedHashMap<String, CustomerStat>();
                        CustomerStat stat = null;
                        for (CustomerLevelDetail pbsd : detailData) {
                            String item = pbsd.getDeptCode();
                            if (!stats.containsKey(item)) {
                                stat = new CustomerStat();
                                stat.setCode(pbsd.getDeptCode());
                                stat.setTotalCount(pbsd.getTotalCount());

                                // Only rows flagged "1" add a level item and count to their
                                // department; others add to the total alone.
                                if ("1".equals(pbsd.getFlag())) {
                                    stat.addItem(pbsd.getLevelName(), pbsd.getCount());
                                    stat.setCount(pbsd.getCount());
                                }
                                stats.put(item, stat);
                            } else {
                                stat = stats.get(item);
                                stat.setTotalCount(stat.getTotalCount() + pbsd.getTotalCount());

                                if ("1".equals(pbsd.getFlag())) {
                                    stat.addItem(pbsd.getLevelName(), pbsd.getCount());
                                    stat.setCount(pbsd.getCount() + stat.getCount());
                                }
                            }
                        }
                        // The grouped stats go to the tree builder for the table's flat row list.
                        List<CustomerStat> treeList = treeBuilder
                                .buildFlatList(stats, true);

                        // The latest-date summary becomes row 0, ahead of the department rows.
                        if (cs != null) {
                            treeList.add(0, cs);
                        }


                        // The pie uses row 0, which is `cs` whenever main data arrived; if `cs` is
                        // null and the flat list is empty, `get(0)` throws and the catch makes the
                        // task return null.
                        CustomerStat currentStat = treeList.get(0);
                        List<CustomerStat.CustomerStatItem> items = currentStat.getItems();
                        ArrayList<PieSerie> pieDataList = new ArrayList<PieSerie>();
                        int total = 0;
                        for (int i = 0; i < items.size(); i++) {
                            CustomerStat.CustomerStatItem item = items.get(i);
                            PieSerie pieSerie = new PieSerie();
                            String name = item.getName();
                            pieSerie.setName(name);
                            // The slice whose name equals the chosen level is flagged as selected;
                            // with "全部" or a null choice, no slice is flagged unless an item
                            // carries that exact name.
                            if (sift.customerlevel != null && sift.customerlevel.equals(name)) {
                                pieSerie.setIsSelected(true);
                            }
                            total += item.getCount();
                            pieSerie.setNum(item.getCount());
                            pieDataList.add(pieSerie);
                        }
                        // A zero total sets every percent to 0, which also keeps the division
                        // below from running on zero.
                        if (total != 0) {
                            PieSerie pieSerieBig = pieDataList.get(0);
                            int big = 100;
                            for (PieSerie pieSerie : pieDataList) {

                                // Each share is rounded half up to a whole percent through its
                                // float text: 2 of 3 gives 66.666664 and then 67, 1 of 3 gives 33.
                                int finalPercent = new BigDecimal(String
                                        .valueOf(pieSerie.getNum() / (total * 1.0f) * 100f))
                                        .setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                                big -= finalPercent;
                                pieSerie.setPercent(finalPercent);
                                // Tracks the first entry with the highest percent; ties keep the
                                // earlier entry because the comparison is strict.
                                if (finalPercent > pieSerieBig.getPercent()) {
                                    pieSerieBig = pieSerie;
                                }
                            }
                            int sum = 0;
                            for (PieSerie pieSerie : pieDataList) {
                                int tempPercent = pieSerie.getPercent();
                                sum += tempPercent;
                            }
                            // Rounding drift is absorbed by the largest slice so the percents add
                            // to 100: three equal counts give 33 each, sum 99, and the first entry
                            // becomes 34.
                            if (sum < 100) {
                                pieSerieBig.setPercent(pieSerieBig
                                        .getPercent() + (100 - sum));
                            } else if (sum > 100) {
                                pieSerieBig.setPercent(pieSerieBig
                                        .getPercent() - (sum - 100));
                            }
                        } else {
                            for (PieSerie pieSerie : pieDataList) {
                                pieSerie.setPercent(0);
                            }
                        }

                        // 设置颜色
                        int[] colors = NumberUtil.getPieColors(pieDataList.size());
                        // One color per serie, matched by position, from a palette sized to the
                        // serie count.
                        for (int i = 0; i < pieDataList.size(); i++) {
                            pieDataList.get(i).setColor(colors[i]);
                        }

                        ArrayList<PieSlice> pl = new ArrayList<PieSlice>();
                        for (int i = 0; i < pieDataList.size(); i++) {
                            int percent = pieDataList.get(i).getPercent();
                            // Zero-percent series get no slice, so `pl` can be shorter than
                            // `pieDataList` and the two lists are not index-aligned.
                            if (percent > 0) {
                                PieSlice pieSlice = new PieSlice(1f * percent,
                                        pieDataList.get(i).getColor(), pieDataList.get(i).isSelected());
                                pl.add(pieSlice);
                            }
                        }

                        // "PIEDATA" holds two lists in fixed order: the series at index 0 and the
                        // drawable slices at index 1.
                        ArrayList<Object> pd = new ArrayList<Object>();
                        pd.add(pieDataList);
                        pd.add(pl);
                        result.put("PIEDATA", pd);

                        result.put("MAIN", treeList);
                    }
                    // The map carries only the entries whose source rows arrived; readers must
                    // expect "DAYSTREND", "LEVEL", "PIEDATA" and "MAIN" to be missing or, for
                    // "LEVEL", null.
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after a null reply or any exception in the parsing and building above, which
            // is only printed.
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HashMap<String, Object> data) {
            // Delegates to `showResult`, which calls the base class's `onPostExecute` itself.
            showResult(data);
        }

        protected void showResult(HashMap<String, Object> data) {
            super.onPostExecute(data);
            if (data != null) {
                // Each fragment gets the same map and `sift` only while attached; both are fed so
                // switching views needs no reload.
                if (chartFragment != null && !chartFragment.isDetached()) {
                    chartFragment.loadData(data, sift);
                }

                if (tableFragment != null && !tableFragment.isDetached()) {
                    tableFragment.loadData(data, sift);
                }

                // With data in hand the fragment matching `sift.type` is shown; with null data the
                // current fragment is hidden instead.
                switchFragment();
            } else {
                hideCurrentFragment();
            }

            // The loading dialog is dismissed on both paths, including a failed load.
            dismissLoading();
        }

    }

    /**
     * Makes one bar item per date key in map order; for this week the key goes through
     * `DateUtil.formatWeekDay`, otherwise only its last two characters are kept, so a key ending
     * in 17 labels its bar "17". A key shorter than two characters makes `substring` throw.
     */
    public List<TrendData.Item> toStatItems(
            LinkedHashMap<String, Integer> trendData) throws ParseException {
        List<TrendData.Item> items = new ArrayList<TrendData.Item>();
        for (Map.Entry<String, Integer> entry : trendData
                .entrySet()) {
            String label = entry.getKey();
            if ("本周".equals(sift.time)) {
                label = DateUtil.formatWeekDay(label);
            } else {
                label = label.substring(label.length() - 2, label.length());
            }
            TrendData.Item item = new TrendData.Item();
            item.label = label;
            item.value = entry.getValue();
            items.add(item);
        }

        return items;
    }

    private class OneDecimalFormatter implements ChartAnnotation {

        @Override
        public String formatValue(float value) {
            // Always one decimal place in the default locale, so 12 shows as "12.0", and in some
            // locales the separator is a comma.
            return String.format("%.1f", value);
        }

    }

}
