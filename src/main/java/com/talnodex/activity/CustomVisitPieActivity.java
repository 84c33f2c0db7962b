/*
 * Shows a customer-visit report as either a chart fragment or a customer-list fragment, with a
 * bottom menu that opens over a tappable mask view. Every load goes through CustomerVisitReport,
 * which reports back through the static CustomVisitHandler; the handler routes each message code
 * to onDataLoaded, showCustomers, the fragment switches, dialogs or toasts. The shared state is
 * sift (the filter), currentFragment (which of the two fragments is showing), and the inherited
 * needRefresh together with refreshPending, which make dismissMenu start a reload. onCreate must
 * create the handler before the loader, and bind the views before wiring listeners or setting the
 * title.
 */
package com.talnodex.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.customer.dao.PieData;
import com.talnodex.customer.dao.PieSerie;
import com.talnodex.dao.Customer;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.report.ReportBaseActivity;
import com.talnodex.report.module.ReportSift;
import com.talnodex.report.module.customer.CustomerVisitBarFragment;
import com.talnodex.report.module.customer.CustomerVisitFormFragment;
import com.talnodex.report.module.customer.CustomerVisitReport;
import com.talnodex.report.module.customer.ReportCustomerVisitMenuFragment;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 客户拜访饼状图报表
 */
@Deprecated
public class CustomVisitPieActivity extends ReportBaseActivity implements View.OnClickListener {

    private TextView leftButton;
    private TextView descText;
    private TextView refreshText;
    private TextView menuText;
    private View maskView;

    /**
     * Receives every result posted by dataLoader; it is created first in onCreate because initSift
     * passes it to the CustomerVisitReport constructor.
     */
    private CustomVisitHandler handler;

    /**
     * Filter holding the time range and customer level; updateLevelText and showCustomers read it,
     * and it is saved and restored across re-creation.
     */
    private ReportSift sift;
    private CustomerVisitReport dataLoader;

    private ReportCustomerVisitMenuFragment menuFragment;
    private CustomerVisitBarFragment barFragment;
    private CustomerVisitFormFragment formFragment;
    /**
     * Compared by reference with barFragment and formFragment to choose the behaviour of the
     * toggle, the refresh button and back.
     */
    private Fragment currentFragment;

    /**
     * Set by markRefreshPending, passed to loadData when dismissMenu runs a refresh, then cleared.
     */
    private boolean refreshPending = false;

    /**
     * With the default filter the label reads "客户等级：全部".
     */
    public void updateLevelText() {
        descText.setText("客户等级：" + sift.customerlevel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new CustomVisitHandler(this);

        setContentView(R.layout.report_customer_visit);

        // initSift must run before refreshTitle, which reads sift. bindViews must run before
        // setListeners and refreshTitle, which use the views.
        initSift();
        bindViews();
        setListeners();
        initFragments();

        refreshTitle();
    }

    private void initSift() {
        Intent intent = getIntent();
        // When the intent carries no "LocationSift" extra, the week and all-levels defaults are
        // used; on re-creation onRestoreInstanceState later replaces sift with the saved copy.
        sift = (ReportSift) intent.getParcelableExtra("LocationSift");
        if (sift == null) {
            sift = new ReportSift("本周", "全部");
        }
        dataLoader = new CustomerVisitReport(handler, sift);
    }

    public void bindViews() {
        leftButton = (TextView) findViewById(R.id.top_left_imgBtn);
        refreshText = (TextView) findViewById(R.id.tv_location_refresh);
        menuText = (TextView) findViewById(R.id.tv_location_menu);
        descText = (TextView) findViewById(R.id.tv_desc);
        maskView = findViewById(R.id.v_zhezhao);
    }

    private void setListeners() {
        leftButton.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        menuText.setOnClickListener(this);
        maskView.setOnClickListener(this);
    }

    private void initFragments() {
        FragmentManager manager = getFragmentManager();

        // On first creation the container is empty, so both fragments are added with the list
        // hidden; after re-creation the framework has already restored them, so they are found by
        // tag instead of being added twice.
        if (manager.findFragmentById(R.id.report_charts_content) == null) {
            barFragment = new CustomerVisitBarFragment();
            formFragment = new CustomerVisitFormFragment();
            manager.beginTransaction().add(R.id.report_charts_content, formFragment, "form")
                    .hide(formFragment).add(R.id.report_charts_content, barFragment, "bar")
                    .commitAllowingStateLoss();
            currentFragment = barFragment;
        } else {
            barFragment = (CustomerVisitBarFragment) manager.findFragmentByTag("bar");
            formFragment = (CustomerVisitFormFragment) manager.findFragmentByTag("form");
            // The list counts as current only when it exists and is visible; otherwise the chart
            // does.
            currentFragment = (formFragment != null && !formFragment.isHidden()) ? formFragment : barFragment;
        }
    }

    public void refreshTitle() {
        updateLevelText();
    }

    /**
     * Called on each chart result: from the list it animates back to the chart, and otherwise it
     * re-shows the chart in case a failure message hid it.
     */
    private void toggleFragment() {
        if (currentFragment == formFragment) {
            switchFragment();
        } else {
            showCurrentFragment();
        }
    }

    /**
     * The animation pair follows the direction of the switch; if currentFragment matches neither
     * fragment, nothing is committed.
     */
    private void switchFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (currentFragment == barFragment) {
            transaction.setCustomAnimations(R.animator.short_menu_pop_right_in, R.animator.short_menu_pop_left_out);
            transaction.hide(barFragment).show(formFragment).commitAllowingStateLoss();
            currentFragment = formFragment;
        } else if (currentFragment == formFragment) {
            transaction.setCustomAnimations(R.animator.short_menu_pop_left_in, R.animator.short_menu_pop_right_out);
            transaction.hide(formFragment).show(barFragment).commitAllowingStateLoss();
            currentFragment = barFragment;
        }
    }

