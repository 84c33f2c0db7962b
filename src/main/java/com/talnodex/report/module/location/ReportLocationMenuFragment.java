/*
 * Lets the user pick the report type, time range and department for the location report, editing
 * the shared sift object held by the base class. onCreateView binds the controls, copies the
 * current sift into them and hides rows that do not apply. The chosen values reach sift only when
 * confirm is pressed: saveSelection writes them, the sift listener is notified, and the menu
 * closes. Cancel closes without writing anything. The department comes from a
 * ReportLocationMenuListFragment opened over this one, which reports back through onActivityResult
 * with request code 0.
 */
package com.talnodex.report.module.location;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.report.module.ReportLocationBaseFragment;
import com.talnodex.sales.R;

/**
 * 随时定位筛选空间
 */
@Deprecated
public class ReportLocationMenuFragment extends ReportLocationBaseFragment implements View.OnClickListener,
        View.OnTouchListener, RadioGroup.OnCheckedChangeListener {

    private TextView confirmText, cancelText;

    private RadioGroup typeGroup, timeGroup;
    private RadioButton typeChartButton, typeTableButton;
    private RadioButton todayButton, weekButton, monthButton;

    private RelativeLayout typeRowLayout, deptRowLayout;

    private TextView deptText;

    /**
     * Set only by a result from the department list; null means the department filter is left as
     * it was.
     */
    private Organization selectedOrg;
    private ReportLocationMenuListFragment listFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment_location, container, false);

        cancelText = (TextView) view.findViewById(R.id.tv_menu_cancel);
        confirmText = (TextView) view.findViewById(R.id.tv_menu_confirm);

        typeGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        typeChartButton = (RadioButton) view.findViewById(R.id.radioGroup1_radio1);
        typeTableButton = (RadioButton) view.findViewById(R.id.radioGroup1_radio2);

        typeRowLayout = (RelativeLayout) view.findViewById(R.id.rl_02);

        timeGroup = (RadioGroup) view.findViewById(R.id.radioGroup2);
        todayButton = (RadioButton) view.findViewById(R.id.radioGroup2_radio1);
        weekButton = (RadioButton) view.findViewById(R.id.radioGroup2_radio2);
        monthButton = (RadioButton) view.findViewById(R.id.radioGroup2_radio3);

        deptRowLayout = (RelativeLayout) view.findViewById(R.id.rl_03);

        deptText = (TextView) view.findViewById(R.id.textView3_to);

        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        deptText.setOnClickListener(this);

        // Must run after all views are bound, since it checks radio buttons and sets the
        // department text.
        applyCurrentSift();
        ifTypeUnavailable();
        return view;
    }

    /**
     * 传入当前筛选空间的值
     * */
    private void applyCurrentSift() {
        // Only owners see the department row; for anyone else it is hidden, so the department
        // cannot be changed here.
        if (sift.isOwner) {
            deptText.setText(sift.department);
        } else {
            deptRowLayout.setVisibility(View.GONE);
        }
        // Sift Type
        if ("统计图".equals(sift.type)) {
            checkType(1);
        } else {
            // Any type other than "统计图", including null, selects the table button.
            checkType(2);
        }

        // Sift Time
        if ("今日".equals(sift.time)) {
            checkTime(1);
        } else if ("本周".equals(sift.time)) {
            checkTime(2);
        } else {
            // Any time other than "今日" or "本周", including null, selects the month button.
            checkTime(3);
        }
    }
    /**
     *  按配置隐藏类型选择行
     * */
    private void ifTypeUnavailable() {
        // Hiding the row leaves the type radios checked as set from sift, so saveSelection still
        // writes that type on confirm.
        if (AppConfig.isReportTypeHidden()) {
            typeRowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps 1 to the chart button and 2 to the table button; any other value checks nothing.
     */
    private void checkType(int position) {
        switch (position) {
            case 1:
                typeGroup.check(typeChartButton.getId());
                break;
            case 2:
                typeGroup.check(typeTableButton.getId());
                break;
        }
    }

    /**
     * Maps 1, 2 and 3 to today, week and month; any other value checks nothing.
     */
    private void checkTime(int position) {
        switch (position) {
            case 1:
                timeGroup.check(todayButton.getId());
                break;
            case 2:
                timeGroup.check(weekButton.getId());
                break;
            case 3:
                timeGroup.check(monthButton.getId());
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view consumes every touch through onTouch, so touches do not reach views behind
        // the menu.
        view.setOnTouchListener(this);
    }

    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        VdsAgent.onCheckedChanged(this, group, checkedId);
        switch (checkedId) {
            case R.id.radioGroup1_radio1: {
                Toast toast = Toast.makeText(getActivity(), "radio0", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                break;
            }
            case R.id.radioGroup1_radio2: {
                Toast toast = Toast.makeText(getActivity(), "radio1", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                break;
            }
            case R.id.radioGroup2_radio1: {
                Toast toast = Toast.makeText(getActivity(), "radio2", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                break;
            }
            case R.id.radioGroup2_radio2: {
                Toast toast = Toast.makeText(getActivity(), "radio3", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                break;
            }
            case R.id.radioGroup2_radio3: {
                Toast toast = Toast.makeText(getActivity(), "radio4", Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
                break;
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.tv_menu_cancel: {
                closeMenu();
                break;
            }
            // saveSelection must run before onSiftChanged so the listener reads the new filter
            // values.
            case R.id.tv_menu_confirm: {
                saveSelection();
                siftListener.onSiftChanged();
                closeMenu();
                break;
            }
            case R.id.textView3_to: {
                openOrgList();
                break;
            }
        }
    }

    /**
     * 将选择写入筛选条件
     * */
    private void saveSelection() {
        // saveType and saveTime write only when the checked id matches one of their buttons, so
        // with nothing checked (-1) the previous value stays.
        saveType(typeGroup.getCheckedRadioButtonId());
        saveTime(timeGroup.getCheckedRadioButtonId());
        if (selectedOrg != null) {
            // Picking an organization switches the report to a department filter using that
            // organization's code and name.
            sift.isDept = true;
            sift.code = selectedOrg.getCode();
            sift.department = selectedOrg.getName();
        }
    }

    private void saveType(int checkedRadioButtonId) {
        if (checkedRadioButtonId == typeChartButton.getId()) {
            sift.type = "统计图";
        } else if (checkedRadioButtonId == typeTableButton.getId()) {
            sift.type = "统计表";
        }
    }

    private void saveTime(int checkedRadioButtonId) {
        if (checkedRadioButtonId == todayButton.getId()) {
            sift.time = "今日";
        } else if (checkedRadioButtonId == weekButton.getId()) {
            sift.time = "本周";
        } else if (checkedRadioButtonId == monthButton.getId()) {
            sift.time = "本月";
        }
    }

    /**
     * Replaces the list_content container with a new department list and adds it to the back
     * stack, so back returns to this menu. Setting this fragment as the target with request code 0
     * is how the list's result comes back to onActivityResult. Because state loss is allowed, the
     * commit goes through even after the activity has saved its state.
     */
    private void openOrgList() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        listFragment = new ReportLocationMenuListFragment();
        listFragment.setTargetFragment(this, 0);
        transaction.setCustomAnimations(R.animator.short_menu_pop_right_in, R.animator.short_menu_pop_right_out);
        transaction.replace(R.id.list_content, listFragment, "menuListFragment");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 0 that carries data is used. The organization
        // is read from the "MenuListFragment" extra and shown at once, but sift changes only on
        // confirm.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            selectedOrg = (Organization) data.getParcelableExtra("MenuListFragment");
            if (selectedOrg != null) {
                deptText.setText(selectedOrg.getName());
            }
        }
    }

    @Override
    public void applyAnimations(FragmentTransaction transaction) {
        transaction.setCustomAnimations(R.animator.short_menu_pop_bottom_in, R.animator.short_menu_pop_bottom_out);
    }

    @Override
    public void refreshViews() {
    }

    /**
     * Passes the back press to the department list while it is visible; otherwise closes the menu
     * and always reports the press as handled.
     */
    public boolean handleBackPress() {
        if (listFragment != null && listFragment.isVisible()) {
            return listFragment.handleBack();
        } else {
            // Finish this fragment
            closeMenu();
            return true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Intercept touch events
        return true;
    }
}
