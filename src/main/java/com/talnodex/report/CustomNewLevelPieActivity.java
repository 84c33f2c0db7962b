/*
 * Shows a customer-level report screen with filter bars for time period, department, customer
 * level and chart-or-table view, whose choices are kept in the shared sift object. Clicking a
 * filter opens a pop menu tagged 1 to 4. onMenuResult writes the pick back to sift, then either
 * reloads or, for the view type, only swaps fragments. ReportLoadTask builds a JSON request from
 * sift and fetches per-date visit entries and per-customer records. It turns them into a daily
 * trend bar chart, a ranking bar chart, pie series and customer lists, stored under DAYSTREND,
 * PERDAYRANKING, PIEDATA, MAIN and LEVEL. applyResult hands that map to the chart and table
 * fragments, or hides the current fragment when the load yields null; level filtering and record
 * naming both read the level list and code-to-name map that initCustomerLevels puts into sift.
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
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.entity.CustomerStat;
import com.talnodex.entity.QueryList;
import com.talnodex.entity.VisitEntry;
import com.talnodex.entity.VisitRecord;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.firstpage.TrendChartHelper;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.customer.CustomerLevelBarNewFragment;
import com.talnodex.report.module.customer.CustomerLevelFormNewFragment;
import com.talnodex.report.module.customer.CustomerTreeBuilder;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.ChartAnnotation;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.report.view.PieSlice;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.DateUtil;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.PinyinComparator;
import com.talnodex.util.PinyinHelper;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@NickName("xzkhbb")
public class CustomNewLevelPieActivity extends BaseReportActivity implements View.OnClickListener
{

    private RelativeLayout timeFilterLayout;
    private RelativeLayout deptFilterLayout;
    private RelativeLayout levelFilterLayout;
    private RelativeLayout typeFilterLayout;
    private TextView backText;

    private TextView timeText;
    private TextView refreshText;
    private TextView deptText;
    private TextView levelText;
    private TextView typeText;
    private ImageView locationIcon;
    private TextView locationText;
    private ImageView shareIcon;

    private View bottomLayout;

    /**
     * Turns per-customer stat maps into the lists used for ranking, the pie and the table; created
     * here from sift and recreated by the load task if it is null or reports no sift.
     */
    private CustomerTreeBuilder customerModel;

    /**
     * Level passed in by the launching intent under "level"; initCustomerLevels treats it as a
     * level code and resolves it to a level name in sift, mapping "未分级" to "-NaN-" just as it does
     * for dictionary codes.
     */
    private String levelExtra;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.report_customer_level_new;
    }

    @Override
    protected void initSift()
    {
        super.initSift();
        // Only stored here; it takes effect when initCustomerLevels first builds the level list
        // from the dictionary.
        levelExtra = getIntent().getStringExtra("level");
    }

    @Override
    protected void initExtras()
    {
        customerModel = new CustomerTreeBuilder(null, sift);
    }

    @Override
    protected void initViews()
    {
        backText = (TextView) findViewById(R.id.top_left_imgBtn);
        timeFilterLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
        deptFilterLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
        levelFilterLayout = (RelativeLayout) findViewById(R.id.rl_sift_level);
        typeFilterLayout = (RelativeLayout) findViewById(R.id.rl_sift_type);
        timeText = (TextView) findViewById(R.id.tv_sift_time);
        refreshText = (TextView) findViewById(R.id.tv_click_refresh);
        deptText = (TextView) findViewById(R.id.tv_sift_dep);
        levelText = (TextView) findViewById(R.id.tv_sift_level);
        typeText = (TextView) findViewById(R.id.tv_sift_type);
        locationIcon = (ImageView) findViewById(R.id.iv_location);
        locationText = (TextView) findViewById(R.id.tv_location);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        // Inherited mask view; onClick routes its clicks to hidePopMenu.
        popMenuContainer = findViewById(R.id.sift_zhezhao);
        bottomLayout = findViewById(R.id.rl_report_bottom);
    }

    @Override
    protected void initListeners()
    {
        backText.setOnClickListener(this);
        timeFilterLayout.setOnClickListener(this);
        deptFilterLayout.setOnClickListener(this);
        typeFilterLayout.setOnClickListener(this);
        levelFilterLayout.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        locationText.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        popMenuContainer.setOnClickListener(this);
        refreshText.setOnClickListener(this);
    }

    @Override
    protected Handler createHandler()
    {
        return null;
    }

    @Override
    protected BaseReportFragment createChartFragment()
    {
        return new CustomerLevelBarNewFragment();
    }

    @Override
    protected BaseReportFragment createTableFragment()
    {
        return new CustomerLevelFormNewFragment();
    }

    @Override
    protected void bindChartData()
    {
        // Fills sift's level list and code-to-name map on first use; a later call leaves an
        // existing list untouched.
        initCustomerLevels();

        // The department filter is shown only while sift is in department mode, which onMenuResult
        // switches on when a department is picked.
        if (sift.isDept) {
            deptFilterLayout.setVisibility(View.VISIBLE);
        } else {
            deptFilterLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshData()
    {
        // History is held as a month value in sift.history_month, so its label is formatted from
        // that value instead of showing the option text.
        if ("历史数据".equals(sift.time)) {
            timeText.setText(DensityUtil.formatHistoryMonth(sift.history_month));
        } else {
            timeText.setText(sift.time);
        }
        // The department label is only written for owners; otherwise it keeps whatever text it
        // already had.
        if (sift.isOwner) {
            deptText.setText(sift.department);
        }
        levelText.setText(sift.customerlevel);
        typeText.setText(sift.type);
    }

    private void initCustomerLevels()
    {
        // Runs only when no levels are loaded yet, so a list already in sift, together with its
        // current selection, is reused as is.
        if (sift.customerlevels == null || sift.customerlevels.size() == 0) {
            sift.customerlevels = new ArrayList<CustomerLevel>();
            sift.customerlevelsMap = new HashMap<String, String>();
            CustomerDictLoader customerDictLoader = new CustomerDictLoader(SOSApplication.getInstance());
            List<DictInfo> list = customerDictLoader.loadCustomerLevels();
            for (DictInfo dictInfo : list) {
                CustomerLevel customerLevel = new CustomerLevel();
                customerLevel.setName(dictInfo.getText());
                // The dictionary code "未分级" is stored as "-NaN-"; the map key, the levelExtra
                // lookup and the fallback code in loadReportData all use this form.
                customerLevel.setCode("未分级".equals(dictInfo.getCode()) ? "-NaN-" : dictInfo.getCode());
                sift.customerlevels.add(customerLevel);
                // Code-to-name map used later to name each VisitRecord by its level code; when two
                // entries share a code, the last name wins.
                sift.customerlevelsMap.put(customerLevel.getCode(), customerLevel.getName());
            }

            // keep the first level in place and sort the rest by initial
            if (sift.customerlevels.size() > 1) {
                // subList is a view into the old list, so groupLevelsByInitial copies it into a
                // new list before sift.customerlevels is replaced below.
                List<CustomerLevel> items = sift.customerlevels.subList(1, sift.customerlevels.size());
                ArrayList<CustomerLevel> tempList = groupLevelsByInitial(items);
                // PinyinComparator orders the copies, which carry the sort letters set in
                // groupLevelsByInitial.
                Collections.sort(tempList, new PinyinComparator());
                CustomerLevel customerLevel = sift.customerlevels.get(0);
                sift.customerlevels = new ArrayList<CustomerLevel>();
                sift.customerlevels.add(customerLevel);
                sift.customerlevels.addAll(tempList);
            }

            // preselect the level passed in with the intent
            if (!TextUtils.isEmpty(levelExtra)) {
                if ("未分级".equals(levelExtra)) levelExtra = "-NaN-";
                // A code with no map entry leaves sift.customerlevel null; the level menu then
                // preselects row 0, and the load falls back to the "-NaN-" code.
                sift.customerlevel = sift.customerlevelsMap.get(levelExtra);
            }
        }
    }

    /**
     * Tags each level with the upper-cased first letter of its name's pinyin as its sort letters
     * and initial, or with "#" when that letter is not A to Z. It returns the levels in a new list
     * in input order. A name with empty pinyin gets no tag, and a null input yields an empty list.
     */
    private ArrayList<CustomerLevel> groupLevelsByInitial(List<CustomerLevel> levels)
    {
        ArrayList<CustomerLevel> customerLevels = new ArrayList<CustomerLevel>();
        if (levels != null) {
            PinyinHelper pinyinHelper = PinyinHelper.getInstance();
            for (CustomerLevel item : levels) {
                String py = pinyinHelper.getPinyin(item.getName());
                String nick = "";
                if (!TextUtils.isEmpty(py)) {
                    // Only the first pinyin character counts: a pinyin beginning with "b" gives
                    // "B", while one beginning with a digit gives "#" and no initial.
                    nick = py.substring(0, 1).toUpperCase();
                    if (nick.matches("[A-Z]")) {
                        item.setSortLetters(nick.toUpperCase());
                        char c = nick.charAt(0);
                        item.setInitial(c);
                    } else {
                        item.setSortLetters("#");
                    }
                }

                customerLevels.add(item);
            }
        }
        return customerLevels;
    }

    @Override
    @Instrumented
    public void onClick(View view)
    {
        // Reports the click to the GrowingIO agent before any case runs, including clicks that
        // reach the default case.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.top_left_imgBtn:
                UserTrackLogger.recordTitleClick("fh");
                finishPage();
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
                timeItems.add(new MenuItem(false, "历史数据", null));
                // The preselected row follows sift.time; any other value, including the history
                // option, falls back to row 0.
                ArrayList<Integer> defaultTimeRow = new ArrayList<Integer>(1);
                if ("本周".equals(sift.time)) {
                    defaultTimeRow.add(1);
                } else if ("本月".equals(sift.time)) {
                    defaultTimeRow.add(2);
                } else if ("上月".equals(sift.time)) {
                    defaultTimeRow.add(3);
                } else {
                    defaultTimeRow.add(0);
                }
                // The last argument, 1, comes back as from in onMenuResult and selects the time
                // branch there.
                showPopMenu(timeText, timeItems, 1, null, "时间", defaultTimeRow, 1);
                break;
            case R.id.rl_sift_dep:
                UserTrackLogger.recordTitleClick("bm");
                //部门；
                if (sift.departmentMenuItem == null) {
                    sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance().getOrganizations());
                }
                ArrayList<MenuItem> deptItems = new ArrayList<MenuItem>();
                deptItems.add(sift.departmentMenuItem);
                // The rows to preselect are derived from the department code currently in sift.
                ArrayList<Integer> defaultDeptRows = sift.getSelectedPositions(sift.code, sift.departmentMenuItem);
                showPopMenu(deptText, deptItems, 11, null, "部门", defaultDeptRows, 2);
                break;
            case R.id.rl_sift_level:
                UserTrackLogger.recordTitleClick("fj");
                // With no levels loaded, the click opens nothing.
                if (sift.customerlevels != null && sift.customerlevels.size() > 0) {
                    ArrayList<MenuItem> typeItems = new ArrayList<MenuItem>();
                    for (CustomerLevel customerLevel : sift.customerlevels) {
                        typeItems.add(new MenuItem(false, customerLevel.getName(), null));
                    }
                    // Row of the level whose name equals sift.customerlevel, or 0 when none
                    // matches, for example when the selection is null.
                    int index = 0;
                    for (int i = 0; i < sift.customerlevels.size(); i++) {
                        if (sift.customerlevels.get(i).getName().equals(sift.customerlevel)) {
                            index = i;
                            break;
                        }
                    }
                    ArrayList<Integer> defaultTypeRow = new ArrayList<Integer>(1);
                    defaultTypeRow.add(index);
                    // Comes back as from 3, which stores the picked name in sift.customerlevel and
                    // reloads.
                    showPopMenu(levelText, typeItems, 1, null, "等级", defaultTypeRow, 3);
                }
                break;
            case R.id.rl_sift_type:
                UserTrackLogger.recordTitleClick("tb");
                ArrayList<Integer> defaultTypeRows = new ArrayList<Integer>();
                // Maps the current view type to a row of the menu built for mode 12; any other
                // value selects row 0.
                if ("统计图".equals(sift.type)) {
                    defaultTypeRows.add(1);
                } else if ("统计表".equals(sift.type)) {
                    defaultTypeRows.add(2);
                } else {
                    defaultTypeRows.add(0);
                }
                // Comes back as from 4, which swaps fragments without reloading.
                showPopMenu(typeText, null, 12, null, "图表", defaultTypeRows, 4);
                break;
            case R.id.sift_zhezhao:
                // Clicking the mask behind an open menu closes it without changing any filter.
                hidePopMenu();
                break;
            case R.id.tv_location:
                UserTrackLogger.recordTitleClick("dw");
                Intent map = new Intent(this, CustomerActivity.class);
                map.putExtra("status", 0x240);
                // Passes the current level name, not its code, to CustomerActivity.
                map.putExtra("level", sift.customerlevel);
                startActivity(map);
                break;
            case R.id.tv_click_refresh:
                // Retries the load with the current filters.
                loadData();
                break;
            default:
                break;
        }

    }

    /**
     * Applies a pop-menu pick to sift. The from value says which menu sent it: 1 time, 2
     * department, 3 level, 4 view type. Filter changes hide the menu, reload and relabel. A
     * view-type change only swaps the fragment and relabels. The history option opens dialog 0 and
     * returns with sift.time unchanged.
     */
    @Override
    public void onMenuResult(ArrayList subItems, String items, int from)
    {
        // 时间 history
        if (from == 1) {
            // The time and level menus return plain strings in subItems, while the department menu
            // returns MenuItem objects.
            String stime = (String) subItems.get(0);
            if ("历史数据".equals(stime)) {
                showDialog(0);
                return;
            }
            sift.time = stime;
        }
        // department
        else if (from == 2) {
            // An empty department result keeps the previous department, but the code below still
            // reloads.
            if (subItems != null && subItems.size() > 0) {
                // Picking any department switches sift into department mode, which adds deptCode
                // to requests and changes which ranking rows are used.
                sift.isDept = true;
                MenuItem temp = (MenuItem) subItems.get(0);
                sift.department = temp.getName();
                sift.code = temp.getCode();
            }
        }
        // which customer level
        else if (from == 3) {
            String newLevel = (String) subItems.get(0);
            sift.customerlevel = newLevel;
        }
        // chart or table
        else if (from == 4) {
            String newType = (String) subItems.get(0);
            sift.type = newType;
            hidePopMenu();
            // Swaps only when a fragment is visible; otherwise the new type is applied by the
            // switchFragment call after the next successful load.
            if (currentFragment != null && currentFragment.isVisible()) {
                switchFragment();
            }
            refreshData();
            // No reload is needed, because the one data map already feeds both the chart and the
            // table fragment.
            return;
        }

        hidePopMenu();
        // Reloads with the updated sift before refreshing the filter labels from it.
        loadData();
        refreshData();
    }

    @Override
    protected CancelableAsyncTask createLoadTask()
    {
        return new ReportLoadTask();
    }

    /**
     * Turns ranked customer stats into a bar set: one label, the raw count and a percent-of-max
     * progress value per stat, plus one gray reference bar.
     */
    private BarChartData buildRankingData(List<CustomerStat> items)
    {
        // avg collects the total count, not a mean; the division by items.size() is applied to the
        // gray bar value below.
        float avg = 0f;
        float max = 0f;
        for (CustomerStat item : items) {
            float progress = (1f * item.getCount());
            if (progress > max) {
                max = progress;
            }
            avg += progress;
        }

        BarChartData barChartData = new BarChartData(false);
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<Integer> progoress = new ArrayList<Integer>();

        for (CustomerStat item : items) {
            String rankVists = "" + item.getSubCount();
            // Label budget: for subCount 25 the text "25" has length 2, so len is (12 - 2) / 2 = 5
            // and a longer name is cut to its first 5 characters.
            int len = (12 - rankVists.length()) / 2;
            if (item.getName().length() > len) {
                // Type "0" entries get "(subCount)" appended after truncation even when it is 0,
                // but untruncated ones only when it is nonzero.
                if (item.getType().equals("0")) {
                    labels.add(item.getName().substring(0, len) + "(" + item.getSubCount() + ")");
                } else {
                    labels.add(item.getName().substring(0, len));
                }

            } else if (item.getType().equals("0") && item.getSubCount() != 0) {
                labels.add(item.getName() + "(" + item.getSubCount() + ")");
            } else {
                labels.add(item.getName());
            }
            values.add("" + item.getCount());
            // Progress is a percent of the largest count, so counts 3 and 6 give 50 and 100.
            float value = item.getCount() * 1.0f / max * 100;
            progoress.add((int) value);
        }

        // gray average bar
        ArrayList<GrayBarItem> grayItems = new ArrayList<GrayBarItem>();
        grayItems.add(new GrayBarItem(NumberUtil.ratio(avg, max) / items.size(), Color.parseColor("#c1ccd9")));
        barChartData.setGrayBars(grayItems);

        barChartData.setLabels(labels);
        barChartData.setValues(values);
        barChartData.setProgress(progoress);
        return barChartData;
    }

    /**
     * Keeps the map's insertion order and turns each date key into a short label. For the "本周"
     * option the label is the weekday from DateUtil; otherwise it is the key's last two
     * characters. Each label is paired with that date's summed count.
     */
    public List<TrendChartHelper.Point> buildTimeSeries(LinkedHashMap<String, Integer> maps) throws ParseException
    {
        List<TrendChartHelper.Point> series = new ArrayList<TrendChartHelper.Point>();
        Iterator<Map.Entry<String, Integer>> iterator = maps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            String date = entry.getKey();
            if ("本周".equals(sift.time)) {
                date = DateUtil.getWeekDay(date);
            } else {
                date = date.substring(date.length() - 2, date.length());
            }
            TrendChartHelper.Point serie = new TrendChartHelper.Point();
            serie.label = date;
            serie.value = entry.getValue();
            series.add(serie);
        }
        return series;
    }

    /**
     * Annotation text for the daily chart; the cast truncates, so 4.9 is shown as "4".
     */
    private class IntValueFormatter implements ChartAnnotation
    {

        @Override
        public String formatValue(float value)
        {
            return String.format("%d", (int) value);
        }

    }

    private class ReportLoadTask extends CancelableAsyncTask
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Avoids stacking a second loading indicator when one is already shown.
            if (!isLoadingShowing()) {
                showLoading("正在刷新数据...");
            }
        }

        @Override
        protected Object doInBackground(Object[] os)
        {
            // Runs the request and all aggregation off the main thread; applyResult then hands the
            // result to the fragments.
            return loadReportData((Void[]) os);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The result is null on cancel, on an empty response or on an exception, and
            // applyResult treats null as no data.
            applyResult((HashMap<String, Object>) o);
        }

        protected HashMap<String, Object> loadReportData(Void... args)
        {
            // A task cancelled before it runs returns null without sending a request.
            if (isCancelled()) {
                return null;
            }
            if (customerModel == null || customerModel.getSift() == null) {
                customerModel = new CustomerTreeBuilder(null, sift);
            }
            if (sift.departmentMenuItem == null) {
                sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance().getOrganizations());
            }
            try {
                // jo carries the type, device id, an optional deptCode and dateType. jsonObject
                // lists the two service keys, each with an empty value, and is embedded as a
                // string under lastUpdateTime.
                JSONObject jo = new JSONObject();
                jo.put("type", "initial");
                jo.put("deviceId", UserSession.getDeviceId());
                JSONObject jsonObject = new JSONObject();
                String recordHisKey = "";
                String recordHisServiceKey = "";
                // 昨日
                if ("昨日".equals(sift.time)) {
                    recordHisKey = "v40CustRptHisService";
                    recordHisServiceKey = "V40CustRptHisDetailService";

                    jsonObject.put(recordHisKey, "");
                    jsonObject.put(recordHisServiceKey, "");
                    if (sift.isDept) {
                        // deptCode is sent only in department mode.
                        jo.put("deptCode", sift.code);
                    }
                    jo.put("dateType", "yesterday");
                }
                // 本周
                else if ("本周".equals(sift.time)) {
                    recordHisKey = "v40CustRptHisService";
                    recordHisServiceKey = "V40CustRptHisDetailService";

                    jsonObject.put(recordHisKey, "");
                    jsonObject.put(recordHisServiceKey, "");
                    if (sift.isDept) {
                        jo.put("deptCode", sift.code);
                    }
                    jo.put("dateType", "IW");
                }
                // 本月
                else if ("本月".equals(sift.time)) {
                    recordHisKey = "v40CustRptHisService";
                    recordHisServiceKey = "V40CustRptHisDetailService";

                    jsonObject.put(recordHisKey, "");
                    jsonObject.put(recordHisServiceKey, "");
                    if (sift.isDept) {
                        jo.put("deptCode", sift.code);
                    }
                    jo.put("dateType", "MM");
                }
                // 上月
                else if ("上月".equals(sift.time)) {
                    recordHisKey = "v40CustRptHisService";
                    recordHisServiceKey = "V40CustRptHisDetailService";

                    jsonObject.put(recordHisKey, "");
                    jsonObject.put(recordHisServiceKey, "");
                    if (sift.isDept) {
                        jo.put("deptCode", sift.code);
                    }
                    // Last month uses a value computed by DateUtil, and the history option sends
                    // the stored month, instead of a fixed token.
                    jo.put("dateType", DateUtil.getLastMonth());
                }
                // 历史
                else if ("历史数据".equals(sift.time)) {
                    recordHisKey = "v40CustRptHisService";
                    recordHisServiceKey = "V40CustRptHisDetailService";

                    jsonObject.put(recordHisKey, "");
                    jsonObject.put(recordHisServiceKey, "");
                    if (sift.isDept) {
                        jo.put("deptCode", sift.code);
                    }
                    jo.put("dateType", sift.history_month);
                }
                jo.put("lastUpdateTime", jsonObject.toString());

                String serverAddress = AppConfig.getServerAddress();
                RequestParams params = new RequestParams();
                params.put("downlinkReqStr", jo.toString());
                String reqUrl = HttpClient.buildUrl(true, serverAddress,
                        params);
                // The response lists are parsed as VisitEntry and VisitRecord under the two
                // service keys, matched by position.
                QueryList dto = NetClient.getQueryListWithOption(this, reqUrl,
                        "report_visit", new Class[]{VisitEntry.class, VisitRecord.class},
                        new String[]{recordHisKey, recordHisServiceKey}, false);

                if (dto != null) {
                    List<VisitEntry> visits = null;
                    // The empty-key checks skip the lookups when sift.time matched no option.
                    if (!TextUtils.isEmpty(recordHisKey)) {
                        visits = (List<VisitEntry>) dto.getDataMap().get(recordHisKey);
                    }
                    List<VisitRecord> records = null;
                    if (!TextUtils.isEmpty(recordHisServiceKey)) {
                        records = (List<VisitRecord>) dto.getDataMap().get(recordHisServiceKey);
                    }

                    HashMap<String, Object> serverData = new HashMap<String, Object>();
                    if (visits != null && visits.size() > 0) {
                        ArrayList<CustomerLevel> customerLevels = sift.customerlevels;
                        LinkedHashMap<String, Integer> recordDateMaps = new LinkedHashMap<String, Integer>();
                        // For a specific level, only entries whose level code matches are summed.
                        // The selected name is first resolved to its code, falling back to "-NaN-"
                        // when no level has that name.
                        if (!"全部".equals(sift.customerlevel)) {
                            String levelCode = "-NaN-";
                            for (CustomerLevel customerLevel : sift.customerlevels) {
                                if (customerLevel.getName().equals(sift.customerlevel)) {
                                    levelCode = customerLevel.getCode();
                                    break;
                                }
                            }
                            for (VisitEntry record : visits) {
                                if (levelCode.equals(record.getLevelCode())) {
                                    String recordTime = record.getDate();
                                    // Counts are summed per date in first-seen order: entries (d1,
                                    // 3), (d2, 4), (d1, 2) give d1 = 5, then d2 = 4.
                                    if (!recordDateMaps.containsKey(recordTime)) {
                                        recordDateMaps.put(recordTime, record.getCount());
                                    } else {
                                        int previousCount = recordDateMaps.get(recordTime);
                                        recordDateMaps.put(recordTime, record.getCount() + previousCount);
                                    }
                                }
                            }
                        } else {
                            // The "全部" option sums every entry per date, whatever its level.
                            for (VisitEntry record : visits) {
                                String recordTime = record.getDate();
                                if (!recordDateMaps.containsKey(recordTime)) {
                                    recordDateMaps.put(recordTime, record.getCount());
                                } else {
                                    int previousCount = recordDateMaps.get(recordTime);
                                    recordDateMaps.put(recordTime, record.getCount() + previousCount);
                                }
                            }
                        }

                        List<TrendChartHelper.Point> visitCharts = buildTimeSeries(recordDateMaps);
                        BarChartData barDayChartData = new BarChartData(true);
                        int elementColor = SOSApplication.getInstance().getResources().getColor(R.color.report_visit);
                        barDayChartData.setBarColor(elementColor);
                        barDayChartData.setShowAnnotation(true);

                        ArrayList<String> labels = new ArrayList<String>();
                        ArrayList<String> values = new ArrayList<String>();
                        ChartAnnotation formatter = new IntValueFormatter();
                        if (formatter != null) {
                            barDayChartData.setFormatter(formatter);
                        }
                        ArrayList<Boolean> displayAnn = new ArrayList<Boolean>();
                        ArrayList<Float> visitsFloat = new ArrayList<Float>();
                        for (int i = 0; i < visitCharts.size(); i++) {
                            TrendChartHelper.Point entry = visitCharts.get(i);
                            labels.add(entry.label);
                            values.add(String.valueOf((int) entry.value));
                            visitsFloat.add(entry.value);
                            // A marked point flags the bar before it rather than itself; the flag
                            // list stays the same length as the labels.
                            if (entry.marked && i > 0) {
                                displayAnn.set(i - 1, true);
                                displayAnn.add(false);
                            } else {
                                displayAnn.add(false);
                            }
                        }
                        barDayChartData.setLabels(labels);
                        barDayChartData.setValues(values);
                        barDayChartData.setAnnotationFlags(displayAnn);

                        // add progress and gray
                        if (visitsFloat.size() > 0) {
                            ArrayList<Integer> progress = new ArrayList<Integer>();
                            // Progress here is per mille of the largest value: 5 and 4 give 1000
                            // and 800, which average 900.
                            float maxItem = Collections.max(visitsFloat);
                            for (float num : visitsFloat) {
                                double value = (double) num / maxItem * 1000;
                                progress.add((int) value);
                            }
                            int sum = 0;
                            for (int pro : progress) {
                                sum += pro;
                            }
                            int average = sum / progress.size();
                            // No gray bar is added when the average progress is 0. Otherwise the
                            // bar sits at that average and is labeled with the integer mean of the
                            // raw values, e.g. (5 + 4) / 2 = 4.
                            if (average > 0) {
                                ArrayList<GrayBarItem> bars = new ArrayList<GrayBarItem>();
                                int rawAverage = 0;
                                for (TrendChartHelper.Point item : visitCharts) {
                                    // The cast inside the loop truncates any fractional value at
                                    // each step.
                                    rawAverage = (int) (item.value + rawAverage);
                                }
                                rawAverage = rawAverage / visitCharts.size();
                                String name = String.valueOf(rawAverage);
                                bars.add(new GrayBarItem(average, Color.parseColor("#78C750"), name));
                                if (bars.size() > 0) {
                                    barDayChartData.setGrayBars(bars);
                                }
                            }
                            barDayChartData.setProgress(progress);
                        }

                        serverData.put("DAYSTREND", barDayChartData);
                    }
                    if (records != null && records.size() > 0) {
                        for (VisitRecord visitRecord : records) {
                            // Names each record by its level code through sift.customerlevelsMap;
                            // a code missing from the map gives a null name, which never matches a
                            // selected level below.
                            visitRecord.setLevelName(sift.customerlevelsMap.get(visitRecord.getLevelCode()));
                        }
                        // All
                        HashMap<String, CustomerStat> allMaps = new HashMap<String, CustomerStat>();
                        // Merges records per customer code: counts and amounts are added, and each
                        // record's count is credited to its level name. Two records for one code
                        // with counts 2 and 3 give a count of 5.
                        for (VisitRecord visitRecord : records) {
                            String allCustomerID = visitRecord.getCode();
                            if (!allMaps.containsKey(allCustomerID)) {
                                CustomerStat customer = new CustomerStat();
                                customer.setCode(visitRecord.getCode());
                                customer.setCount(visitRecord.getCount());
                                customer.addLevelCount(visitRecord.getLevelName(), visitRecord.getCount());
                                customer.setAmount(visitRecord.getAmount());
                                allMaps.put(allCustomerID, customer);
                            } else {
                                CustomerStat date = allMaps.get(allCustomerID);
                                date.setCount(date.getCount() + visitRecord.getCount());
                                date.addLevelCount(visitRecord.getLevelName(), visitRecord.getCount());
                                date.setAmount(visitRecord.getAmount() + date.getAmount());
                            }
                        }
                        // customer level
                        HashMap<String, CustomerStat> levelMaps = new HashMap<String, CustomerStat>();
                        // For a specific level, the same merge is repeated using only records
                        // whose level name equals the selection.
                        if (!"全部".equals(sift.customerlevel)) {
                            for (VisitRecord visitRecord : records) {
                                if (sift.customerlevel != null && sift.customerlevel.equals(visitRecord.getLevelName())) {
                                    String customerID = visitRecord.getCode();
                                    if (!levelMaps.containsKey(customerID)) {
                                        CustomerStat customer = new CustomerStat();
                                        customer.setCode(visitRecord.getCode());
                                        customer.setCount(visitRecord.getCount());
                                        customer.addLevelCount(visitRecord.getLevelName(), visitRecord.getCount());
                                        customer.setAmount(visitRecord.getAmount());
                                        levelMaps.put(customerID, customer);
                                    } else {
                                        CustomerStat date = levelMaps.get(customerID);
                                        date.setCount(date.getCount() + visitRecord.getCount());
                                        date.addLevelCount(visitRecord.getLevelName(), visitRecord.getCount());
                                        date.setAmount(visitRecord.getAmount() + date.getAmount());
                                    }
                                }
                            }
                        }

                        // buildTree turns each merged map into the list used for ranking, the pie
                        // and the table.
                        List<CustomerStat> allStats = customerModel.buildTree(allMaps);
                        List<CustomerStat> levelStats;

                        if (!"全部".equals(sift.customerlevel)) {
                            levelStats = customerModel.buildTree(levelMaps);
                            if (levelStats != null && levelStats.size() > 0) {
                                List<CustomerStat> topStats;
                                // In department mode with at least two entries, the ranking uses
                                // every entry after the first; otherwise it ranks only the first
                                // entry.
                                if (sift.isDept && levelStats.size() >= 2) {
                                    topStats = levelStats.subList(1, levelStats.size());
                                } else {
                                    topStats = levelStats.subList(0, 1);
                                }
                                BarChartData barChartData = buildRankingData(topStats);
                                serverData.put("PERDAYRANKING", barChartData);
                            }
                        } else {
                            List<CustomerStat> topStats;
                            if (allStats != null && allStats.size() > 0) {
                                if (sift.isDept && allStats.size() >= 2) {
                                    topStats = allStats.subList(1, allStats.size());
                                } else {
                                    topStats = allStats.subList(0, 1);
                                }
                                BarChartData barLevelChartData = buildRankingData(topStats);
                                serverData.put("PERDAYRANKING", barLevelChartData);
                            }
                            // There is no level list in "全部" mode, so LEVEL is not stored.
                            levelStats = null;
                        }

                        if (allStats != null && allStats.size() > 0) {
                            // Pie series come from the level breakdown of the first entry in
                            // allStats.
                            List<CustomerStat.CustomerStatItem> items = allStats.get(0).getLevelItems();
                            // all level items
                            ArrayList<PieSerie> series = new ArrayList<PieSerie>();
                            int total = 0;
                            for (int i = 0; i < items.size(); i++) {
                                CustomerStat.CustomerStatItem tempItem = items.get(i);
                                PieSerie serie = new PieSerie();
                                String levelName = tempItem.getName();
                                serie.setName(levelName);
                                // The series for the selected level is flagged, and the flag is
                                // carried into its PieSlice.
                                if (sift.customerlevel != null && sift.customerlevel.equals(levelName)) {
                                    serie.setIsSelected(true);
                                }
                                serie.setNum(tempItem.getNum());
                                total += tempItem.getNum();
                                series.add(serie);
                            }

                            // With no counts, every percent is 0 and no slices are added below.
                            if (total == 0) {
                                for (int i = 0, size = series.size(); i < size; i++) {
                                    PieSerie pieSerie = series.get(i);
                                    pieSerie.setPercent(0);
                                }
                            } else {
                                int sum = 100;
                                for (int i = 0, size = series.size(); i < size; i++) {
                                    PieSerie pieSerie = series.get(i);
                                    float percentage = (1.0f * pieSerie.getNum()) / ((1.0f) * total);
                                    // Each share is rounded half-up to a whole percent, and any
                                    // nonzero share that rounds to 0 is raised to 1 while budget remains,
                                    // so every nonzero level keeps a visible slice. For example,
                                    // counts 1, 1 and 1 give 33.33 each, which rounds to 33, 33
                                    // and 33.
                                    int percent = new BigDecimal(String.valueOf(percentage * 100)).setScale(0, 4).intValue();
                                    if (sum > 0 && percent < 1 && pieSerie.getNum() > 0) {
                                        percent = 1;
                                    }
                                    sum -= percent;
                                    pieSerie.setPercent(percent);
                                }
                                int sumFinal = 0;
                                for (PieSerie serie : series) {
                                    sumFinal += serie.getPercent();
                                }
                                // Any rounding shortfall goes to the first series: 33, 33 and 33
                                // sum to 99, so the first becomes 34. A sum above 100 is left as
                                // is.
                                if (sumFinal < 100) {
                                    PieSerie serie = series.get(0);
                                    int percent = serie.getPercent() + (100 - sumFinal);
                                    serie.setPercent(percent);
                                }
                            }

                            // One color per series by position; the same color is used for its
                            // slice.
                            int[] colors = NumberUtil.getColors(series.size());
                            for (int i = 0, size = series.size(); i < size; i++) {
                                PieSerie pieSerie = series.get(i);
                                int color = colors[i];
                                pieSerie.setColor(color);
                            }

                            ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
                            for (int i = 0, size = series.size(); i < size; i++) {
                                int slice = series.get(i).getPercent();
                                // Zero-percent series stay in the series list but get no slice, so
                                // slices can be shorter than series.
                                if (slice > 0) {
                                    slices.add(new PieSlice(slice * 1.0f,
                                            series.get(i).getColor(), series.get(i).isSelected()));
                                }
                            }
                            ArrayList<Object> pieObjs = new ArrayList<Object>();
                            // Stored as a two-element list, with series first and slices second.
                            pieObjs.add(series);
                            pieObjs.add(slices);
                            serverData.put("PIEDATA", pieObjs);
                        }

                        if (allStats != null && allStats.size() > 0) {
                            // MAIN holds the full customer list; LEVEL is added only when a
                            // specific level is selected and holds whatever buildTree returned for
                            // the level map.
                            serverData.put("MAIN", allStats);

                            if (!"全部".equals(sift.customerlevel)) {
                                serverData.put("LEVEL", levelStats);
                            }
                        }
                    }

                    // A response with no visits and no records still returns an empty map, which
                    // applyResult handles as a successful load.
                    return serverData;
                }
            } catch (Exception e) {
                // Any exception while building the request, calling the server or aggregating
                // yields null.
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * Runs the base post-execute step first, then gives the same map and sift to each fragment
         * that is still attached and calls switchFragment. A null result hides the current
         * fragment instead. The loading indicator is dismissed in both cases.
         */
        protected void applyResult(HashMap<String, Object> serverData)
        {
            super.onPostExecute(serverData);

            if (serverData != null) {
                if (chartFragment != null && !chartFragment.isDetached()) {
                    chartFragment.loadData(serverData, sift);
                }
                if (tableFragment != null && !tableFragment.isDetached()) {
                    tableFragment.loadData(serverData, sift);
                }
                switchFragment();
            } else {
                hideCurrentFragment();
            }

            dismissLoading();
        }
    }
}
