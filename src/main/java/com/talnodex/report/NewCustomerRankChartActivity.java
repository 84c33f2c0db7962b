/*
 * Shows a new-customer ranking report as either a bar chart or a table, filtered by time range,
 * department and view type. The base activity drives the screen through the overridden hooks; a
 * popup choice in onSiftSelected updates the shared sift object and then calls loadData, which
 * runs a RankDataTask. The task builds a JSON request from sift and turns the reply into pie, bar
 * and list data in one map. onRankLoaded hands that map to both fragments before switching the
 * visible one. RankHandler re-posts message 0 to itself, so once that message is sent
 * switchFragment runs every two seconds.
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
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.net.RequestBuilder;
import com.talnodex.http.RequestParams;
import com.talnodex.report.model.ReportCell;
import com.talnodex.report.model.PieItem;
import com.talnodex.report.model.ReportResponse;
import com.talnodex.report.model.RankItem;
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

/**
 * Activity for the new-customer rank report; it handles clicks on its own filter bar, title bar
 * and refresh views itself.
 */
@NickName("xzkhphb")
public class NewCustomerRankChartActivity extends BaseReportActivity implements View.OnClickListener {

    /**
     * Tappable rows of the filter bar; each one opens its popup menu from onClick.
     */
    private RelativeLayout timeSiftLayout;

    private RelativeLayout deptSiftLayout;

    private RelativeLayout typeSiftLayout;

    /**
     * Labels showing the current time, department and view-type choices, rewritten from sift by
     * refreshData.
     */
    private TextView timeSiftText;

    private TextView deptSiftText;

    private TextView typeSiftText;

    private TextView backButton;

    private TextView titleText;

    /**
     * Tapping this text calls loadData directly, without going through a menu.
     */
    private TextView refreshText;

    private ImageView shareButton;

    /**
     * Takes the filter from the launching intent under "LocationSift" and builds a default only
     * when none was passed: view type 统计图 and time 本月, with the fifth argument true only when the
     * session owner flag is "1".
     */
    @Override
    protected void initSift() {
        sift = getIntent().getParcelableExtra("LocationSift");
        if (sift == null) {
            if ("1".equals(UserSession.getOwnerFlag())) {
                sift = new ReportSift("统计图", "本月", "", "", true, false);
            } else {
                sift = new ReportSift("统计图", "本月", "", "", false, false);
            }
        }
    }

    /**
     * The returned handler is static and holds the activity only through a weak reference, so a
     * queued delayed message does not keep a closed activity reachable.
     */
    @Override
    protected Handler createHandler() {
        return new RankHandler(this);
    }

    private static class RankHandler extends Handler {
        private WeakReference<NewCustomerRankChartActivity> activityRef;

        public RankHandler(NewCustomerRankChartActivity activity) {
            this.activityRef = new WeakReference<NewCustomerRankChartActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewCustomerRankChartActivity activity = this.activityRef.get();
            // Dropping the message here also ends the two-second loop, because nothing is
            // re-posted once the activity is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.switchFragment();
                    // Re-posting itself makes the fragments alternate every 2000 ms for as long as
                    // the activity lives.
                    sendEmptyMessageDelayed(0, 2000);
                    break;
                // This message code triggers a reload only.
                case 0x00100010:
                    activity.loadData();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The layout must contain every view id that initViews looks up.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.report_visit_rank;
    }

    @Override
    protected void initExtras() {
        initDepartmentSift();
    }

    @Override
    protected void initViews() {
        backButton = (TextView) findViewById(R.id.top_left_imgBtn);
        titleText = (TextView) findViewById(R.id.top_activity_name);
        timeSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_time);
        deptSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_dep);
        typeSiftLayout = (RelativeLayout) findViewById(R.id.rl_sift_type);

        timeSiftText = (TextView) findViewById(R.id.tv_sift_time);
        deptSiftText = (TextView) findViewById(R.id.tv_sift_dep);
        refreshText = (TextView) findViewById(R.id.tv_click_refresh);

        typeSiftText = (TextView) findViewById(R.id.tv_sift_type);
        shareButton = (ImageView) findViewById(R.id.iv_share);

