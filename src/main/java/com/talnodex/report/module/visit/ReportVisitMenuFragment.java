/*
 * Shows the visit-ranking filter menu and writes the choices into the host screen's shared filter.
 * onCreateView seeds the radio groups and the department text from the filter. Tapping the
 * department text opens a list fragment, and its pick comes back through onActivityResult into
 * selectedOrg. Only the confirm button copies the widgets and selectedOrg into the filter and asks
 * the host to reload; cancel and back close without touching the filter.
 */
package com.talnodex.report.module.visit;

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
import android.widget.TextView;

import com.talnodex.exreport.dao.Organization;
import com.talnodex.report.module.ReportLocationBaseFragment;
import com.talnodex.report.module.location.ReportLocationMenuListFragment;
import com.talnodex.sales.R;

/**
 * The filter menu of the visit ranking: chart or table, yesterday / this week / this month and,
 * for owners, the department. The choices are written to the filter only on confirm, which then
 * has the screen reload when the menu closes.
 */
public class ReportVisitMenuFragment extends ReportLocationBaseFragment implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * The order matches timeButtons, so index 0 labels the first time button; both seeding and
     * saving compare against these exact strings.
     */
    private static final String[] TIMES = {"昨日", "本周", "本月"};

    private RadioGroup typeGroup;
    private RadioGroup timeGroup;
    private RadioButton[] timeButtons;
    private TextView deptText;
    /**
     * Set only by the department list's result and null until the user picks one, so confirm
     * otherwise leaves the department fields unchanged.
     */
    private Organization selectedOrg;
    private ReportLocationMenuListFragment listFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment_location, container, false);
        typeGroup = (RadioGroup) view.findViewById(R.id.radioGroup1);
        timeGroup = (RadioGroup) view.findViewById(R.id.radioGroup2);
        timeButtons = new RadioButton[]{(RadioButton) view.findViewById(R.id.radioGroup2_radio1),
                (RadioButton) view.findViewById(R.id.radioGroup2_radio2),
                (RadioButton) view.findViewById(R.id.radioGroup2_radio3)};
        deptText = (TextView) view.findViewById(R.id.textView3_to);
        view.findViewById(R.id.tv_menu_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_menu_confirm).setOnClickListener(this);
        deptText.setOnClickListener(this);

        // Any type other than the exact chart label, including an empty one, preselects the table
        // button.
        typeGroup.check("统计图".equals(sift.type) ? R.id.radioGroup1_radio1 : R.id.radioGroup1_radio2);
        for (int i = 0; i < TIMES.length; i++) {
            timeButtons[i].setText(TIMES[i]);
            // If the filter's time matches none of the three labels, no time button is checked and
            // saveSelection keeps the old time.
            if (TIMES[i].equals(sift.time)) {
                timeGroup.check(timeButtons[i].getId());
            }
        }
        if (sift.isOwner) {
            deptText.setText(sift.department);
        } else {
            view.findViewById(R.id.rl_03).setVisibility(View.GONE);
        }
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_menu_cancel:
                closeMenu();
                break;
            case R.id.tv_menu_confirm:
                saveSelection();
                siftListener.onSiftChanged();
                closeMenu();
                break;
            case R.id.textView3_to:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                listFragment = new ReportLocationMenuListFragment();
                // Request code 0 is the one onActivityResult checks. The target fragment makes the
                // list's dismiss pop the back stack instead of closing the whole menu.
                listFragment.setTargetFragment(this, 0);
                transaction.replace(R.id.list_content, listFragment, "menuListFragment");
                // The back-stack entry lets popBackStack return from the list to this menu.
                transaction.addToBackStack(null);
                // Commits even after the host's state is saved, at the cost that the transaction
                // may be lost if the host is later restored.
                transaction.commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    private void saveSelection() {
        sift.type = typeGroup.getCheckedRadioButtonId() == R.id.radioGroup1_radio1 ? "统计图" : "统计表";
        for (int i = 0; i < TIMES.length; i++) {
            if (timeGroup.getCheckedRadioButtonId() == timeButtons[i].getId()) {
                sift.time = TIMES[i];
            }
        }
        // A picked organisation is always treated as a department: isDept becomes true whatever it
        // was before.
        if (selectedOrg != null) {
            sift.isDept = true;
            sift.code = selectedOrg.getCode();
            sift.department = selectedOrg.getName();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            selectedOrg = (Organization) data.getParcelableExtra("MenuListFragment");
            if (selectedOrg != null) {
                deptText.setText(selectedOrg.getName());
            }
        }
    }

    /** Back closes the department list when it is open, else the menu; always handled. */
    public boolean handleBackPressed() {
        // While the list is visible, its handleBack result is returned unchanged, so the list
        // decides whether back was consumed.
        if (listFragment != null && listFragment.isVisible()) {
            return listFragment.handleBack();
        }
        closeMenu();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The menu takes every touch, so nothing behind it is tapped.
        return true;
    }
}
