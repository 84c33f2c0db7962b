/*
 * Base screen for reports that show the same data as a chart fragment and a table fragment inside
 * one container, switched according to the filter state held in sift. onCreate runs a fixed chain
 * of hooks (handler, layout, sift, extras, views, listeners, fragments, chart binding, refresh),
 * and the first onResume starts the subclass's load task; each reload cancels the previous task
 * first. The class also manages a drop-down pop menu fragment tied to a title view, a loading
 * dialog whose cancel stops the task, and a month picker that accepts only past months.
 */
package com.talnodex.report;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.report.module.ReportSift;
import com.talnodex.sales.R;
import com.talnodex.util.MenuBuilder;
import com.talnodex.util.NumberUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.cache.CancelableAsyncTask;
import com.talnodex.widget.DatePickerDialog2;
import com.talnodex.widget.popMenu.PopMenuFragment;
import com.talnodex.widget.popMenu.listener.PopMenuListener;
import com.talnodex.widget.popMenu.entity.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class BaseReportActivity extends UserTrackActivity implements PopMenuListener {

    /**
     * The running load task. loadData replaces it, and cancelLoading, the loading dialog's cancel
     * and onDestroy cancel it. It is null after a cancel and before the first load.
     */
    protected CancelableAsyncTask loadTask;
    // loading dialog listener
    private final DialogHelper.OnCancelListener cancelListener = new DialogHelper.OnCancelListener() {
        @Override
        public void onCancel() {
            cancelLoading();
        }
    };

    /**
     * Current filter state. switchFragment reads its type, the month picker reads time and
     * history_month, and initDepartmentSift reads and writes the department fields.
     */
    protected ReportSift sift;

    protected FragmentTransaction transaction;

    protected BaseReportFragment chartFragment;

    protected BaseReportFragment tableFragment;

    protected Fragment currentFragment;

    public ReportSift getSift() {
        return sift;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is created before any hook runs, and the layout is set before initViews and
        // initFragments, because the fragments go into R.id.report_charts_content from that
        // layout.
        this.handler = createHandler();

        setContentView(getLayoutResId());

        initSift();

        initExtras();

        initViews();

        initListeners();

        initFragments();

        bindChartData();

        refreshData();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // setIntent makes initSift read the new intent's LocationSift extra. The layout, handler
        // and initExtras results from the first creation are kept, and no load task is started on
        // this path.
        setIntent(intent);

        initSift();

        initViews();

        initListeners();

        initFragments();

        bindChartData();

        refreshData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // shouldLoad starts as true and is cleared here, so onFirstResume runs on the first resume
        // only, unless a subclass sets the flag again.
        if (shouldLoad) {
            shouldLoad = false;
            onFirstResume();
        }
    }

    @Override
    protected void onPause() {
        hidePopMenu();

        // Pending messages and callbacks are dropped, so none posted before the pause run after
        // it.
        if (handler != null) {
            // remove pending callback & messages
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = null;
        if (handler != null) {
            // remove pending callback & messages
           handler.removeCallbacksAndMessages(null);
        }

        if (chartFragment != null) {
            // State may already be saved at this point, so the removals allow state loss instead
            // of throwing.
            getSupportFragmentManager().beginTransaction().remove(chartFragment).commitAllowingStateLoss();
            chartFragment = null;
        }

        if (tableFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(tableFragment).commitAllowingStateLoss();
            tableFragment = null;
        }

        super.onDestroy();
    }

    /**
     * 初始化员工筛选条件状态
     */
    protected void initSift() {
        sift = getIntent().getParcelableExtra("LocationSift");
        // Without a LocationSift extra, the filter defaults to the chart view ("统计图") for "昨日".
        // The fifth argument is true only when the session's empLocEnabId equals "1".
        if (sift == null) {
            String empLocEnabId = UserSession.getEmpLocEnabId();
            if ("1".equals(empLocEnabId)) {
                sift = new ReportSift("统计图", "昨日", "", "", true, false);
            } else {
                sift = new ReportSift("统计图", "昨日", "", "", false, false);
            }
        }
    }

    protected void initExtras() {}

    protected void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment already in the container, as after the system restores the activity, means
        // both fragments were added before. They are found again by their "chart" and "table" tags
        // instead of being added twice.
        Fragment fragment = fragmentManager.findFragmentById(R.id.report_charts_content);
        if (fragment == null) {
            chartFragment = createChartFragment();
            tableFragment = createTableFragment();

            // The table is added hidden and the chart shown, so a fresh screen starts on the
            // chart.
            fragmentManager.beginTransaction().add(R.id.report_charts_content, tableFragment, "table").hide(tableFragment)
                    .add(R.id.report_charts_content, chartFragment, "chart").commitAllowingStateLoss();
            currentFragment = chartFragment;
        } else {
            chartFragment = (BaseReportFragment) fragmentManager.findFragmentByTag("chart");
            tableFragment = (BaseReportFragment) fragmentManager.findFragmentByTag("table");
            // The table counts as current only if it exists and is not hidden. Otherwise the chart
            // is current, and it is null if no "chart" tag was found.
            currentFragment = (tableFragment != null && !tableFragment.isHidden()) ? tableFragment : chartFragment;
        }
    }

    protected void addChartFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        chartFragment = createChartFragment();
        fragmentTransaction.add(R.id.report_charts_content, chartFragment).hide(chartFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void addTableFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        tableFragment = createTableFragment();
        fragmentTransaction.add(R.id.report_charts_content, tableFragment).hide(tableFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void switchFragment() {
        if (chartFragment == null) {
            addChartFragment();
        }
        if (tableFragment == null) {
            addTableFragment();
        }
        if (currentFragment == null) {
            currentFragment = chartFragment;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Example: with the chart current and sift.type set to "统计表", the chart is hidden, the
        // table is shown with a right-in, left-out animation, and the table becomes current. If
        // the type already matches the current fragment, nothing is committed here and only
        // showCurrentFragment runs.
        if (currentFragment == chartFragment && "统计表".equals(sift.type)) {
            fragmentTransaction.setCustomAnimations(R.anim.short_menu_pop_right_in, R.anim.short_menu_pop_left_out);
            fragmentTransaction.hide(chartFragment).show(tableFragment).commitAllowingStateLoss();// hide and show
            currentFragment = tableFragment;
        } else if (currentFragment == tableFragment && "统计图".equals(sift.type)) {
            fragmentTransaction.setCustomAnimations(R.anim.short_menu_pop_left_in, R.anim.short_menu_pop_right_out);
            fragmentTransaction.hide(tableFragment).show(chartFragment).commitAllowingStateLoss();// hide and show
            currentFragment = chartFragment;
        }
        showCurrentFragment();
    }

    protected void showCurrentFragment() {
        if (currentFragment != null && !currentFragment.isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().show(currentFragment).commitAllowingStateLoss();
        }
    }

    protected void hideCurrentFragment() {
        if (currentFragment != null && currentFragment.isVisible()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().hide(currentFragment).commitAllowingStateLoss();
        }
    }

    protected void onFirstResume() {
        loadData();
    }

    protected void loadData() {
        // A previous task that is still running is cancelled, with interruption allowed, before
        // the new one replaces it. createLoadTask must return non-null, because executeOnPool is
        // called on the result directly.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = createLoadTask();
        loadTask.executeOnPool();
    }

    protected void showLoading(String text) {
        // When this activity is embedded in a parent activity, the dialog is bound to the parent.
        // dismissLoading and isLoadingShowing make the same choice, so all three reach the same
        // DialogHelper instance.
        Activity act = (getParent() != null) ? getParent() : this;
        DialogHelper.getInstance(act).show("请稍候...", text, cancelListener);
        DialogHelper.getInstance(act).setCancelable(true);
    }

    protected void dismissLoading() {
        Activity act = (getParent() != null) ? getParent() : this;
        DialogHelper.getInstance(act).dismiss();
    }

    protected boolean isLoadingShowing() {
        Activity act = (getParent() != null) ? getParent() : this;
        return DialogHelper.getInstance(act).isShowing();
    }

    protected void cancelLoading() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    protected Handler handler;

    protected TextView titleView;

    /**
     * Index of the open pop menu, or 0 when none is open; hidePopMenu resets it to 0.
     */
    protected int selectedMenuIndex;

    protected View popMenuContainer;

    protected PopMenuFragment popMenu = null;

    protected void showPopMenu(TextView title, ArrayList<MenuItem> menus, int type, SparseArray<Integer> visibility, String title2,
            ArrayList<Integer> checkIndexList, int index) {
        // Asking again for the menu that is already open closes it instead. Because 0 means no
        // menu is open, a call with index 0 while no menu is shown only runs hidePopMenu and opens
        // nothing.
        if (selectedMenuIndex == index) {// if type is selected pop menu cancel
            hidePopMenu();
            return;
        }

        // This sets the down arrow on the previous title view. So when switching from menu A's
        // title to menu B's, A is left with a down arrow and, after the next lines, B gets an up
        // arrow.
        updateTitleArrow(true);

        this.titleView = title;
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.figures_customer_up), null);

        selectedMenuIndex = index;

        // Each call builds a new PopMenuFragment. An open one is removed, and the container slot
        // is replaced in the same transaction rather than updated in place.
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.short_menu_pop_in, 0);

        if (popMenu == null) {// new pop menu
            popMenu = new PopMenuFragment();
            popMenu.setMenus(menus, type, visibility, title2, index);
            if (checkIndexList == null) {
                popMenu.setCheckedIndexes(null);
            } else {
                popMenu.setCheckedIndexes(checkIndexList);
            }
            popMenu.setListener(this);
            transaction.add(R.id.popFragment, popMenu).commitAllowingStateLoss();
            popMenuContainer.setVisibility(View.VISIBLE);
        } else {// replace pop
            transaction.remove(popMenu);
            popMenu = new PopMenuFragment();
            popMenu.setMenus(menus, type, visibility, title2, index);
            if (checkIndexList == null) {
                popMenu.setCheckedIndexes(null);
            } else {
                popMenu.setCheckedIndexes(checkIndexList);
            }
            popMenu.setListener(this);

            transaction.replace(R.id.popFragment, popMenu).commitAllowingStateLoss();
            popMenuContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMenuSelected(ArrayList<Integer> indexList, int index) {

    }

    protected boolean hidePopMenu() {
        boolean result = false;
        // Returns true only when a menu was open. onKeyDown relies on this to decide between
        // closing the menu and leaving the page.
        if (popMenu != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(popMenu).commitAllowingStateLoss();

            updateTitleArrow(false);

            popMenuContainer.setVisibility(View.GONE);
            PopMenuFragment.reset();

            popMenu = null;

            selectedMenuIndex = 0;
            result = true;
        }
        return result;
    }

    protected void updateTitleArrow(boolean selected) {
        // Sets the down arrow on the stored title view in both cases; the up arrow is applied
        // directly by showPopMenu.
        if (titleView != null)
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.figures_customer_down), null);
    }


    protected void finishPage() {
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Calendar calendar = Calendar.getInstance();
        final int year_cypher = calendar.get(Calendar.YEAR);
        final int month_cypher = calendar.get(Calendar.MONTH);
        int year = year_cypher;
        int month = month_cypher;

        // When the filter is on "历史数据" with a stored month, the picker opens on that month.
        // history_month is split at "-" into the year and a 1-based month, and one is subtracted
        // because Calendar months start at 0.
        if ("历史数据".equals(sift.time) && !TextUtils.isEmpty(sift.history_month)) {
            String[] y_m_str = sift.history_month.split("-");
            year = NumberUtil.toInt(y_m_str[0]);
            month = NumberUtil.toInt(y_m_str[1]) - 1;
        }

        return new DatePickerDialog2(this, 3, "开始时间", year, month, -1, new DatePickerDialog2.OnDateSetListener() {

            @Override
            public void onDateSet(long timeInMillis, String dateStr) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeInMillis);

                int year_select = calendar.get(Calendar.YEAR);
                int month_select = calendar.get(Calendar.MONTH);

                // Only months strictly before the current one are accepted. The current month or
                // any later date is refused with a toast and leaves sift unchanged.
                if ((year_select > year_cypher) || (year_select == year_cypher && month_select >= month_cypher)) {
                    ToastUtil.show((Context) BaseReportActivity.this, "只能选择历史月份!");
                    return;
                }

                // Stored as the year, a dash and DensityUtil.formatNumber of the 1-based month,
                // which is the same form that is split at "-" when the picker next opens.
                sift.history_month = String.valueOf(year_select) + "-" + DensityUtil.formatNumber(month_select + 1);
                sift.time = "历史数据";

                hidePopMenu();

                loadData();
                refreshData();
            }

            @Override
            public void onCancel() {
            }
        }).create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean callSuper = true;
        // Only the first back event of a press is handled and consumed here: it closes an open pop
        // menu, or otherwise ends the page. Repeats and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            callSuper = false;
            boolean hide = hidePopMenu();// hide pop menu
            if (!hide) {// can't hide pop menu then finish activity
                finishPage();
            }
        }
        return callSuper ? super.onKeyDown(keyCode, event) : true;
    }

    /**
     * 部门范围初始化
     */
    protected void initDepartmentSift() {
        // 初始化部门
        sift.departmentMenuItem = MenuBuilder.buildDepartmentMenu(false, SOSApplication.getInstance().getOrganizations());

        // The current employee's department code becomes the filter code. When isOwner is set, the
        // matching organization, if found, supplies the code and department name. In both branches
        // isDept ends up equal to isOwner.
        String empCode = UserSession.getEmpCode(SOSApplication.getInstance());
        String deptCode = MenuBuilder.findDeptCode(empCode, SOSApplication.getInstance().getOrganizations());

        if (sift != null) {
            // 初始化部门筛选为当前人的部门范围
            sift.code = deptCode;
            if (sift.isOwner) {
                Organization org = MenuBuilder.findOrganization(sift.code, SOSApplication.getInstance().getOrganizations());
                if (org != null) {
                    sift.code = org.getCode();
                    sift.department = org.getName();
                }

                sift.isDept = true;
                sift.isOwner = true;
            } else {
                sift.isDept = false;
                sift.isOwner = false;
            }
        } else {
            sift = new ReportSift();
        }
    }

    protected abstract Handler createHandler();

    protected abstract void bindChartData();

    protected abstract void initViews();

    protected abstract void initListeners();

    protected abstract void refreshData();

    protected abstract int getLayoutResId();

    /**
     * Must return a new, non-null task on each call, because loadData starts it right away with
     * executeOnPool.
     */
    protected abstract CancelableAsyncTask createLoadTask();

    protected abstract BaseReportFragment createChartFragment();

    protected abstract BaseReportFragment createTableFragment();

    protected boolean pendingFlag = false;
    protected boolean shouldLoad = true; // onResume加载数据开关
}
