/*
 * An activity shown as a bottom sheet, 70% of screen height, where the user picks days in a
 * month-by-month calendar pager and saves them as visit plans for the customer codes passed in the
 * intent. Date taps arrive through a static listener on CalendarFragment, registered in onResume
 * and cleared in onPause. Each tap adds or removes the day in planDate (date strings) and addItems
 * (calendar cells) together. The OK button saves the list through VisitPlanHandler and finishes
 * with result code 1681, carrying planDate and a refresh flag. Swiping and the back/next buttons
 * share current_page, and onPageSelected keeps the month title in step.
 */
package com.talnodex.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.CalendarFragment;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.adapter.CalendarPagerAdapter;
import com.talnodex.dao.CalendarItem;
import com.talnodex.handler.VisitPlanHandler;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.CalendarUtil;
import com.talnodex.util.DateUtil;
import com.talnodex.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@NickName("jrjh")
public class CalendarDialog extends UserTrackActivity implements android.view.View.OnClickListener {
    private TextView tv_date;
    private MyViewPager viewPager;
    private Date clickTempDate;
    private TextView btn_ok;
    private TextView tv_title;
    private int current_page;

    private String cusCode;
    private boolean resume = false;
    private CalendarPagerAdapter adapter;
    /**
     * Kept in step with addItems, since both change on the same tap. It must stay an ArrayList
     * because onClick casts it for putStringArrayListExtra.
     */
    private List<String> planDate = new ArrayList<String>();
    /**
     * Set only inside the date-click listener, so it is null until the first tap. OK refuses an
     * empty planDate, so saveAll never receives it before then.
     */
    private List<String> cusCodes;

    private List<CalendarItem> addItems = new ArrayList<CalendarItem>();

