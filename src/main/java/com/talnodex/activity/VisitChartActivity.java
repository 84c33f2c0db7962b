/*
 * Displays visit registration statistics either as a ranking bar chart or as a table. The two
 * views are fragments in one container, swapped with animations to match sift.type. A ReportSift
 * taken from the intent, from saved state or from a default drives the description line and the
 * VisitDataManager. SummaryTask reads summary rows and point averages off the main thread and
 * scales them into bar percentages. On the main thread it hands them to both fragments and calls
 * switchChart. ChartHandler, the menu and the inherited needRefresh flag decide when that task
 * starts, and pause and destroy cancel it and clear pending messages.
 */
package com.talnodex.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.VisitPointSort;
import com.talnodex.dao.VisitSummaryTable;
import com.talnodex.report.ReportBaseActivity;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.visit.ReportVisitMenuFragment;
import com.talnodex.report.module.visit.VisitDataManager;
import com.talnodex.report.module.visit.VisitRankingBarFragment;
import com.talnodex.report.module.visit.VisitRankingFormFragment;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.IssueWaringActivity;
import com.talnodex.util.ChartAxisUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 拜访登记 统计图/表 界面
 *
 */
@Deprecated
public class VisitChartActivity extends ReportBaseActivity implements View.OnClickListener {