    private void showCurrentFragment() {
        if (currentFragment != null && currentFragment.isHidden()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.show(currentFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the fragment but leaves currentFragment unchanged, so showCurrentFragment or
     * toggleFragment can show it again later.
     */
    private void hideCurrentFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(currentFragment);
        transaction.commitAllowingStateLoss();
    }

    private void hideFragmentView() {
        hideCurrentFragment();
    }

    @Override
    public void updateDeptVisibility() {
        // Always reloads the chart, with the flag set to true.
        loadData(true);
    }

    @Override
    protected void onPause() {
        // The menu is dismissed first. Then any queued results are discarded so none are handled
        // while paused. A pending refresh is kept for onResume instead of loading while paused.
        boolean pendingRefresh = needRefresh;
        // With the flag cleared, dismissMenu only removes the menu and skips its loadData branch;
        // restoring the flag lets onResume carry out the refresh.
        needRefresh = false;
        dismissMenu();
        needRefresh = pendingRefresh;

        // Only messages already in the queue are dropped; results posted after this point are
        // still delivered.
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            // dismissMenu performs the deferred loadData(refreshPending) and clears both flags.
            dismissMenu();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Passes the click to the GrowingIO agent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.top_left_imgBtn:
                handleBack();
                break;
            case R.id.tv_location_refresh:
                onRefreshClicked();
                break;
            case R.id.tv_location_menu:
                showMenu();
                break;
            case R.id.v_zhezhao:
                dismissMenu();
                break;
        }
    }

    private void onRefreshClicked() {
        // In chart mode the pie data is reloaded; in list mode the list is reloaded with a null
        // serie.
        if (currentFragment == barFragment) {
            loadData(true);
        } else if (currentFragment == formFragment) {
            loadBySerie(null);
        }
    }

    private void handleBack() {
        // Back from the list cancels any request in progress and returns to the chart; back from
        // the chart closes the screen.
        if (currentFragment == formFragment) {
            loadSift();
            showBarFragment();
        } else {
            CustomVisitPieActivity.this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held key is handled, and the menu gets the first chance to
        // consume it; either way the key event is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (menuFragment != null && menuFragment.onBackPressed()) {
                return true;
            } else {
                handleBack();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void loadSift() {
        // Only cancels dataLoader's current request; it runs before each new load and from the
        // dialog buttons.
        if (dataLoader != null) {
            dataLoader.cancelRequest();
        }
    }

    /**
     * When online, it cancels the current request, shows progress, rebuilds the loader if it or
     * its sift is missing, then asks for pie data. When offline, the dialog button closes the
     * activity, whereas in loadBySerie and reloadData the button only cancels.
     */
    private void loadData(final boolean bottomButtonModifyVisibility) {
        if (NetworkUtil2.isNetworkAvailable(this)) {
            loadSift();
            showLoading("正在刷新数据…");
            // 获取拜访情况
            if (dataLoader == null || dataLoader.getReportSift() == null) {
                dataLoader = new CustomerVisitReport(handler, sift);
            }
            dataLoader.loadPieData(bottomButtonModifyVisibility);
        } else {
            final DialogHelper dialogHelper = DialogHelper.getInstance(this);
            dialogHelper.showDialog("提示", "网络连接不可用，请检查网络", "确定",
                    new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            finish();
                        }
                    });
        }
    }

    /**
     * Expects exactly three entries in this order: level list, all-customer list and PieData. Any
     * other size, or null, skips the chart update, but the level text is still refreshed.
     */
    protected void onDataLoaded(ArrayList data) {
        toggleFragment();
        if (data != null && data.size() == 3) {
            ArrayList leveList = (ArrayList) data.get(0);
            ArrayList allCustomerList = (ArrayList) data.get(1);
            PieData visitPieData = (PieData) data.get(2);

            if (barFragment != null && !barFragment.isDetached()) {
                barFragment.showPieData(leveList, allCustomerList, visitPieData);
            }
        }

        updateLevelText();
    }

    /**
     * formFragment must be non-null here, because initAdapter is called on it before the request;
     * results come back as message 110, 220 or 330.
     */
    public void loadBySerie(PieSerie serie) {
        if (NetworkUtil2.isNetworkAvailable(this)) {
            // 如果网络正常, 查询数据
            loadSift();
            formFragment.initAdapter();
            showLoading("正在刷新数据…");
            if (dataLoader == null || dataLoader.getReportSift() == null) {
                dataLoader = new CustomerVisitReport(handler, sift);
            }
            dataLoader.setVisitCountFilter(serie);
        } else {
            final DialogHelper dialogHelper = DialogHelper.getInstance(this);
            dialogHelper.showDialog("提示", "网络连接不可用，请检查网络", "确定",
                    new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            loadSift();
                        }
                    });
        }
    }

    /**
     * Requests the next page of the list; unlike the other loaders, it neither cancels the current
     * request nor shows progress.
     */
    public void reloadData() {
        if (NetworkUtil2.isNetworkAvailable(this)) {
            {
                if (dataLoader == null || dataLoader.getReportSift() == null) {
                    dataLoader = new CustomerVisitReport(handler, sift);
                }
                dataLoader.nextPage();
            }
        } else {
            final DialogHelper dialogHelper = DialogHelper.getInstance(this);
            dialogHelper.showDialog("提示", "网络连接不可用，请检查网络", "确定",
                    new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            loadSift();
                        }
                    });
        }
    }

    private void showCustomers(ArrayList<Customer> customers) {
        if (formFragment != null) {
            String visitTime;
            // Only "本月" selects the month label; any other time value, including the default "本周",
            // gets the week label.
            if ("本月".equals(sift.time)) {
                visitTime = "本月被拜访";
            } else {
                visitTime = "本周被拜访";
            }
            formFragment.setVisitTimeText(visitTime);
            // Appends the customers, so paged results add to the list rather than replace it.
            formFragment.appendCustomers(customers);
        }
    }

    private void refreshFormView() {
        if (formFragment != null) {
            // Runs on message 440 and turns off pull-to-load on the list.
            formFragment.disablePullLoad();
        }
    }

    public void showFormFragment() {
        // Guarded by currentFragment, so a repeated call neither re-animates nor commits again.
        if (currentFragment != formFragment) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.short_menu_pop_right_in, R.animator.short_menu_pop_left_out);
            transaction.hide(barFragment).show(formFragment).commitAllowingStateLoss();
            currentFragment = formFragment;
            updateLevelText();
        }
    }

    public void showBarFragment() {
        if (currentFragment != barFragment) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.short_menu_pop_left_in, R.animator.short_menu_pop_right_out);
            transaction.hide(formFragment).show(barFragment).commitAllowingStateLoss();
            currentFragment = barFragment;
            updateLevelText();
        }
    }

    @Override
    public ReportSift getSift() {
        return sift;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under "SIFT", a different key from the "LocationSift" intent extra that initSift
        // reads.
        outState.putParcelable("SIFT", sift);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.getParcelable("SIFT") != null) {
            sift = (ReportSift) savedInstanceState.getParcelable("SIFT");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * At most one menu exists at a time; the mask becomes visible, and a tap on it calls
     * dismissMenu.
     */
    private void showMenu() {
        if (menuFragment == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.short_menu_pop_bottom_in, R.animator.short_menu_pop_bottom_out);
            menuFragment = new ReportCustomerVisitMenuFragment();
            transaction.replace(R.id.fl_menu_content, menuFragment);
            transaction.commitAllowingStateLoss();
            maskView.setVisibility(View.VISIBLE);
        }
    }

    public void markRefreshPending() {
        refreshPending = true;
    }

    public void dismissMenu() {
        if (menuFragment != null) {
            maskView.setVisibility(View.GONE);
            getFragmentManager().beginTransaction().remove(menuFragment).commitAllowingStateLoss();
            menuFragment = null;
            // Clears the whole back stack once the menu has been removed.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Runs whether or not a menu was showing, so a pending refresh is never lost when the menu
        // is already gone.
        if (needRefresh) {
            loadData(refreshPending);
            needRefresh = false;
            refreshPending = false;
        }
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep it alive;
     * messages are ignored once it is gone or finishing.
     */
    private static class CustomVisitHandler extends Handler {
        private WeakReference<CustomVisitPieActivity> activityRef;

        public CustomVisitHandler(CustomVisitPieActivity activity) {
            activityRef = new WeakReference<CustomVisitPieActivity>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            final CustomVisitPieActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Progress is hidden for every message, including unknown codes.
            activity.hideLoading();
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        activity.onDataLoaded((ArrayList) msg.obj);
                        // arg1 equal to 11 adds an "already latest" toast after the data is shown.
                        if (msg.arg1 == 11) {
                            Toast toast = Toast.makeText(activity, "已是最新数据", Toast.LENGTH_SHORT);
                            VdsAgent.showToast(toast);
                        }
                    }
                    break;
                case 2:
                case 4:
                case 5:
                    // Codes 2, 4 and 5 only hide the current fragment.
                    activity.hideFragmentView();
                    break;
                case 3:
                    // The dialog text depends on connectivity at the moment the message arrives;
                    // any data in obj is still displayed afterwards.
                    if (NetworkUtil2.isNetworkAvailable(activity)) {
                        DialogHelper dialogHelper;
                        dialogHelper = DialogHelper.getInstance(activity);
                        dialogHelper.showNoticeDialog("提示", "网络信号差，未更新到最新数据，请稍后再试",
                                "确定", new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                activity.loadSift();
                            }
                        });
                    } else {
                        DialogHelper dialogHelper;
                        dialogHelper = DialogHelper.getInstance(activity);
                        dialogHelper.showNoticeDialog("提示", "网络未连接，请检查网络设置后重试",
                                "确定", new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                activity.loadSift();
                            }
                        });
                    }
                    if (msg.obj != null) {
                        activity.onDataLoaded((ArrayList) msg.obj);
                    }
                    break;
                case 7: {
                    Toast toast = Toast.makeText(activity, "无该等级客户", Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                    activity.hideFragmentView();
                    break;
                }
                case 110:
                    // A page of customers: append it to the list and switch to the list view.
                    activity.showCustomers((ArrayList<Customer>) msg.obj);
                    activity.showFormFragment();
                    break;
                case 220:
                    DialogHelper dialogHelper;
                    dialogHelper = DialogHelper.getInstance(activity);
                    // The weak-signal dialog is shown, but any customers delivered are still
                    // displayed.
                    dialogHelper.showNoticeDialog("提示", "网络信号差，请稍后再试", "确定", new DialogHelper.DialogButtonListener() {
                        @Override
                        public void onDialogBottonButtonClick() {
                            activity.loadSift();
                        }
                    });
                    activity.showCustomers((ArrayList<Customer>) msg.obj);
                    activity.showFormFragment();
                    break;
                case 330:
                    dialogHelper = DialogHelper.getInstance(activity);
                    dialogHelper.showDialog("提示", "网络未连接，请检测网络设置后重试", "确定",
                            new DialogHelper.DialogButtonListener() {
                                @Override
                                public void onDialogBottonButtonClick() {
                                    activity.loadSift();
                                }
                            });
                    // The offline case appends the customers without switching fragments.
                    activity.showCustomers((ArrayList<Customer>) msg.obj);
                    break;
                case 440:
                    activity.refreshFormView();
                    break;
                case 550: {
                    Toast toast = Toast.makeText(activity, "没有更多数据了", Toast.LENGTH_SHORT);
                    VdsAgent.showToast(toast);
                    break;
                }
                default:
                    break;
            }

        }
    }
}