        // popMenuContainer is the mask behind the popup; onClick closes the popup when it is
        // tapped.
        popMenuContainer = findViewById(R.id.sift_zhezhao);
        titleText.setText("新增客户排行榜");

    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        timeSiftLayout.setOnClickListener(this);
        deptSiftLayout.setOnClickListener(this);
        typeSiftLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        popMenuContainer.setOnClickListener(this);
        refreshText.setOnClickListener(this);
    }

    /**
     * Only owners see the department row, and isDept is forced to match, so loadRankData sends
     * deptCode only for owners.
     */
    @Override
    protected void bindChartData() {
        if (sift.isOwner) {
            deptSiftLayout.setVisibility(View.VISIBLE);
            sift.isDept = true;
        } else {
            deptSiftLayout.setVisibility(View.GONE);
            sift.isDept = false;
        }
    }

    @Override
    protected void refreshData() {
        // For 历史数据 the label shows the formatted history_month rather than the option text.
        if ("历史数据".equals(sift.time)) {
            timeSiftText.setText(DensityUtil.formatMonth(sift.history_month));
        } else {
            timeSiftText.setText(sift.time);
        }
        // The department label is set only for owners, because the row is hidden for everyone
        // else.
        if (sift.isOwner) {
            deptSiftText.setText(sift.department);
        }
        typeSiftText.setText(sift.type);
    }

    /**
     * Both fragments receive every loaded map through loadData in onRankLoaded, so switching
     * between them needs no new request.
     */
    @Override
    protected BaseReportFragment createChartFragment() {
        return VisitRankBarFragment.newInstance(1);
    }

    @Override
    protected BaseReportFragment createTableFragment() {
        return VisitRankFormFragment.newInstance(1);
    }

    /**
     * Returns a new RankDataTask on each call.
     */
    @Override
    protected CancelableAsyncTask createLoadTask() {
        return new RankDataTask();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the analytics agent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.rl_sift_time:
                UserTrackLogger.trackClick("sj");
                // The menu order fixes the indexes matched below: 本周 is 1, 本月 2, 上月 3 and 历史数据 4,
                // while 昨日 and any unknown time fall back to 0.
                ArrayList<MenuItem> timeMenuItems = new ArrayList<MenuItem>();
                timeMenuItems.add(new MenuItem(false, "昨日", null));
                timeMenuItems.add(new MenuItem(false, "本周", null));
                timeMenuItems.add(new MenuItem(false, "本月", null));
                timeMenuItems.add(new MenuItem(false, "上月", null));
                timeMenuItems.add(new MenuItem(false, "历史数据", sift.time, null));

                ArrayList<Integer> curTimePosIds = new ArrayList<Integer>(1);
                if ("本周".equals(sift.time)) {
                    curTimePosIds.add(1);
                } else if ("本月".equals(sift.time)) {
                    curTimePosIds.add(2);
                } else if ("上月".equals(sift.time)) {
                    curTimePosIds.add(3);
                } else if ("历史数据".equals(sift.time)) {
                    curTimePosIds.add(4);
                } else {
                    curTimePosIds.add(0);
                }

                // The last argument is 1, 2 and 3 for the time, department and type menus, which
                // matches the siftType branches of onSiftSelected.
                showPopMenu(timeSiftText, timeMenuItems, 1, null, "时间", curTimePosIds, 1);

                break;
            case R.id.rl_sift_dep:
                UserTrackLogger.trackClick("bm");
                // The department tree is built from the app's organizations on first use and
                // cached in sift, so later opens reuse it.
                if (sift.departmentMenuItem == null) {
                    sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance().getOrganizations());
                }
                ArrayList<MenuItem> depItems = new ArrayList<MenuItem>();
                depItems.add(sift.departmentMenuItem);
                // Marks the entries that match the current department code as selected.
                ArrayList<Integer> curDepItemIds = sift.findSelectedPositions(sift.code, sift.departmentMenuItem);
                showPopMenu(deptSiftText, depItems, 11, null, "部门", curDepItemIds, 2);
                break;
            case R.id.rl_sift_type:
                UserTrackLogger.trackClick("tb");
                ArrayList<Integer> curTypePosIds = new ArrayList<Integer>();
                // Index 1 marks 统计图, 2 marks 统计表, and 0 marks any other type.
                if ("统计图".equals(sift.type)) {
                    curTypePosIds.add(1);
                } else if ("统计表".equals(sift.type)) {
                    curTypePosIds.add(2);
                } else {
                    curTypePosIds.add(0);
                }

                showPopMenu(typeSiftText, null, 12, null, "图表", curTypePosIds, 3);
                break;
            case R.id.iv_share:
                UserTrackLogger.trackClick("fx");
                ShareUtil.shareScreen(NewCustomerRankChartActivity.this);
                break;
            case R.id.top_left_imgBtn:
                UserTrackLogger.trackClick("fh");
                finishPage();
                break;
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

    /**
     * Applies a popup choice to sift. Time and department choices fall through to close the menu,
     * reload and relabel. Picking 历史数据 opens dialog 0 and leaves sift.time unchanged. A view-type
     * change only swaps fragments and relabels, with no network request.
     */
    @Override
    public void onSiftSelected(final ArrayList items, String label, int siftType) {
        if (siftType == 1) {
            String str = (String) items.get(0);
            if ("历史数据".equals(str)) {
                showDialog(0);
                return;
            } else {
                sift.time = str;
            }
        } else if (siftType == 2) {
            // An empty department selection changes nothing, yet still triggers the reload below.
            if (null != items && items.size() > 0) {
                sift.isDept = true;
                MenuItem item = (MenuItem) items.get(0);
                sift.department = item.getName();
                sift.code = item.getCode();
            }
        } else if (siftType == 3) {
            sift.type = (String) items.get(0);
            hidePopMenu();
            // A switch happens only while a fragment is showing; after a failed load the fragment
            // is hidden and nothing is switched here.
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

    /**
     * Loads the rank report: doInBackground builds and sends the request and converts the reply
     * into a map, then onPostExecute passes the result to onRankLoaded.
     */
    private class RankDataTask extends CancelableAsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Avoids stacking a second loading dialog when one is already up.
            if (!isLoadingShowing()) {
                showLoading("正在刷新数据...");
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            return loadRankData((Void[]) params);
        }

        protected HashMap<String, Object> loadRankData(Void... params) {
            // A cancelled task returns null, which onRankLoaded treats like a failed load.
            if (isCancelled()) {
                return null;
            }
            // Builds the department tree the same way as the department click handler, so it
            // exists even if that menu was never opened.
            if (sift.departmentMenuItem == null) {
                sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance().getOrganizations());
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "v43CustomerAddRankReport");
                jsonObject.put("deviceId", UserSession.getDeviceId());
                jsonObject.put("entCode", UserSession.getEntCode());
                jsonObject.put("onlyHomePage", 0);
                if (sift.isDept) {
                    jsonObject.put("deptCode", sift.code);
                }
                // Maps the displayed time option to the server's dateType; historyMonth also
                // carries the chosen month, and an unrecognised time adds no dateType at all.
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
                final String url = AppConfig.getReportUrl();
                RequestParams requestParams = new RequestParams();
                // The whole JSON request travels as one string parameter named downlinkReqStr.
                requestParams.put("downlinkReqStr", jsonObject.toString());
                final ReportResponse reportResponse = NetClient.getObject(this,
                        RequestBuilder.build(true, url, requestParams), "report_visit", ReportResponse.class, true);
                // A non-null response always yields a map, even when both lists are empty; in that
                // case the map has neither key.
                if (reportResponse != null) {
                    HashMap<String, Object> dataMap = new HashMap<String, Object>();
                    List<PieItem> customers = reportResponse.getPieItems();
                    if ((customers != null) && customers.size() > 0) {
                        // One color per pie item, shared by its series entry and its slice, so the
                        // legend and the chart match.
                        int colors[] = NumberUtil.getColors(customers.size());
                        List<PieSerie> series = new ArrayList<PieSerie>();
                        List<PieSlice> slices = new ArrayList<PieSlice>();
                        int sizet = customers.size();
                        for (int i = 0; i < sizet; i++) {
                            PieItem dp = customers.get(i);
                            PieSerie serie = new PieSerie();
                            serie.setName(dp.getName());// name
                            serie.setNum(NumberUtil.parseInt(dp.getNum()));
                            serie.setPercent(NumberUtil.parseInt(dp.getPercent()));
                            serie.setColor(colors[i]);// color
                            series.add(serie);
                            int perct = serie.getPercent();
                            // Only items with a positive percent get a slice, so slices can be shorter
                            // than series.
                            if (perct > 0) {
                                slices.add(new PieSlice(perct * 1.0f, colors[i]));
                            }
                        }
                        // PIEDATA is a two-element list: the series at index 0 and the slices at
                        // index 1.
                        List<Object> pieData = new ArrayList<Object>();
                        pieData.add(series);
                        pieData.add(slices);

                        dataMap.put("PIEDATA", pieData);
                    }

                    List<RankItem> records = reportResponse.getRankItems();
                    if ((records != null) && records.size() > 0) {
                        List<RankBarItem> rbs0 = new ArrayList<RankBarItem>();
                        List<ReportCell> records0 = new ArrayList<ReportCell>();
                        // If the first record is named 合计, it becomes the leading table cell and
                        // is removed, and the next record's value becomes total0; otherwise the
                        // first record's own value is total0. Example: records [合计 10, A 4, B 2]
                        // give total0 4, bar ratios A 1.0 and B 0.5, and table rows 合计, A, B.
                        RankItem rd0 = records.get(0);
                        String name0 = rd0.getName();
                        int total0;
                        ReportCell cell0 = null;
                        if ("合计".equals(name0)) {
                            if (name0.length() >= 5) {
                                name0 = name0.substring(0, 3) + "..";
                            }
                            // When the total row's state is "0", its count is appended in
                            // parentheses to the table label.
                            if ("0".equals(rd0.getState())) {
                                name0 = name0 + "(" + rd0.getCount() + ")";
                            }

                            cell0 = new ReportCell();
                            cell0.setName(name0);
                            cell0.setValue(rd0.getValue());

                            RankItem rdT0 = records.size() > 1 ? records.get(1) : null;
                            if (rdT0 != null) {
                                total0 = NumberUtil.parseInt(rdT0.getValue());
                            } else {
                                total0 = 0;
                            }
                            records.remove(0);
                        } else {
                            total0 = NumberUtil.parseInt(rd0.getValue());
                        }

                        int size = records.size();
                        for (int i = 0; i < size; i++) {
                            RankItem rd = records.get(i);
                            // Rows named 合计 are left out of both lists, and the printed rank comes
                            // from the loop index i.
                            if (!"合计".equals(rd.getName())) {
                                ReportCell rc = new ReportCell();
                                String name = rd.getName();
                                String value = rd.getValue();
                                RankBarItem rb = new RankBarItem();

                                rc.setName(name);
                                rc.setValue(value);

                                records0.add(rc);

                                // Ranks below 10 get a leading space so that one- and two-digit
                                // ranks line up: i 0 gives " 1 A" and i 9 gives "10 J".
                                rb.setName((i < 9 ? " " : "") + (i + 1) + " " + name);
                                rb.setValue(value);
                                // Each bar's ratio is its value divided by total0, computed in
                                // float arithmetic.
                                rb.setRatio((float) NumberUtil.parseInt(value) / total0);
                                rb.setSelected(false);
                                rb.setExtraValue(NumberUtil.parseInt(rd.getExtraValue()));
                                // Every bar gets the same new-customer color from resources.
                                rb.setColor(SOSApplication.getAppContext().getResources().getColor(R.color.report_customer_new));
                                rbs0.add(rb);
                            }
                        }

                        // The total cell is inserted only after the loop, so it heads the table
                        // but never appears as a bar.
                        if (cell0 != null) {
                            records0.add(0, cell0);
                        }

                        dataMap.put("RANKDATA", rbs0);
                        dataMap.put("LISTDATA", records0);
                    }
                    return dataMap;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            onRankLoaded((HashMap<String, Object>) result);
        }

        /**
         * Feeds the same map and sift to each fragment that is still attached, then lets
         * switchFragment pick the visible one. A null result hides the current fragment instead.
         * The loading dialog is dismissed in both cases.
         */
        protected void onRankLoaded(HashMap<String, Object> result) {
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
    }
}