    private VisitPlanHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_plan);
        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        viewPager = (MyViewPager) findViewById(R.id.viewpager);
        tv_date = (TextView) findViewById(R.id.tv_date);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        tv_title = (TextView) findViewById(R.id.tv_title);
        btn_ok.setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        adapter = new CalendarPagerAdapter(getSupportFragmentManager(), 0, true);
        // Paging starts at page 500, which leaves room to go back as well as forward.
        // CalendarUtil.getCalendarForPage turns any page index into its month.
        current_page = 500;
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(current_page);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                Calendar calendar = CalendarUtil.getCalendarForPage(arg0);
                StringBuilder sb = new StringBuilder();
                sb.append(calendar.get(Calendar.YEAR));
                sb.append("年");
                // Calendar.MONTH is zero-based, hence +1: January gives formatMonth(1). Storing
                // arg0 in current_page lets the back/next buttons continue from a swiped page.
                sb.append(CalendarUtil.formatMonth(calendar.get(Calendar.MONTH) + 1));
                sb.append("月");
                tv_date.setText(sb.toString());
                current_page = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        configureWindow();
        initData();
    }

    @Override
    protected void onPause() {
        // The click listener in CalendarFragment is static and replaced on each resume. This flag
        // makes clicks arriving while paused do nothing. Clearing it keeps the static field from
        // holding this dialog once it is closed.
        resume = false;
        CalendarFragment.setOnDateClickListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        resume = true;
        super.onResume();
        CalendarFragment.setOnDateClickListener(new CalendarFragment.OnDateClickListener() {

            @Override
            public void onDateClick(AdapterView<?> parent, View view, int position, long id) {
                if (resume) {
                    CalendarItem ci = (CalendarItem) parent.getItemAtPosition(position);

                    // Example: "A01,B02" becomes [A01, B02].
                    String[] cusCodeArr = cusCode.split(",");
                    cusCodes = new ArrayList<String>();
                    for (int i = 0; i < cusCodeArr.length; i++)
                        cusCodes.add(cusCodeArr[i]);

                    clickTempDate = ci.getDate();
                    if (ci.isSelect()) {
                        // Date.getYear() counts from 1900, hence +1900, and getMonth() is passed
                        // zero-based. The removal branch builds the string with the same
                        // expression, so List.remove finds the matching entry.
                        planDate.add(DateUtil.toDateValue(clickTempDate.getYear() + 1900, clickTempDate.getMonth(), clickTempDate.getDate()) + "");
                        addItems.add(ci);
                        updateConfirmButton(true);
                    } else {
                        planDate.remove(DateUtil.toDateValue(clickTempDate.getYear() + 1900, clickTempDate.getMonth(), clickTempDate.getDate()) + "");
                        addItems.remove(ci);
                        // Only the background turns grey when no items remain. The button stays
                        // clickable, and onClick answers an empty planDate with a toast.
                        if (addItems.size() > 0)
                            updateConfirmButton(true);
                        else
                            updateConfirmButton(false);
                    }
                    // 存在非新增事件的日期时隐藏确认按钮
                    for (CalendarItem temp : addItems) {

                        // The button ends up visible only if every item is an add event; the first
                        // item that is not hides it and stops the loop. Example: [add, other]
                        // shows it, then hides it. With addItems empty the loop does not run and
                        // visibility is left as it was.
                        if (temp.isAddEvent()) {
                            btn_ok.setVisibility(View.VISIBLE);
                            continue;
                        }
                        btn_ok.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            }
        });
    }

    private void initData() {
        cusCode = getIntent().getStringExtra("intent_cusCode");
        tv_title.setText(getIntent().getStringExtra("intent_routeName"));
        StringBuilder sb = new StringBuilder();
        sb.append(Calendar.getInstance().get(Calendar.YEAR));
        sb.append("年");
        sb.append(CalendarUtil.formatMonth(Calendar.getInstance().get(Calendar.MONTH) + 1));
        sb.append("月");
        tv_date.setText(sb.toString());

    }

    private void configureWindow() {
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高度
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        // Example: a display 1920 pixels high gives a window of 1344 pixels, which gravity BOTTOM
        // then anchors to the lower edge of the screen.
        p.height = (int) (d.getHeight() * 0.7); // 高度设置为屏幕的0.7
        p.width = (int) (d.getWidth() * 1.0); // 宽度设置为屏幕宽度
        p.alpha = 1.0f; // 设置本身透明度
        p.dimAmount = 0.5f; // 设置黑暗度

        getWindow().setGravity(Gravity.BOTTOM); // 设置靠底部对齐
        getWindow().setAttributes(p); // 设置生效
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_back: {
                current_page--;
                // setCurrentItem also fires onPageSelected, which updates the title and writes the
                // page back into current_page.
                viewPager.setCurrentItem(current_page);

            }
            break;
            case R.id.btn_next: {
                current_page++;
                viewPager.setCurrentItem(current_page);

            }
            break;
            case R.id.btn_cancel: {
                UserTrackLogger.recordTitleClick("qx");
                finish();
            }
            break;
            case R.id.btn_ok:
                if (planDate.size() == 0) {
                    ToastUtil
                            .show(CalendarDialog.this, "请选择日期");
                    return;
                }
                // The handler is created once and reused on later clicks. Cancel finishes without
                // setting a result, so only this path returns code 1681 with the "refresh" and
                // "planDate" extras.
                if (handler == null) {
                    handler = new VisitPlanHandler(this, false);
                }
                handler.saveAll(planDate, cusCodes);
                Intent intent = new Intent();
                intent.putExtra("refresh", true);
                intent.putStringArrayListExtra("planDate", (ArrayList<String>) planDate);
                setResult(1681, intent);
                UserTrackLogger.recordTitleClick("add");
                finish();
                break;
        }
    }

    /**
     * Changes only the background drawable; the button's enabled state is untouched.
     */
    private void updateConfirmButton(boolean enable) {
        if (enable) {
            btn_ok.setBackgroundResource(R.drawable.redbtn);
        } else {
            btn_ok.setBackgroundResource(R.drawable.btn_grey);
        }
    }

}
