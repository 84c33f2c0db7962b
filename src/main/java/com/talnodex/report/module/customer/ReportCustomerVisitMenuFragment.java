/*
 * Filter menu for the customer visit report, slid in from the bottom, where the user picks a week
 * or month time range and a customer level that are then written into the shared sift. On open,
 * restoreSelection mirrors the sift into the widgets. Choosing a level opens
 * ReportCustomerMenuListFragment as a child screen, which sends the pick back through
 * onActivityResult. Confirm marks the host for refresh, applies the choices and closes the menu;
 * cancel closes it without touching the sift.
 */
package com.talnodex.report.module.customer;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.CustomVisitPieActivity;
import com.talnodex.report.model.CustomerLevel;
import com.talnodex.report.module.ReportLocationBaseFragment;
import com.talnodex.sales.R;

public class ReportCustomerVisitMenuFragment extends ReportLocationBaseFragment implements View.OnClickListener, View.OnTouchListener{
    private TextView cancelText, confirmText;
    /**
     * 日期范围radio
     */
    private RadioGroup levelRadioGroup;
    private RadioButton weekRadio, monthRadio;

    // 客户层级
    private TextView levelTextView;
    // 客户层级栏
    private RelativeLayout dateRangeLayout;

    // 用户当前选择的客户层级
    private CustomerLevel selectedLevel;
    
    /**
     * Kept so that onBackPressed can hand the back key to the level list while that list is
     * visible.
     */
    private ReportCustomerMenuListFragment menuListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment_customer_visit, container, false);
        cancelText = (TextView) view.findViewById(R.id.tv_menu_cancel);
        confirmText = (TextView) view.findViewById(R.id.tv_menu_confirm);

        levelRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup2);
        weekRadio = (RadioButton) view.findViewById(R.id.radioGroup2_radio1);
        monthRadio = (RadioButton) view.findViewById(R.id.radioGroup2_radio2);
        dateRangeLayout = (RelativeLayout) view.findViewById(R.id.rl_03);
        levelTextView = (TextView) view.findViewById(R.id.textView3_to);

        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        levelTextView.setOnClickListener(this);
        

        // Runs after every view is bound, because it checks radios and sets the level text.
        restoreSelection();

        return view;
    }

    private void restoreSelection() {

        // Only the month label selects the month radio; any other value, including null, falls
        // back to week.
        if ("本月".equals(sift.time)) {
            checkRadio(2);
        } else {
            checkRadio(1);
        }

        if(!TextUtils.isEmpty(sift.customerlevel)) {
            levelTextView.setText(sift.customerlevel);
        }

    }

    /**
     * 1 picks the week radio and 2 the month radio; any other value leaves the group unchanged.
     */
    private void checkRadio(int id) {
        switch (id) {
            case 1:
                levelRadioGroup.check(weekRadio.getId());
                break;
            case 2:
                levelRadioGroup.check(monthRadio.getId());
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //点击空白处不关闭
        view.setOnTouchListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_menu_cancel:
                dismiss();
                break;
            case R.id.tv_menu_confirm:
                // The refresh flag is set and applyFilter writes the new sift values before
                // dismiss runs, so the values are in place when the menu closes.
                activity.markNeedRefresh();
                applyFilter();
                dismiss();
                break;
            case R.id.textView3_to:
                showMenuList();
                break;
        }
    }

    private void applyFilter() {
        boolean update = updateTime(levelRadioGroup.getCheckedRadioButtonId());
        // A level is written only if one was picked while this menu was open; otherwise the sift
        // keeps its earlier level.
        if (selectedLevel != null) {
            sift.customerlevel = selectedLevel.getName();
        }
        // The extra refresh is requested only when the time range changed. The cast requires the
        // host activity to be a CustomVisitPieActivity.
        if (update) {
            ((CustomVisitPieActivity) activity).markRefreshPending();
        }
    }

    private boolean updateTime(int checkedButtonId) {
        boolean result = false;
        // The week label is the default, so no checked radio (id -1) also means week. Example:
        // sift.time holds the week label and month is checked, so the time becomes the month label
        // and true is returned; confirming the same choice again returns false.
        String time = "本周";
        if (checkedButtonId == weekRadio.getId()) {
            time = "本周";
        } else if (checkedButtonId == monthRadio.getId()) {
            time = "本月";
        }
        if (!time.equals(sift.time)) {
            sift.time = time;
            result = true;
        }

        return result;
    }

    private void showMenuList() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        menuListFragment = new ReportCustomerMenuListFragment();
        // Request code 0 with this fragment as the target is what onActivityResult checks before
        // it accepts the picked level.
        menuListFragment.setTargetFragment(this, 0);
        fragmentTransaction.setCustomAnimations(R.animator.short_menu_pop_right_in, R.animator.short_menu_pop_right_out);
        fragmentTransaction.replace(R.id.list_content, menuListFragment, "menuListFragment");
        // The back stack entry lets the back key return from the list to this menu.
        // commitAllowingStateLoss does not throw when state was already saved, but the change may
        // then be lost on restore.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            // The pick only updates the label here; it reaches the sift on confirm through
            // applyFilter.
            selectedLevel = data.getParcelableExtra("ReportCustomerMenuListFragment");
            if(selectedLevel != null) {
                levelTextView.setText(selectedLevel.getName());
            }
        }
    }
    @Override
    public void setAnimation(FragmentTransaction ft) {
        ft.setCustomAnimations(R.animator.short_menu_pop_bottom_in, R.animator.short_menu_pop_bottom_out);
    }

    @Override
    public void onLocationUpdate() {

    }

    public boolean onBackPressed() {
        // Returns whether the back press was consumed: true after dismissing, otherwise whatever
        // the child list reports.
        boolean handled = true;
        if(menuListFragment != null && menuListFragment.isVisible()) {
            // 子菜单(界面)开启，将后退指令转派给子界面
            handled = menuListFragment.handleBack();
        } else {
            // 无子菜单，关闭自身
            dismiss();
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch keeps touches on the menu's empty area from reaching the views
        // beneath it.
        return true;
    }


}
