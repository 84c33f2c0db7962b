/*
 * Hosts two task lists in a ViewPager with two radio-button tabs kept in step with it: page 0
 * holds the started-task fragment and page 1 the received-task fragment. Tab clicks move the
 * pager, and page selection checks the matching tab, so either input leaves both consistent. The
 * top-right button opens WorkTaskNewActivity, whose success dialogs set the static needRefresh
 * flag; onResume then reloads the started-task fragment and clears the flag. On creation the
 * stored work-task count is reset to zero and a new WorkTaskModle is posted on the default
 * EventBus.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.FragmentListPagerAdapter;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.fragment.MyReceiveTaskFragment;
import com.talnodex.fragment.MyStartTaskFragment;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

@NickName("pz_205")
public class WorkTaskManagerActivity extends BaseActivity {
    private RadioButton receiveRadio;
    private RadioButton sendRadio;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private FragmentListPagerAdapter pagerAdapter;
    public FragmentManager fragmentManager;
    private MyStartTaskFragment startTaskFragment;
    private MyReceiveTaskFragment receiveTaskFragment;
    /**
     * Static, so it is shared by every instance and can be set by another screen; read and reset
     * only in onResume.
     */
    public static boolean needRefresh = false;
    private TextView titleView;

    /**
     * Maps each tab to a page index (receive to 1, send to 0), matching the order fragments are
     * added in onCreate; the page change then re-checks the same tab through pageChangeListener.
     */
    private OnClickListener tabClickListener = new OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            switch (view.getId()) {
            case R.id.tv_receive:
                UserTrackLogger.recordTitleClick("wsdd");
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_send:
                UserTrackLogger.recordTitleClick("wfqd");
                viewPager.setCurrentItem(0);
                break;
            default:
                break;
            }
        }
    };

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Index 0 checks the send tab and 1 the receive tab, so swiping keeps the tabs in
            // step; any other index changes nothing.
            switch (arg0) {
                case 0:
                    sendRadio.setChecked(true);
                    break;
                case 1:
                    receiveRadio.setChecked(true);
                default:
                    break;
            }
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.work_task_manager_layout);

        fragmentManager = getSupportFragmentManager();
        TextView rightText = (TextView) findViewById(R.id.top_right_btn_text);
        ImageView rightBtn = (ImageView) findViewById(R.id.top_right_btn);
        rightBtn.setVisibility(View.VISIBLE);
        rightText.setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.top_activity_name);
        titleView.setText("任务管理");

        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                UserTrackLogger.recordTitleClick("tj");
                Intent intent = new Intent();
                intent.setClass(WorkTaskManagerActivity.this, WorkTaskNewActivity.class);
                startActivity(intent);
            }
        });


        receiveRadio = (RadioButton) findViewById(R.id.tv_receive);
        sendRadio = (RadioButton) findViewById(R.id.tv_send);

        receiveRadio.setOnClickListener(tabClickListener);
        sendRadio.setOnClickListener(tabClickListener);
        // Checked by hand because the page listener is attached only after the first
        // setCurrentItem below, so it never reports the initial page.
        sendRadio.setChecked(true);

        viewPager = (ViewPager) findViewById(R.id.vp_apply_approve);

        fragments = new ArrayList<Fragment>();
        startTaskFragment = new MyStartTaskFragment();
        receiveTaskFragment = new MyReceiveTaskFragment();

        // Order fixes the indices both listeners rely on: started tasks at 0, received tasks at 1.
        fragments.add(startTaskFragment);
        fragments.add(receiveTaskFragment);

        pagerAdapter = new FragmentListPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // The count is cleared before the event is posted, so subscribers handling the new
        // WorkTaskModle see zero.
        UserSession.setWorkTaskCount(0);
        EventBus.getDefault().post(new WorkTaskModle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the started-task list is reloaded; clearing the flag keeps later resumes from
        // reloading again until another submit or delete sets it.
        if(needRefresh){
            startTaskFragment.reload();
            needRefresh = false;
        }
    }

    /**
     * Takes a View so it matches the signature of a layout click handler; logs the click and
     * closes the screen.
     */
    public void onBack(View v) {
        UserTrackLogger.recordTitleClick("fh");
        finish();
    }
}
