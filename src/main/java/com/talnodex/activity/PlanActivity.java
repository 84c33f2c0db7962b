/*
 * Shows a calendar of work plans that pages by month, with the selected day's planned customers
 * listed beneath it. A pager of calendar fragments opens on page 500, and each page change
 * rewrites the month label in the left title button. A date-click listener installed on
 * CalendarFragment in onResume loads the tapped day's CalendarItem from PlanEventCustimerHandler.
 * It then updates the list, its title, the add/delete buttons and the guide arrow, and remembers
 * the tapped cell. Data handed to onHandlerListener is posted to mHandler and applied on the main
 * looper, and a refresh broadcast rebuilds the pager at the remembered page.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnodex.adapter.CalendarEventAdapter;
import com.talnodex.adapter.CalendarAdapter;
import com.talnodex.adapter.CalendarPagerAdapter;
import com.talnodex.dao.CalendarEvent;
import com.talnodex.dao.CalendarItem;
import com.talnodex.sales.R;
import com.talnodex.server.BaseHandler;
import com.talnodex.server.PlanEventCustimerHandler;
import com.talnodex.util.CalendarUtils;
import com.talnodex.util.DateTool;
import com.talnodex.util.DeviceTools;
import com.talnodex.widget.MyListView;
import com.talnodex.widget.MyViewPager;
import com.talnodex.widget.ScrollRelativeLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * name：我的计划
 */