    private TextView backButton;
    private TextView refreshButton;
    private TextView menuButton;
    private TextView warningButton;
    private TextView descView;
    private View maskView;
    private Fragment currentFragment;
    private VisitRankingBarFragment barFragment;
    private VisitRankingFormFragment formFragment;
    private ReportVisitMenuFragment menuFragment;
    /**
     * Shared filter. type picks chart or table, time picks the description and the warning
     * screen's pointType, and isOwner adds department to the description. Saved under "SIFT" and
     * replaced on restore.
     */
    private ReportSift sift;
    /**
     * Rebuilt whenever it is null or its sift is null, in refreshData and SummaryTask, and on
     * restore so it follows the current sift.
     */
    private VisitDataManager dataManager;
    private ChartHandler chartHandler;
    /**
     * At most one task is kept: startSummaryTask cancels the previous one. A cancelled AsyncTask
     * gets onCancelled instead of onPostExecute, so an older task's result is never pushed into
     * the fragments.
     */
    private SummaryTask summaryTask;
    /**
     * Set by SummaryTask from the industry average and sent by the warning button as "average";
     * stays null until a task finds non-empty text.
     */
    private String industryAvgRate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before initSift because the VisitDataManager created there is given this handler.
        chartHandler = new ChartHandler(this);
        setContentView(R.layout.report_visit_ranking);
        initSift();
        initViews();
        initListeners();
        initFragments();
        refreshDisplay();
    }

    private void initSift() {
        // Falls back to type "统计图" and time "昨日", so without an intent filter the bar chart is the
        // target view.
        sift = getIntent().getParcelableExtra("LocationSift");
        if (sift == null) {
            sift = new ReportSift("统计图", "昨日", "", "", false, false);
        }
        dataManager = new VisitDataManager(chartHandler, sift);
    }

    public void initViews() {
        backButton = (TextView) findViewById(R.id.top_left_imgBtn);
        refreshButton = (TextView) findViewById(R.id.tv_location_refresh);
        menuButton = (TextView) findViewById(R.id.tv_location_menu);
        warningButton = (TextView) findViewById(R.id.tv_location_warning);
        descView = (TextView) findViewById(R.id.tv_desc);
        maskView = findViewById(R.id.v_zhezhao);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        warningButton.setOnClickListener(this);
        maskView.setOnClickListener(this);
    }

    private void initFragments() {
        FragmentManager fragmentManager = getFragmentManager();
        // The container already holds a fragment only after recreation. In that case the fields
        // take the restored fragments and currentFragment the one shown.
        Fragment fragment = fragmentManager.findFragmentById(R.id.report_charts_content);
        if (null == fragment) {
            barFragment = new VisitRankingBarFragment();
            formFragment = new VisitRankingFormFragment();
            // The form is added hidden and the bar added last and visible. Both get the tags
            // "form" and "bar" that the recreation branch looks them up by.
            fragmentManager.beginTransaction().add(R.id.report_charts_content, formFragment, "form").hide(formFragment).add(R.id.report_charts_content, barFragment, "bar").commitAllowingStateLoss();
            currentFragment = barFragment;
        } else {
            barFragment = (VisitRankingBarFragment) fragmentManager.findFragmentByTag("bar");
            formFragment = (VisitRankingFormFragment) fragmentManager.findFragmentByTag("form");
            currentFragment = (formFragment != null && !formFragment.isHidden()) ? formFragment : barFragment;
        }
    }

    /**
     * Only updates the description; data arrives later through SummaryTask.
     */
    public void refreshDisplay() {
        updateDescription();
    }

    private void addBarFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        barFragment = new VisitRankingBarFragment();
        ft.add(R.id.report_charts_content, barFragment);
        if (formFragment != null) {
            ft.hide(formFragment);
        }
        ft.commitAllowingStateLoss();
    }

    private void addFormFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        formFragment = new VisitRankingFormFragment();
        ft.add(R.id.report_charts_content, formFragment).hide(formFragment).commitAllowingStateLoss();
    }

    /**
     * Makes sure both fragments exist, then acts only when the visible fragment disagrees with
     * sift.type. Bar visible with "统计表" slides to the table, and table visible with "统计图" slides
     * back. Every other combination, including a type that is neither, leaves the screen as it is,
     * so repeated calls change nothing.
     */
    private void switchChart() {

        if (barFragment == null) {
            addBarFragment();
        }

        if (formFragment == null) {
            addFormFragment();
        }

        if (currentFragment == null) {
            currentFragment = barFragment;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (currentFragment == barFragment && "统计表".equals(sift.type)) {
            ft.setCustomAnimations(R.animator.short_menu_pop_right_in, R.animator.short_menu_pop_left_out);

            ft.hide(barFragment).show(formFragment).commitAllowingStateLoss();
            currentFragment = formFragment;
        } else if (currentFragment == formFragment && "统计图".equals(sift.type)) {
            ft.setCustomAnimations(R.animator.short_menu_pop_left_in, R.animator.short_menu_pop_right_out);
            ft.hide(formFragment).show(barFragment).commitAllowingStateLoss();
            currentFragment = barFragment;
        }
    }

    @Override
    public void updateDeptVisibility() {
        // Recomputes the summary straight away through a new task.
        startSummaryTask();
    }

    @Override
    protected void onPause() {
        if (summaryTask != null && !summaryTask.isCancelled()) {
            summaryTask.cancel(true);
        }
        // A pending refresh is kept for onResume instead of starting a task while paused.
        boolean pendingRefresh = needRefresh;
        needRefresh = false;
        // hideMenu starts a task when needRefresh is set. Clearing the flag around the call stops
        // that during pause, and restoring it lets onResume start the task once.
        hideMenu();
        needRefresh = pendingRefresh;
        // Drops pending messages, including the self-repeating code 0, so nothing switches or
        // starts a task while paused; nothing here posts code 0 again on resume.
        chartHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            startSummaryTask();
        }
    }

    @Override
    protected void onDestroy() {
        if (summaryTask != null && !summaryTask.isCancelled()) {
            summaryTask.cancel(true);
        }
        summaryTask = null;
        chartHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                closeActivity();
                break;
            case R.id.tv_location_menu:
                showMenu();
                break;
            case R.id.tv_location_refresh:
                refreshData();
                break;
            case R.id.tv_location_warning:
                Intent toWaring = new Intent();
                toWaring.setClass(VisitChartActivity.this, IssueWaringActivity.class);
                // pointType is "0" for time "昨日", "1" for "本周" and "2" for any other time.
                // "average" is added only after a task has stored non-empty industry text.
                toWaring.putExtra("jumpType", "1");
                if (!TextUtils.isEmpty(industryAvgRate)) {
                    toWaring.putExtra("average", "" + industryAvgRate);
                }
                if (sift.time.equals("昨日")) {
                    toWaring.putExtra("pointType", "0");
                } else if (sift.time.equals("本周")) {
                    toWaring.putExtra("pointType", "1");
                } else {
                    toWaring.putExtra("pointType", "2");
                }
                startActivity(toWaring);
                break;
            case R.id.v_zhezhao:
                hideMenu();
                break;
            default:
                break;
        }
    }

    private void closeActivity() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled here. An open menu gets first
        // chance through handleBackPressed; if there is no menu or it doesn't consume the event,
        // the activity closes. The event is consumed either way, and repeats and other keys go to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (menuFragment == null || !menuFragment.handleBackPressed()) {
                closeActivity();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    private void refreshData() {
        // Shown before syncing; SummaryTask's onPreExecute skips showing it again while it is
        // still up.
        showLoading("正在刷新数据...");

        if (dataManager == null || dataManager.getSift() == null) {
            dataManager = new VisitDataManager(chartHandler, sift);
        }

        dataManager.syncData();
    }

    @Override
    public void loadSift() {
        // Cancels any running sync of the data manager and reloads nothing itself.
        if (dataManager != null)
            dataManager.cancelSync();
    }

    private void startSummaryTask() {
        // Cancels a task that is still running so only the newest task's result reaches
        // onPostExecute.
        if (summaryTask != null && !summaryTask.isCancelled()) {
            summaryTask.cancel(true);
        }

        summaryTask = new SummaryTask();
        summaryTask.execute();
    }

    private void showMenu() {
        // Adds the menu only when none is showing. The mask becomes visible so a tap outside the
        // menu reaches onClick and calls hideMenu.
        if (menuFragment == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.animator.short_menu_pop_bottom_in, R.animator.short_menu_pop_bottom_out);
            menuFragment = new ReportVisitMenuFragment();
            ft.replace(R.id.fl_menu_content, menuFragment);
            ft.commitAllowingStateLoss();
            maskView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMenu() {
        if (menuFragment != null) {
            maskView.setVisibility(View.GONE);
            getFragmentManager().beginTransaction().remove(menuFragment).commitAllowingStateLoss();
            menuFragment = null;
            // Pops every back stack entry (inclusive of the first), in addition to removing the
            // menu fragment directly.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Checked even when no menu was open, so a flag already set also starts a task from here.
        if (needRefresh) {
            needRefresh = false;

            // 切换完部门关闭menu自动刷新数据
            startSummaryTask();
        }
    }

    private void updateDescription() {
        // With isOwner and time "昨日", the text is "昨日，" followed by the department, using a
        // full-width comma; otherwise only the time is shown.
        if (sift.isOwner) {
            descView.setText(sift.time + "，" + sift.department);
        } else {
            descView.setText(sift.time);
        }
    }

    @Override
    public ReportSift getSift() {
        return sift;
    }

    static class ChartHandler extends Handler {

        private WeakReference<VisitChartActivity> activityRef;

        public ChartHandler(VisitChartActivity activity) {
            activityRef = new WeakReference<VisitChartActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // The activity is held weakly so queued messages don't keep it alive; messages are
            // dropped once it is gone or finishing.
            VisitChartActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                // Code 0 switches the chart and then posts itself again after 2000 ms, so once one
                // arrives the check repeats every two seconds until onPause or onDestroy removes
                // it.
                case 0: {
                    activity.switchChart();
                    sendEmptyMessageDelayed(0, 2000);
                    break;
                }
                case 1048592: {
                    activity.startSummaryTask();
                    break;
                }
            }
        }
    }

    private class SummaryTask extends AsyncTask<Void, Void, ArrayList> {
        @Override
        protected ArrayList doInBackground(Void... params) {

            // Returns early when already cancelled; onPostExecute is then not called.
            if (isCancelled()) {
                return null;
            }

            if (dataManager == null || dataManager.getSift() == null) {
                dataManager = new VisitDataManager(chartHandler, sift);
            }
            ArrayList<VisitSummaryTable> summaryTables = dataManager.getSummaryTable();
            VisitPointSort visitPoint = dataManager.queryPointSort();
            // The result is a two-element list: the raw rows at index 0 for the table and the
            // BarChartData at index 1. onPostExecute relies on exactly that size and order. Empty
            // or null rows give null.
            if (summaryTables != null && summaryTables.size() > 0) {
                ArrayList<Object> list = new ArrayList<Object>();
                list.add(summaryTables);
                BarChartData chartData = new BarChartData(false);
                ArrayList<String> names = new ArrayList<String>();
                ArrayList<String> texts = new ArrayList<String>();
                ArrayList<Integer> datas = new ArrayList<Integer>();
                ArrayList<Float> floats = new ArrayList<Float>();

                for (VisitSummaryTable summaryTable : summaryTables) {
                    names.add(summaryTable.getName());
                    // A "---" row shows the text "0" and a bar value of 0.
                    if (summaryTable.getVisitPoint().equals("---")) {
                        texts.add("0");
                        floats.add(0f);
                    } else {
                        texts.add(summaryTable.getVisitPoint());
                        floats.add(parseFloatSafe(summaryTable.getVisitPoint()));
                    }
                }
                String enterprise = visitPoint.getIndustryAvgRate();

                String enterpriseAvgRate = visitPoint.getEnterpriseAvgRate();


                float bigSplit = 0f;
                // Starts from the first row's point and raises it to either average if that is
                // larger. For example, first row 4.2, enterprise 3.0 and industry 5.1 give 5.1. If
                // the first row is "---", bigSplit stays 0.
                if (!summaryTables.get(0).getVisitPoint().equals("---")) {
                    bigSplit = parseFloatSafe(summaryTables.get(0).getVisitPoint());     // 求最大分值档
                    float max = 0f;

                    if (!TextUtils.isEmpty(enterprise) && !enterprise.equals("---")) {
                        max = parseFloatSafe(enterprise);
                    }
                    float max2nd = 0f;
                    if (!TextUtils.isEmpty(enterpriseAvgRate) && !enterpriseAvgRate.equals("---")) {
                        max2nd = parseFloatSafe(enterpriseAvgRate);
                    }
                    if (max2nd > bigSplit) {
                        bigSplit = max2nd;
                    }
                    if (max > bigSplit) {
                        bigSplit = max;
                    }
                }

                float totalSplit = bigSplit;
                // The last axis value from ChartAxisUtil becomes the 100% mark, so bars are scaled
                // to the axis top rather than the raw maximum; an empty or null axis leaves
                // bigSplit. For example, a last axis value of 6 and a row of 4.2 give
                // (int)(4.2/6*100) = 70.
                List<Float> axis = ChartAxisUtil.getAxisValues(0.0, bigSplit, 9);
                if (null != axis && axis.size() > 0)
                    totalSplit = axis.get(axis.size() - 1);

                for (Float splitTime : floats) {
                    datas.add(calcPercent(splitTime, totalSplit));
                }
                ArrayList<GrayBarItem> grayBarItems = new ArrayList<GrayBarItem>();
                // Adds the enterprise average line first (colour 01), then the industry line
                // (colour 02). Each line is labelled with its raw text, so "---" gives a line at
                // 0% labelled "---".
                if (!TextUtils.isEmpty(enterpriseAvgRate)) {
                    float enterpriseAvg = parseFloatSafe(enterpriseAvgRate);
                    GrayBarItem grayBarItem = new GrayBarItem(calcPercent(enterpriseAvg, totalSplit), getResources().getColor(R.color.report_visit_bar_horline_01), enterpriseAvgRate);
                    grayBarItems.add(grayBarItem);
                }
                if (!TextUtils.isEmpty(enterprise)) {
                    // Stored here for the warning button; this write happens on the background
                    // thread.
                    VisitChartActivity.this.industryAvgRate = enterprise;
                    float enterpriseAvg = parseFloatSafe(enterprise);
                    GrayBarItem grayBarItem = new GrayBarItem(calcPercent(enterpriseAvg, totalSplit), getResources().getColor(R.color.report_visit_bar_horline_02), enterprise);
                    grayBarItems.add(grayBarItem);
                }
                if (grayBarItems.size() > 0)
                    chartData.setGrayBarItems(grayBarItems);
                chartData.setNames(names);
                chartData.setTexts(texts);
                chartData.setPercents(datas);

                list.add(chartData);
                return list;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // refreshData may already show the loading view, so it is shown only when absent.
            if (!isLoading())
                showLoading("正在刷新数据...");
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            if (arrayList != null && arrayList.size() == 2) {
                ArrayList<VisitSummaryTable> summaryTables = (ArrayList<VisitSummaryTable>) arrayList.get(0);
                BarChartData barChartData = (BarChartData) arrayList.get(1);
                // Each fragment is updated only when it exists and isn't detached; the table gets
                // the rows only, and the bar chart gets the rows and the chart data.
                if (barFragment != null && !barFragment.isDetached()) {
                    barFragment.updateData(barChartData, summaryTables);
                }
                if (formFragment != null && !formFragment.isDetached()) {
                    formFragment.updateData(summaryTables);
                }
            }
            // Runs even for a null result, so the description, the loading view and the chart view
            // always follow the current sift when a task ends.
            updateDescription();
            hideLoading();
            switchChart();
        }
    }

    /**
     * Text that is not a number gives 0 instead of throwing; for example "3.5" gives 3.5 and "---"
     * gives 0.
     */
    private float parseFloatSafe(String value) {
        float category = 0f;
        try {
            category = Float.valueOf(value);
        } catch (NumberFormatException e) {
        }
        return category;
    }

    /**
     * Returns first divided by second times 100, truncated toward zero; for example (2.5, 6) gives
     * 41.
     */
    private int calcPercent(float total, float part) {
        return (int) (total / part * 100);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The filter is stored under "SIFT" so onRestoreInstanceState can bring it back.
        outState.putParcelable("SIFT", sift);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore runs after onCreate, so a saved filter overrides the intent one. The data
        // manager is rebuilt so later syncs and tasks use that filter.
        if (savedInstanceState.getParcelable("SIFT") != null) {
            sift = savedInstanceState.getParcelable("SIFT");
            dataManager = new VisitDataManager(chartHandler, sift);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
