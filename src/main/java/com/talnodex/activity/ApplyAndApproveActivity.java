/*
 * Hosts two tabs, an apply list and an approve list, in a ViewPager, and keeps the radio buttons
 * and the pages in step in both directions. It also opens a dropdown with four entries, each
 * starting ApplyDetailActivity for a new request, and logs clicks through UserTrackLogger. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy. Between those calls,
 * onEventMainThread shows or dismisses a progress dialog, and it shows that dialog only while the
 * activity is resumed. Data is loaded once, on the first onResume.
 */
package com.talnodex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.fragment.ApplyFragment;
import com.talnodex.fragment.ApproveFragment;
import com.talnodex.handler.ApplyDataCleaner;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.ApplyBean;
import com.talnodex.messages.ApplyObject;
import com.talnodex.messages.EventBusObject;
import com.talnodex.plugin.PluginActivity;
import com.talnodex.sales.R;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Both fragment click callbacks implemented here go to reportApplyType, so a card click is tracked
 * the same way on either tab.
 */
@NickName("pz_203")
public class ApplyAndApproveActivity extends UserTrackActivity implements ApplyFragment.OnApplyClickListener, ApproveFragment.OnApproveClickListener {

    /**
     * Same object as this; the anonymous click listeners below use it because inside them `this`
     * is the listener, not the activity.
     */
    private Context context;
    private TextView titleText;
    private RadioButton approveRadio, applyRadio;
    private ViewPager viewPager;
    /**
     * The order of this list sets the page indexes: 0 is the apply fragment and 1 is the approve
     * fragment. The "apply_type" handling, tabClickListener and pageChangeListener all use these
     * indexes.
     */
    private List<Fragment> fragments;
    private TabPagerAdapter pagerAdapter;
    private ApplyFragment applyFragment;
    private ApproveFragment approveFragment;
    /**
     * True only between onResume and onPause; showProgress checks it so no dialog is shown while
     * the activity is in the background.
     */
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.apply_approve_main_layout);
        TextView tv = (TextView) findViewById(R.id.top_right_btn_text);
        ImageView btn = (ImageView) findViewById(R.id.top_right_btn);
        titleText = (TextView) findViewById(R.id.top_activity_name);
        tv.setVisibility(View.GONE);
        btn.setVisibility(View.VISIBLE);
        titleText.setText("审批");
        approveRadio = (RadioButton) findViewById(R.id.tv_approve);
        applyRadio = (RadioButton) findViewById(R.id.tv_apply);
        approveRadio.setOnClickListener(tabClickListener);
        applyRadio.setOnClickListener(tabClickListener);
        // Default tab; the "apply_type" check below may replace it.
        applyRadio.setChecked(true);
        viewPager = (ViewPager) findViewById(R.id.vp_apply_approve);
        fragments = new ArrayList<Fragment>();
        applyFragment = new ApplyFragment();
        approveFragment = new ApproveFragment();
        fragments.add(applyFragment);
        fragments.add(approveFragment);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A missing extra reads as 0 and opens the apply tab; any other value, not only 1, opens
        // the approve tab.
        int type = getIntent().getIntExtra("apply_type", 0);
        if (type == 0) {
            applyRadio.setChecked(true);
            approveRadio.setChecked(false);
            viewPager.setCurrentItem(0);
        } else {
            approveRadio.setChecked(true);
            applyRadio.setChecked(false);
            viewPager.setCurrentItem(1);
        }
        // Attached after the first setCurrentItem, so the initial page does not pass through
        // onPageSelected; that is why the radios are set by hand just above.
        viewPager.setOnPageChangeListener(pageChangeListener);
        PreferenceUtil.showGuide(this, "guide_explain_from_approve");
        initTitleBar();
        // Must run after both fragments are created above, because it sets this activity as their
        // click listener.
        bindFragments();
        // Opening this screen resets the session's unread count to zero.
        UserSession.setUnreadCount(0);
        // Lets onEventMainThread receive EventBusObject posts; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * 加载數據
     */
    private void loadData() {
        // Runs only from the first onResume. The cleaner's outcome is not returned here; this
        // screen only reacts to EventBusObject posts in onEventMainThread.
        ApplyDataCleaner applyDataCleaner = new ApplyDataCleaner(this);
        applyDataCleaner.notifyChanged();
    }

    private void bindFragments() {
        if (applyFragment != null) {
            applyFragment.setOnApplyClickListener(this);
        }
        if (approveFragment != null) {
            approveFragment.setOnApproveClickListener(this);
        }
    }

    /**
     * Runs from onCreate and again on every onResume, so the help icon follows the
     * "experience_station_approve" flag. While the flag is false, a 35x21 dp icon is shown. A
     * title click sets the flag to true, so on the next resume the title switches to the 17x21 dp
     * icon.
     */
    private void initTitleBar() {
        // Puts 5 dp between the title text and its right-hand icon.
        titleText.setCompoundDrawablePadding(NetworkUtil2.dip2px(this, 5.0F));
        if (PreferenceUtil.getBoolean("experience_station_approve")) {
            Drawable drawable = getResources().getDrawable(R.drawable.question_explanation);
            // setCompoundDrawables draws the drawable at its own bounds, so they are set
            // explicitly here, converted from dp to pixels.
            drawable.setBounds(0, 0, NetworkUtil2.dip2px(this, 17.0F), NetworkUtil2.dip2px(this, 21.0F));
            titleText.setCompoundDrawables(null, null, drawable, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.question_explanationnew);
            drawable.setBounds(0, 0, NetworkUtil2.dip2px(this, 35.0F), NetworkUtil2.dip2px(this, 21.0F));
            titleText.setCompoundDrawables(null, null, drawable, null);
        }
        titleText.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the analytics agent before the handler's own work.
                VdsAgent.onClick(this, v);

                UserTrackLogger.recordTitleClick("yd");

                Intent intent = new Intent(ApplyAndApproveActivity.this, PluginActivity.class);
                intent.putExtra("mode", "url");
                intent.putExtra("url", "https://plugin.example/experience/admin.html?mod=sp");
                // Gives the launched page its tracking page id.
                intent.putExtra(UserTrackActivity.INTENT_USER_TRACK_PAGE_ID, "yd");
                startActivity(intent);
                // Writes the flag only the first time, and the title icon changes on the next
                // initTitleBar call.
                if (!PreferenceUtil.getBoolean("experience_station_approve"))
                	PreferenceUtil.putBoolean("experience_station_approve", true);
            }
        });
    }

    /**
     * Its public (View) signature is the form used by a layout's android:onClick attribute; it
     * logs the click and closes the screen.
     */
    public void onBack(View view) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }

    /**
     * Builds a new popup on each call. Each of its four entries opens ApplyDetailActivity with an
     * ApplyObject put in a Bundle under "value", and that Bundle is put in the intent under "obj".
     */
    public void onAdd(View view) {
        View layout = getLayoutInflater().inflate(R.layout.aa_popupmenu_layout, null);
        final PopupWindow window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background together with outside touch lets a touch outside the popup dismiss
        // it on older platform versions.
        window.setBackgroundDrawable(new ColorDrawable());
        window.setOutsideTouchable(true);
        // Focus lets the popup take the back key, so back closes the popup instead of the
        // activity.
        window.setFocusable(true);
        layout.findViewById(R.id.leave_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                UserTrackLogger.recordTitleClick("qj");
                Intent intent = new Intent(context, ApplyDetailActivity.class);
                Bundle bundle = new Bundle();
                // This entry passes code 0; the next three entries pass 1, 2 and 3 in the order
                // they are wired.
                bundle.putParcelable("value", new ApplyObject(0));
                intent.putExtra("obj", bundle);
                startActivity(intent);
                // Dismissed after starting the new screen, so the popup is gone when the user
                // comes back.
                window.dismiss();
            }
        });
        layout.findViewById(R.id.out_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                UserTrackLogger.recordTitleClick("wc");
                Intent intent = new Intent(context, ApplyDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("value", new ApplyObject(1));
                intent.putExtra("obj", bundle);
                startActivity(intent);
                window.dismiss();
            }
        });
        layout.findViewById(R.id.businesstravel_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                UserTrackLogger.recordTitleClick("cc");
                Intent intent = new Intent(context, ApplyDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("value", new ApplyObject(2));
                intent.putExtra("obj", bundle);
                startActivity(intent);
                window.dismiss();
            }
        });
        layout.findViewById(R.id.general_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                UserTrackLogger.recordTitleClick("ty");
                Intent intent = new Intent(context, ApplyDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("value", new ApplyObject(3));
                intent.putExtra("obj", bundle);
                startActivity(intent);
                window.dismiss();
            }
        });

        // Anchors the popup below the tapped view, through the analytics agent's wrapper.
        VdsAgent.showAsDropDown(window, view);
    }

    @Override
    public void onApproveClick(ApplyBean bean) {
        reportApplyType(bean);
    }

    @Override
    public void onApplyClick(ApplyBean bean) {
        reportApplyType(bean);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the title icon, which the flag set by a title click may have changed.
        initTitleBar();
        resumed = true;
        // firstResume makes loadData run only once. Later resumes, such as returning from
        // ApplyDetailActivity, do not reload.
        if (firstResume) {
            firstResume = false;
            loadData();
        }
    }

    private boolean firstResume = true;

    /**
     * A tab click only moves the pager; the page change then checks the matching radio through
     * onPageSelected. Clicks from other view ids are ignored.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);

            switch (v.getId()) {
                case R.id.tv_apply:
                    UserTrackLogger.recordTitleClick("wfqd");
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.tv_approve:
                    UserTrackLogger.recordTitleClick("wspd");
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    };
    /**
     * Keeps the radios in step when the user swipes. Only onPageSelected does any work.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    applyRadio.setChecked(true);
                    break;
                case 1:
                    approveRadio.setChecked(true);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // From now on, showProgress does nothing until the next onResume.
        resumed = false;
    }

    /**
     * Returns the fragment instances built in onCreate. FragmentPagerAdapter calls getItem only
     * for a position whose fragment its FragmentManager does not already hold.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Type "1" to "4" each log their own tracking code. A null bean or an empty type does nothing.
     * Any other type is only written to the debug log.
     */
    private void reportApplyType(ApplyBean bean) {
        if (bean != null && !TextUtils.isEmpty(bean.getType())) {
            String type = bean.getType();
            if (type.equals("1")) {
                UserTrackLogger.recordTitleClick("qjsqkp");
            } else if (type.equals("2")) {
                UserTrackLogger.recordTitleClick("ccsqkp");
            } else if (type.equals("3")) {
                UserTrackLogger.recordTitleClick("wcsqkp");
            } else if (type.equals("4")) {
                UserTrackLogger.recordTitleClick("tysqkp");
            } else {
                Logger.d("ApplyAndApproveActivity", "type is wrong");
            }
        }
    }


    /**
     * The cancelable flag is set on the dialog that DialogHelper returns, and the whole call is
     * skipped unless the activity is resumed.
     */
    private void showProgress(String title, String msg, boolean cancelAble) {
        if (resumed) {
            DialogHelper.getInstance(this).showProgress(title, msg).setCancelable(cancelAble);
        }
    }

    /**
     * Called whether or not showProgress actually showed a dialog.
     */
    private void dismissProgress() {
        DialogHelper.getInstance(this).dismiss();
    }

    /**
     * EventBus delivers this method on the main thread because of its name. Type 3001 shows a
     * progress dialog that can't be cancelled. Type 3002 dismisses it and shows a long failure
     * toast. Type 1001 only dismisses it. Any other type is ignored.
     */
    public void onEventMainThread(EventBusObject obj) {
        switch (obj.getType()) {
            case 3001:
                showProgress(getString(R.string.log_in_show_progress_tips),
                        getString(R.string.common_connect_net), false);
                break;
            case 3002:
                dismissProgress();
                VdsAgent.showToast(Toast.makeText(this, getString(R.string.get_failed_please_check),
                        Toast.LENGTH_LONG));
                break;
            case 1001:
                dismissProgress();
                break;
        }
    }

    private boolean destroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Matches the register in onCreate, so the bus no longer delivers events to this finished
        // activity.
        EventBus.getDefault().unregister(this);
    }

}