public class PlanActivity extends FragmentActivity implements View.OnClickListener,
        BaseHandler.IHandlerListener {
    private TextView mBtnRight;
    private TextView mBtnLeft;
    private TextView mTvTitle;
    /**
     * Message code sent by onHandlerListener and matched by mHandler; it is the only case
     * handleMessage acts on.
     */
    private final int HANDLER_REFRESH = 0;
    private CalendarEventAdapter mCalendarEventListViewAdapter;
    private ImageView mImageView, mGuideImgView;
    private LinearLayout mGuideLayout;
    private ScrollRelativeLayout mRlEvent;
    private RelativeLayout mRlTitle;
    private LinearLayout mLlDate;
    private MyListView mListView;
    /**
     * Events of the selected day, shared by the date-click listener, refrshPlan and mHandler, so
     * whichever runs last decides what the list shows; null and empty both mean "no plan".
     */
    private List<CalendarEvent> dataEventList;
    private float planY, calendarY, dy, y;
    private TextView mBtnAddplan, mBtnDeleteplan, mBtnToday, mListTitle;
    /**
     * Selected day; every date computation passes getYear() + 1900 because java.util.Date counts
     * years from 1900.
     */
    private Date mDate;
    /**
     * Stays null when the selected day has no CalendarItem, which makes the delete button show a
     * toast instead of opening the edit screen.
     */
    private String mCode;// 计划code
    private PlanEventCustimerHandler mEventhandler;
    private CalendarPagerAdapter screenSlidePagerAdapter;
    private MyViewPager viewPager;
    private Animation mAnimation;
    /**
     * The tapped cell and its adapter context, kept so refrshPlan can restyle that cell after the
     * activity resumes; setToday clears mAdapterView.
     */
    private AdapterView<?> mAdapterParent;
    private View mAdapterView;
    private long mAdapterId;
    /**
     * Current pager page; it starts at 500, the page that onCreate and setToday show, and
     * onPageSelected overwrites it so onResume and the broadcast can return to the month the user
     * left.
     */
    private int mAdapterPosition = 500;
    private String mDateStr;
    /**
     * True only between onResume and onPause; the date-click listener ignores taps while it is
     * false.
     */
    private boolean isShow;

    /**
     * The left title text serves both as the month label and as the back button (see onClick), and
     * the right one opens the route screen.
     */
    private void initTitle() {
        mBtnRight = (TextView) findViewById(R.id.top_right_text);
        mBtnLeft = (TextView) findViewById(R.id.top_left_text);
        mTvTitle = (TextView) findViewById(R.id.top_activity_name);
        mBtnLeft.setOnClickListener(this);
        mBtnRight.setOnClickListener(this);
        mBtnRight.setText("线路");
        mTvTitle.setText("我的计划");
    }

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_plan);
        viewPager = (MyViewPager) this.findViewById(R.id.viewpager);
        screenSlidePagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager(), 0, false);
        viewPager.setAdapter(screenSlidePagerAdapter);
        // Opening in the middle of a large index range lets the user page both backwards and
        // forwards, since ViewPager indices cannot go below zero.
        viewPager.setCurrentItem(500);

        mImageView = (ImageView) this.findViewById(R.id.iv_bg);
        mGuideLayout = (LinearLayout) findViewById(R.id.ll_guide);
        mGuideImgView = (ImageView) findViewById(R.id.iv_guide);
        mListView = (MyListView) this.findViewById(R.id.iv_test);
        mBtnAddplan = (TextView) findViewById(R.id.btn_addplan);
        mBtnDeleteplan = (TextView) findViewById(R.id.btn_deleteplan);
        mBtnToday = (TextView) findViewById(R.id.btn_today);
        ((TextView) this.findViewById(R.id.btn_today)).setOnClickListener(this);
        mListTitle = (TextView) findViewById(R.id.list_title);
        mRlEvent = (ScrollRelativeLayout) this.findViewById(R.id.rl_event);
        mRlTitle = (RelativeLayout) findViewById(R.id.title);
        mLlDate = (LinearLayout) findViewById(R.id.ll_date);


        // dataEventList is still null here, so the adapter starts empty and later receives data
        // through setEvents.
        mCalendarEventListViewAdapter = new CalendarEventAdapter(this, dataEventList);
        mCalendarEventListViewAdapter.setShowCheckbox(false);
        mListView.setAdapter(mCalendarEventListViewAdapter);
        mBtnAddplan.setOnClickListener(this);
        mBtnDeleteplan.setOnClickListener(this);
        mBtnToday.setOnClickListener(this);
        ((TextView) this.findViewById(R.id.btn_deleteplan)).setOnClickListener(this);
        initTitle();
        //月份
        mDateStr = Calendar.getInstance().get(Calendar.YEAR) + "年"
                + CalendarUtils.LeftPad_Tow_Zero(Calendar.getInstance().get(Calendar.MONTH) + 1)
                + "月";
        // Calendar.MONTH is zero-based, so 1 is added before padding; e.g. MONTH 0 becomes 1 and
        // is shown with the 年/月 suffixes.
        mBtnLeft.setText(mDateStr);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stored so a rebuilt adapter or a resumed activity can jump back to this page
                // instead of page 500.
                mAdapterPosition = position;
                // CalendarUtils maps the page index back to a Calendar, the same mapping the pager
                // fragments use for their month.
                Calendar mCalendar = CalendarUtils.getSelectCalendar(position);
                mDateStr = mCalendar.get(Calendar.YEAR) + "年"
                        + CalendarUtils.LeftPad_Tow_Zero(mCalendar.get(Calendar.MONTH) + 1) + "月";
                mBtnLeft.setText(mDateStr);
            }
        });
        // DeviceTools.getTodayMills() is also the threshold that later decides whether the guide
        // arrow appears.
        mDate = new Date(DeviceTools.getTodayMills());
        mEventhandler = new PlanEventCustimerHandler(this);
        mEventhandler.setmHandlerListener(this);
        // The day string is parsed to a long and turned back into a string, so a non-numeric
        // result from DateTool would throw NumberFormatException during onCreate.
        mEventhandler.getPlanEventCustomerByTime(String.valueOf(Long.parseLong(DateTool
                .getOneDayMillisecond(mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate()))));
        CalendarItem dataTemp = mEventhandler.queryEventForDate(String.valueOf(Long
                .parseLong(DateTool.getOneDayMillisecond(mDate.getYear() + 1900,
                        mDate.getMonth() + 1, mDate.getDate() ))));
        // Seeds mCode before any date is tapped so the delete button can work on first display.
        mCode = dataTemp == null ? null : dataTemp.getCode();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerBoradcastReceiver();
        initGuideAnimation();
    }

    private void initGuideAnimation() {
        // Moves the guide image 30 pixels up and back; REVERSE mode with a near-infinite repeat
        // count makes it bob for as long as it is shown, 300 ms per leg.
        mAnimation = new TranslateAnimation(0, 0, 0, -30);// 初始化动画
        mAnimation.setDuration(300);
        mAnimation.setRepeatCount(Integer.MAX_VALUE);
        //无限循环，无论什么时候引导动画都能继续
        mAnimation.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Called for days after today or days marked as allowing new events; it pairs with
     * cancelGuideAnimation, which hides the whole guide layout.
     */
    private void startGuideAnimation() {
        mGuideLayout.setVisibility(View.VISIBLE);
        mGuideImgView.startAnimation(mAnimation);
    }

    /**
     * Guarded because the guide may be cancelled before initGuideAnimation has run.
     */
    private void cancelGuideAnimation() {
        if (mAnimation != null)
            mAnimation.cancel();
        mGuideLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        // The action string must match the one used by the sender of the refresh broadcast, and
        // onReceive compares against the same literal.
        myIntentFilter.addAction("com.talnodex.salse.REFRESH_WORKPLAN_ACTION");

        this.registerReceiver(refreshBroadCaste, myIntentFilter);
    }

    public void unregisterBroadcastReceiver() {
        if (refreshBroadCaste != null)
            this.unregisterReceiver(refreshBroadCaste);
    }

    /**
     * 刷新PlanActivity栏目
     */
    public BroadcastReceiver refreshBroadCaste = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh adapter makes the pager recreate its fragments so their plan markers are
            // redrawn, and setCurrentItem(mAdapterPosition) keeps the month the user was viewing
            // rather than resetting to page 500.
            if (intent != null && intent.getAction().equals("com.talnodex.salse.REFRESH_WORKPLAN_ACTION")) {
                screenSlidePagerAdapter = new CalendarPagerAdapter(
                        PlanActivity.this.getSupportFragmentManager(), 0, false);
                viewPager.setAdapter(screenSlidePagerAdapter);
                viewPager.setCurrentItem(mAdapterPosition);
            }
        }
    };

    /**
     * The click listener is static on CalendarFragment, so it is cleared here so that taps do not
     * reach this activity while it is paused; onResume installs a new one.
     */
    protected void onPause() {        isShow = false;        CalendarFragment.setOnDateClickListener(null);        super.onPause();    }

    protected void onResume() {        isShow = true;        super.onResume();
        // Only one listener is held at a time, so whichever activity resumed last receives date
        // taps.
        CalendarFragment.setOnDateClickListener(new CalendarFragment.OnDateClickListener() {
            @Override
            public void onDateClick(AdapterView<?> parent, View view, int position, long id) {
                if (isShow) {
                    // The fragment's adapter items are expected to be CalendarItem; any other item
                    // type would fail this cast.
                    CalendarItem data = (CalendarItem) parent.getItemAtPosition(position);
                    mDate = data.getDate();
                    // The month is passed as getMonth() unchanged, the same form used by
                    // refrshPlan, setToday and onClick.
                    String strDate = DateTool.getOneDayMillisecond(mDate.getYear() + 1900,
                            mDate.getMonth(), mDate.getDate());
                    CalendarItem dataTemp = mEventhandler.queryEventForDate(strDate);
                    mCode = dataTemp == null ? null : dataTemp.getCode();
                    // Both the code and the event list come from the same CalendarItem, so they
                    // are null together when the day has nothing.
                    dataEventList = dataTemp == null ? null : dataTemp.getEventList();
                    // A null or empty list shows the placeholder image instead of the list;
                    // refrshPlan and mHandler repeat the same check.
                    if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
                        mImageView.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    } else {
                        mImageView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }
                    mCalendarEventListViewAdapter.setEvents(dataEventList);
                    mCalendarEventListViewAdapter.notifyDataSetChanged();
                    if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
                        mListTitle.setText("当日无计划");
                    } else {
                        // With three events the title reads "计划3家".
                        mListTitle.setText("计划" + dataEventList.size() + "家");
                    }
                    // 是否有日程
                    if (data.isAddEvent()) {
                        // isAddEvent controls the add and delete buttons together with the guide
                        // arrow; delete still checks mCode when clicked.
                        mBtnAddplan.setVisibility(View.VISIBLE);
                        mBtnDeleteplan.setVisibility(View.VISIBLE);
                        startGuideAnimation();
                    } else {
                        mBtnAddplan.setVisibility(View.INVISIBLE);
                        mBtnDeleteplan.setVisibility(View.INVISIBLE);
                        cancelGuideAnimation();
                    }
                    // Remembered so that refrshPlan, run on the next onResume, can update this
                    // cell's event marker.
                    mAdapterParent = parent;
                    mAdapterView = view;
                    mAdapterId = id;
                }
            }
        });
        // Re-reads the selected day from the handler so the list and cell reflect data changed
        // while another screen was in front.
        refrshPlan();
        // Restores the month page recorded by onPageSelected.
        viewPager.setCurrentItem(mAdapterPosition);
    }
    /**
     * 根据日期刷新计划。
     */
    private void refrshPlan() {
        // 适配器数据
        CalendarItem dataTemp = mEventhandler.queryEventForDate(DateTool.getOneDayMillisecond(mDate.getYear() + 1900, mDate.getMonth(),
                mDate.getDate()));
        // The same lookup as the click listener, keyed by mDate, which is today until a date is
        // tapped or setToday runs.
        mCode = dataTemp == null ? null : dataTemp.getCode();

        dataEventList = dataTemp == null ? null : dataTemp.getEventList();
        // 判断列表值是否有值
        if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
            mImageView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mImageView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }


        // The comparison is strict, so a date equal to getTodayMills() does not show the guide;
        // only later days do.
        if (mDate != null && mDate.getTime() > DeviceTools.getTodayMills()) {
            startGuideAnimation();
        } else {
            cancelGuideAnimation();
        }

        if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
            mListTitle.setText("当日无计划");
        } else {
            mListTitle.setText("计划" + dataEventList.size() + "家");
        }
        mCalendarEventListViewAdapter.setEvents(dataEventList);
        mCalendarEventListViewAdapter.notifyDataSetChanged();

        // 更新选中日期格子的计划标识
        if (mAdapterView != null) {
            // The tag is the CalendarViewHolder set by CalendarAdapter; the cell belongs to the
            // fragment page where it was tapped.
            CalendarAdapter.CalendarViewHolder vHolder = (CalendarAdapter.CalendarViewHolder) mAdapterView.getTag();

            if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
                // With no events the marker is hidden but the selection background stays, so the
                // cell still looks selected.
                vHolder.selectionView.setBackgroundResource(R.drawable.bg_calendar_date);
                vHolder.dayView.setTextColor(getResources().getColor(R.color.white));
                vHolder.eventView.setImageResource(R.drawable.icon_calendar_event);
                vHolder.eventView.setVisibility(View.INVISIBLE);
            } else {
                // With events the marker switches to its selected icon and is made visible.
                vHolder.eventView.setImageResource(R.drawable.icon_calendar_event_select);
                vHolder.selectionView.setBackgroundResource(R.drawable.bg_calendar_date);
                vHolder.dayView.setTextColor(Color.rgb(255, 255, 255));
                System.out.println("day = " + vHolder.dayView.getText());
                vHolder.eventView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 回到今日画面
     */
    private void setToday() {
        // Returns to page 500 and tells the adapter to select today.
        viewPager.setCurrentItem(500);
        screenSlidePagerAdapter.setToday();
        // Cleared so that refrshPlan does not restyle a cell from the month being left.
        mAdapterView = null;
        mDate = new Date(DeviceTools.getTodayMills());
        // Today's events are requested again, and the results reach the list through
        // onHandlerListener and mHandler.
        mEventhandler.getPlanEventCustomerByTime(String.valueOf(Long.parseLong(DateTool
                .getOneDayMillisecond(mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate()))));

        // Hidden until a date tap reports isAddEvent for the selected day.
        mBtnAddplan.setVisibility(View.INVISIBLE);
        mBtnDeleteplan.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_deleteplan) {
            // mCode is null when the selected day has no CalendarItem.
            if (mCode == null) {
                Toast.makeText(getApplicationContext(), "您选择日期没有计划,无法进行删除操作", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.setClass(this, PlanEditPlanActivity.class);
                // The edit screen receives the same day string format that queryEventForDate uses.
                String strDate = DateTool.getOneDayMillisecond(mDate.getYear() + 1900, mDate.getMonth(),
                        mDate.getDate());
                intent.putExtra("planDate", strDate);
                intent.putExtra("planCode", mCode);// the edit screen updates and deletes the plan by its code
                startActivity(intent);
            }
        } else if (id == R.id.btn_today) {

            setToday();

        } else if (id == R.id.btn_addplan) {
            Intent intent = new Intent();
            intent.setClass(this, PlanAddPlanActivity.class);
            String strDate = DateTool.getOneDayMillisecond(mDate.getYear() + 1900, mDate.getMonth(),
                    mDate.getDate());
            // The add screen receives the selected day in the same day string format, keyed by its
            // own EXTRA_PLAN_DATE constant.
            intent.putExtra(PlanAddPlanActivity.EXTRA_PLAN_DATE, String.valueOf(strDate));
            startActivity(intent);
        } else if (id == R.id.top_left_text) {
            // The left title text doubles as the back button, so a tap closes this screen.
            finish();
        } else if (id == R.id.top_right_text) {
            // The right title button, labelled 线路, opens the route screen.
            Intent intent = new Intent(this, PlanRouteActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Posts instead of updating views directly, so handler results may arrive on any thread; the
     * payload must be a List of CalendarEvent or null, or the cast in handleMessage fails.
     */
    public <T> void onHandlerListener(T t) {
        Message msg = new Message();
        msg.obj = t;
        msg.what = HANDLER_REFRESH;
        mHandler.sendMessage(msg);
    }

    /**
     * 处理计划数据加载完成的回调
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_REFRESH:
                    // Replaces the shared list with the handler's result, which the list then
                    // shows even if the user has tapped another day since the request.
                    dataEventList = (List<CalendarEvent>) msg.obj;
                    mCalendarEventListViewAdapter.setEvents(dataEventList);
                    mCalendarEventListViewAdapter.notifyDataSetChanged();

                    if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
                        mImageView.setVisibility(View.VISIBLE);
                        mListView.setVisibility(View.GONE);
                    } else {
                        mImageView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                    }


                    // Uses the same strict comparison as refrshPlan, so the guide appears for days
                    // after today's start mark.
                    if (mDate != null && mDate.getTime() > DeviceTools.getTodayMills()) {
                        // 判读是否是今日以前的不显示，以后显示.未来
                        startGuideAnimation();
                    } else {
                        cancelGuideAnimation();
                    }

                    if (dataEventList == null || (dataEventList != null && dataEventList.size() == 0)) {
                        mListTitle.setText("当日无计划");
                    } else {
                        mListTitle.setText("计划" + dataEventList.size() + "家");
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
