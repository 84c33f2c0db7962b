/*
 * Shows gray-point statistics for locations as a bar chart and a table, held as two fragments in
 * one container with one shown and the other hidden. onCreate reads the ReportSift filter from the
 * intent, builds a LocationSumController that reports back through UiMessageHandler, adds or
 * reclaims the fragments and writes the header text. A RefreshDataTask summarizes the time range
 * off the main thread, hands the summaries to both fragments, and then switchChartFragment shows
 * the table or the chart according to sift.type. Refreshes start from the handler's message, from
 * updateDeptVisibility, from hideMenu when needRefresh is set, and from onResume; onPause and
 * onDestroy cancel the task and clear queued messages.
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
import com.talnodex.dao.GrayPointSort;
import com.talnodex.dao.SummaryTable;
import com.talnodex.report.ReportBaseActivity;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.location.LocationGrayBarFragment;
import com.talnodex.report.module.location.LocationGrayFormFragment;
import com.talnodex.report.module.location.LocationSumController;
import com.talnodex.report.module.location.ReportLocationMenuFragment;
import com.talnodex.report.view.BarChartData;
import com.talnodex.report.view.GrayBarItem;
import com.talnodex.sales.R;
import com.talnodex.userdefined.warings.IssueWaringActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@Deprecated
public class GrayChatActivity extends ReportBaseActivity implements View.OnClickListener {
    /**
     * Current filter: type picks chart or table, time is the range label, and department is shown
     * only when isOwner; onRestoreInstanceState can replace it after recreation.
     */
    private ReportSift sift;
    private TextView backButton, refreshButton, menuButton, descText, warningButton;
    private View maskView;
    private ReportLocationMenuFragment menuFragment;
    private Fragment currentFragment;
    private LocationGrayBarFragment barFragment;
    private LocationGrayFormFragment formFragment;
    private LocationSumController locationDataLoader;
    private UiMessageHandler uiHandler;

    /**
     * The refresh in flight, if any; startRefreshTask cancels it before starting another so two
     * tasks do not both deliver results.
     */
    private RefreshDataTask refreshTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before initSiftAndLoader, because the loader is given it to post
        // its results back.
        uiHandler = new UiMessageHandler(this);
        setContentView(R.layout.report_location_gray);
        initSiftAndLoader();
        initViews();
        bindClickListeners();
        initFragments();
        refreshHeader();
    }

    private void initSiftAndLoader() {
        sift = getIntent().getParcelableExtra("LocationSift");
        if (sift == null) {
            // Without the intent extra the screen defaults to the chart type and today's range.
            sift = new ReportSift("统计图", "今日", "", "", false, false);
        }
        locationDataLoader = new LocationSumController(uiHandler, sift);
    }

    public void initViews() {
        backButton = (TextView) findViewById(R.id.top_left_imgBtn);
        refreshButton = (TextView) findViewById(R.id.tv_location_refresh);
        menuButton = (TextView) findViewById(R.id.tv_location_menu);
        warningButton = (TextView) findViewById(R.id.tv_location_warning);
        descText = (TextView) findViewById(R.id.tv_desc);
        maskView = findViewById(R.id.v_zhezhao);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        warningButton.setOnClickListener(this);
        maskView.setOnClickListener(this);
    }

    /**
     * Fragments are added only when the container is empty. When it already holds them (the
     * screen made anew from its saved state), the fields take the restored ones and
     * currentFragment the one shown.
     */
    private void initFragments() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.report_charts_content);
        if (fragment == null) {
            barFragment = new LocationGrayBarFragment();
            formFragment = new LocationGrayFormFragment();
            FragmentTransaction ft = fm.beginTransaction();
            // The form is added first and hidden, then the bar, so the chart shows at first; the
            // tags let the else branch find both after recreation, and commitAllowingStateLoss
            // lets the commit go through even after state has been saved.
            ft.add(R.id.report_charts_content, formFragment, "form").hide(formFragment).add(R.id.report_charts_content, barFragment, "bar").commitAllowingStateLoss();
            currentFragment = barFragment;
        } else {
            barFragment = (LocationGrayBarFragment) fm.findFragmentByTag("bar");
            formFragment = (LocationGrayFormFragment) fm.findFragmentByTag("form");
            // If the form was visible when state was saved it stays current, so the next switch
            // compares against the fragment actually shown.
            currentFragment = (formFragment != null && !formFragment.isHidden()) ? formFragment : barFragment;
        }
    }


    public void refreshHeader() {
        updateDescText();
    }

    /**
     * Called only from switchChartFragment when barFragment is null; it adds a new untagged chart
     * and hides the form so the chart is the one visible.
     */
    private void recreateBarFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        barFragment = new LocationGrayBarFragment();
        ft.add(R.id.report_charts_content, barFragment);
        if (formFragment != null) {
            ft.hide(formFragment);
        }
        ft.commitAllowingStateLoss();
    }

    private void recreateFormFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        formFragment = new LocationGrayFormFragment();
        // The new form is added hidden; switchChartFragment later decides whether to show it.
        ft.add(R.id.report_charts_content, formFragment).hide(formFragment).commitAllowingStateLoss();
    }

    /**
     * 切换表格和图
     */
    private void switchChartFragment() {
        // Both fragments are ensured before comparing, and with currentFragment null the chart
        // counts as the one shown.
        if (barFragment == null) {
            recreateBarFragment();
        }
        if (formFragment == null) {
            recreateFormFragment();
        }
        if (currentFragment == null) {
            currentFragment = barFragment;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Switches only when the shown fragment disagrees with sift.type: with the bar shown and
        // type "统计表", the bar is hidden and the form slides in from the right; when they already
        // match, neither branch runs and nothing is committed.
        if (currentFragment == barFragment && "统计表".equals(sift.type)) {
            ft.setCustomAnimations(R.animator.short_menu_pop_right_in, R.animator.short_menu_pop_left_out);
            ft.hide(barFragment).show(formFragment).commitAllowingStateLoss();
            currentFragment = formFragment;
            return;
        }

        if (currentFragment == formFragment && "统计图".equals(sift.type)) {
            ft.setCustomAnimations(R.animator.short_menu_pop_left_in, R.animator.short_menu_pop_right_out);
            ft.hide(formFragment).show(barFragment).commitAllowingStateLoss();
            currentFragment = barFragment;
            return;
        }
    }

    @Override
    public void updateDeptVisibility() {
        // A change of department visibility reruns the summary so the chart, table and header
        // follow the new filter.
        startRefreshTask();
    }

    //--------------------------------生命周期------------------------------------------

    @Override
    protected void onPause() {
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel(true);
        }
        // A pending refresh is kept for onResume instead of starting a task while paused.
        boolean pendingRefresh = needRefresh;
        // hideMenu would start the task itself while needRefresh is set, so the flag is cleared
        // around the call and restored afterwards.
        needRefresh = false;
        hideMenu();
        needRefresh = pendingRefresh;
        // Dropping queued messages keeps the repeating switch and any sync result from reaching a
        // paused screen.
        uiHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            startRefreshTask();
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the background summary, and a cancelled AsyncTask does not
        // get onPostExecute, so no fragment is touched after destruction.
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel(true);
        }
        refreshTask = null;
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //--------------------------------点击事件-----------------------------------------
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                finishPage();
                break;
            case R.id.tv_location_menu:
                showMenu();
                break;
            case R.id.tv_location_refresh:
                refreshData();
                break;
            case R.id.v_zhezhao:
                hideMenu();
                break;
            case R.id.tv_location_warning:
                Intent intent=new Intent();
                intent.setClass(this, IssueWaringActivity.class);
                // The time label sets the warning screen's pointType: "今日" gives "0", "本周" gives
                // "1", and any other label gives "2".
                if(sift.time.equals("今日")){
                    intent.putExtra("pointType","0");//当日
                }else if(sift.time.equals("本周")){
                    intent.putExtra("pointType","1");//当周
                }else{
                    intent.putExtra("pointType","2");//当月
                }

                startActivity(intent);
                break;
        }
    }

    private void finishPage() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // handleBackPress returning true means the menu consumed the press and the page stays;
            // otherwise the page finishes, and held-key repeats go to super.
            if (menuFragment != null && menuFragment.handleBackPress()) {
                //如果菜单打开 优先关掉菜单
            } else {
                finishPage();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void refreshData() {
        showLoading("正在刷新数据...");
        // The loader is rebuilt when missing or when it has lost its filter; the sync result
        // arrives through uiHandler, where message 1048592 starts the summary task.
        if (locationDataLoader == null || locationDataLoader.getSift() == null) {
            locationDataLoader = new LocationSumController(uiHandler, sift);
        }
        locationDataLoader.syncLocationPoints();
    }

    @Override
    public void loadSift() {
        // Only cancels a sync the loader may have running.
        if (locationDataLoader != null) {
            locationDataLoader.cancelSync();
        }
    }

    private void startRefreshTask() {
        if (refreshTask != null && !refreshTask.isCancelled()) {
            refreshTask.cancel(true);
        }
        refreshTask = new RefreshDataTask();
        refreshTask.execute();
    }

    private void showMenu() {
        // A second tap while the menu is open does nothing; the mask shown behind the menu closes
        // it through hideMenu when tapped.
        if (menuFragment == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.short_menu_pop_bottom_in, R.animator.short_menu_pop_bottom_out);
            menuFragment = new ReportLocationMenuFragment();
            ft.replace(R.id.fl_menu_content, menuFragment);
            ft.commitAllowingStateLoss();
            maskView.setVisibility(View.VISIBLE);
        }
    }

    public void hideMenu() {
        if (menuFragment != null) {
            maskView.setVisibility(View.GONE);
            getFragmentManager().beginTransaction().
                    remove(menuFragment).commitAllowingStateLoss();
            menuFragment = null;
            // popBackStack with null and POP_BACK_STACK_INCLUSIVE empties the whole back stack.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A refresh requested while the menu was open runs once it closes; this check runs even
        // when no menu was shown.
        if (needRefresh) {
            needRefresh = false;
            startRefreshTask();
        }
    }

    private void updateDescText() {
        // Owners see range and department joined by a full-width comma, e.g. "本周，" then the
        // department name; others see only the range.
        if (sift.isOwner) {
            descText.setText(sift.time + "，" + sift.department);
        } else {
            descText.setText(sift.time);
        }
    }

    /**
     * 执行 统计，图表显示 的相关操作
     */
    private class RefreshDataTask extends AsyncTask<Void, Void, ArrayList> {

        @Override
        protected ArrayList doInBackground(Void... params) {
            return buildChartData(params);
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            showChartResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps a loading message already shown by refreshData instead of showing a second
            // one.
            if (!isLoading()) {
                showLoading("正在刷新数据...");
            }
        }

        /**
         * 构造表格图数据
         */
        protected ArrayList buildChartData(Void... params) {
            ArrayList result = null;
            // A task already cancelled returns null without summarizing.
            if (!isCancelled()) {
                if (locationDataLoader == null || locationDataLoader.getSift() == null) {
                    locationDataLoader = new LocationSumController(uiHandler, sift);
                }
                //汇总
                ArrayList<SummaryTable> summarys = locationDataLoader.summarizeTimeRange();
                GrayPointSort sort = locationDataLoader.getGrayPointSort();
                // Only a non-empty summary yields a result: a two-element list with the
                // SummaryTable list at index 0 and the BarChartData at index 1, the layout
                // showChartResult relies on.
                if (summarys != null && summarys.size() > 0) {
                    result = new ArrayList();
                    //table list 数据
                    result.add(summarys);

                    //chart 数据
                    BarChartData barChartData = new BarChartData(false);
                    ArrayList<String> names = new ArrayList<String>();
                    ArrayList<String> rates = new ArrayList<String>();
                    ArrayList<Integer> values = new ArrayList<Integer>();
                    for (SummaryTable item : summarys) {
                        names.add(item.getName());
                        // Each row gives a label such as "35%" and a bar value from parseRate, so
                        // a rate like "35.5" keeps its label text but draws a bar of 0.
                        rates.add(item.getGrayPoint() + "%");
                        values.add(parseRate(item.getGrayPoint()));
                    }
                    barChartData.setNames(names);
                    barChartData.setRates(rates);
                    barChartData.setValues(values);

                    ArrayList<GrayBarItem> horLines = new ArrayList<>();
                    //企业平均
                    String avg = sort.getEnterpriseAvgRate();
                    // Reference lines are added only for non-empty averages, enterprise first and
                    // industry second, each in its own color.
                    if(!TextUtils.isEmpty(avg)) {
                        horLines.add(new GrayBarItem(parseRate(avg),getResources().getColor(R.color.report_report_location_bar_horline_01)));
                    }
                    //行业平均
                    avg=sort.getIndustryAvgRate();
                    if(!TextUtils.isEmpty(avg)){
                        horLines.add(new GrayBarItem(parseRate(avg),getResources().getColor(R.color.report_report_location_bar_horline_02)));
                    }
                    // With neither average present, setBars is never called.
                    if (horLines.size() > 0) {
                        barChartData.setBars(horLines);
                    }
                    result.add(barChartData);
                }
            }
            return result;
        }

        protected void showChartResult(ArrayList result) {
            super.onPostExecute(result);
            // A null or malformed result leaves both fragments unchanged, but the header, loading
            // state and fragment switch still update.
            if (result != null && result.size() == 2) {
                ArrayList summarys = (ArrayList) result.get(0);
                BarChartData barChartData = (BarChartData) result.get(1);
                if (barFragment != null && !barFragment.isDetached()) {
                    barFragment.showGrayData(barChartData, summarys);
                }
                if (formFragment != null && !formFragment.isDetached()) {
                    formFragment.setItems(summarys);
                }
            }
            updateDescText();
            hideLoading();
            // Switching last makes the fragment matching sift.type visible once fresh data has
            // arrived.
            switchChartFragment();
        }
    }


    /**
     * 定时轮询切换图表状态
     */
    private static class UiMessageHandler extends Handler {
        /**
         * Weak reference so a queued message does not keep a finished activity alive; with the
         * activity collected or finishing, every message is ignored.
         */
        private WeakReference<GrayChatActivity> acti;

        public UiMessageHandler(GrayChatActivity acti) {
            this.acti = new WeakReference<>(acti);
        }

        @Override
        public void handleMessage(Message msg) {
            GrayChatActivity activity = acti.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                // 1048592 runs the summary task; 0 switches fragments and reposts itself every
                // 2000 ms until onPause or onDestroy clears the queue.
                case 1048592:
                    activity.startRefreshTask();
                    break;
                case 0:
                    activity.switchChartFragment();
                    sendEmptyMessageDelayed(0, 2000);
                    break;
            }
        }
    }

    @Override
    public ReportSift getSift() {
        return sift;
    }

    /**
     * Integer-only parse: "42" gives 42, while "42.5", "" or null fall back to 0.
     */
    private int parseRate(String rate) {
        int rateInt = 0;
        try {
            rateInt = Integer.parseInt(rate);
        } catch (NumberFormatException e) {
        }
        return rateInt;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving sift keeps the chosen type and range across recreation; onRestoreInstanceState
        // runs after onCreate and so overrides the filter read from the intent.
        outState.putParcelable("SIFT", sift);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // With no saved entry, the sift from the intent or the default stays.
        if (savedInstanceState.getParcelable("SIFT") != null) {
            this.sift = savedInstanceState.getParcelable("SIFT");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
