package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.fragment.ConversationFragment;
import com.talnodex.fragment.CustomerFragment;
import com.talnodex.fragment.MyWorkFragment;
import com.talnodex.fragment.ReportFragment;
import com.talnodex.fragment.VisitFragment;
import com.talnodex.sales.R;
import com.talnodex.userdefined.setting.MoreFragment;
import com.talnodex.userdefined.upgrade.UpgradeService;

/**
 * The home screen: the tab fragments above a bottom bar. A tab is added when first opened, then
 * shown and hidden, not replaced, so each fragment keeps its state. The "checkIdx" extra picks the first tab shown.
 */
public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener {

    private static final int[] TITLES = {R.string.main_tab_work, R.string.main_tab_visit,
            R.string.main_tab_customer, R.string.main_tab_report, R.string.main_tab_more, R.string.main_tab_message,
            R.string.main_tab_circle};

    private Fragment[] tabs;
    private TextView[] tabViews;
    private LinearLayout bottomBar;
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        bottomBar = (LinearLayout) findViewById(R.id.main_bottom_bar);
        tabs = new Fragment[]{new MyWorkFragment(), new VisitFragment(), new CustomerFragment(),
                new ReportFragment(), new MoreFragment(), new ConversationFragment(), new IMWorkFragment()};
        if (savedInstanceState != null) { // reuse the tabs the fragment manager restored, hidden until selected
            FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < tabs.length; i++) {
                Fragment saved = getSupportFragmentManager().findFragmentByTag("tab" + i);
                if (saved != null) {
                    tabs[i] = saved;
                    restored.hide(saved);
                }
            }
            restored.commitNow();
        }
        tabViews = new TextView[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setTag(i);
            tab.setOnClickListener(this);
            bottomBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tabViews[i] = tab;
        }
        if (savedInstanceState == null) { // the upgrade check, once a session: the More tab and About read the state it sets
            startService(new Intent(this, UpgradeService.class));
        }
    }

    /** The first tab is shown once the activity has started (a tab's onActivityCreated runs from onStart). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int index = getIntent().getIntExtra("checkIdx", 0);
        selectTab(index >= 0 && index < tabs.length ? index : 0);
    }

    @Override
    public void onClick(View v) {
        selectTab((Integer) v.getTag());
    }

    private void selectTab(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            tabs[current].setUserVisibleHint(false);
            transaction.hide(tabs[current]);
            tabViews[current].setTextColor(getResources().getColor(R.color.tabbar_text_normal));
        }
        // A tab is added when first opened, so its first-shown callbacks (BaseMainFragment.onResume) run then.
        boolean first = !tabs[index].isAdded();
        if (first) {
            transaction.add(R.id.main_content, tabs[index], "tab" + index);
        } else {
            tabs[index].setUserVisibleHint(true);
            transaction.show(tabs[index]);
        }
        transaction.commitNow();
        if (first) {
            tabs[index].setUserVisibleHint(true); // now that its views exist (the More tab fills its rows then)
        }
        if (index == 6) {
            // The work circle's add button (in its title) is handled by the circle tab.
            IMWorkFragment circle = (IMWorkFragment) tabs[6];
            View add = circle.getView().findViewById(R.id.imageview_add_imwork);
            add.setOnClickListener(circle);
            add.setOnLongClickListener(circle);
        }
        tabViews[index].setTextColor(getResources().getColor(R.color.tabbar_text_select));
        current = index;
    }

    /** Hides or shows the bottom bar, e.g. while a fragment's comment box is open. */
    public void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }
}
