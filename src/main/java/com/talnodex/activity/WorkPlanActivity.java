/*
 * Shows a month calendar of work plans and lets the user switch months or open a day's plans.
 * WorkPlanManager holds the shown month as a Calendar and loads that month's plans asynchronously,
 * posting them to handler. Handler fills the adapter, attaches it to the grid and writes the year
 * and month into the title. Tapping the title opens a date dialog with the day column hidden, and
 * picking a different year or month moves the manager's calendar and reloads. Tapping a cell opens
 * WorkPlanListActivity for that plan and reloads the month when it returns with the "reflash" flag
 * set.
 */
package com.talnodex.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.WorkPlanCalendarAdapter;
import com.talnodex.handler.WorkPlanManager;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.widget.GuideHelper;

import java.util.Calendar;
import java.util.List;

/**
 * 带显示日历工作计划界面
 * @type com.talnodex.activity.WorkPlanActivity
 */
public class WorkPlanActivity extends BaseActivity implements View.OnClickListener
{
    // 日历
    private GridView gridView = null;

    // 年
    private TextView yearText = null;

    // 月
    private TextView monthText = null;

    // title中间部分的月份
    private LinearLayout titleCenter = null;

    /**
     * Created by showDatePicker. The date listener dismisses it, and the dialog subclass retitles
     * it as the spinners move.
     */
    private YearMonthPickerDialog pickerDialog = null;

    private WorkPlanCalendarAdapter adapter;

    private WorkPlanManager planPresenter;

    private Handler handler = new Handler()
                    {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void handleMessage(Message message)
                        {
                            // Closes the progress dialog opened by onCreate or by a month change,
                            // then rebinds the grid to the adapter so the new plans are drawn.
                            dissmissProgress();
                            adapter.setPlans((List)message.obj);
                            gridView.setAdapter(adapter);
                            yearText.setText("" + planPresenter.getCalendar().get(Calendar.YEAR));
                            // Calendar.MONTH counts from 0, so March, stored as 2, is shown as 3.
                            monthText.setText("" + (planPresenter.getCalendar().get(Calendar.MONTH) + 1));
                        }
                    };

    /* 选择后的日期 */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
                    {

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                        {
                            // monthOfYear counts from 0. month holds the 1-based value, and
                            // monthStr pads it to two digits, so 3 becomes "03".
                            int month = monthOfYear + 1;
                            String monthStr = String.valueOf(month);
                            if (month < 10)
                            {
                                monthStr = '0' + monthStr;
                            }

                            yearText.setText(String.valueOf(year));
                            monthText.setText(monthStr);
                            Calendar calendar = planPresenter.getCalendar();
                            // Reloads only when the year or month changed. Picking the shown month
                            // only rewrites the title text and closes the dialog.
                            if (calendar.get(Calendar.YEAR) != year || calendar.get(Calendar.MONTH) != (month - 1))
                            {
                                createProgress("请稍候…", "正在获取今日待办数据…");
                                int keptDay = calendar.get(Calendar.DAY_OF_MONTH);
                                // Going to day 1 first stops the month change from rolling over:
                                // on 31 January, setting February directly would spill into March.
                                // The kept day is then clamped, so 31 becomes 28 in February 2023
                                // or 29 in February 2024.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month - 1);
                                calendar.set(Calendar.DAY_OF_MONTH,
                                                Math.min(keptDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                                // Hands the moved calendar back to the manager before loading, so
                                // loadMonthAsync fetches the new month and handler shows its year
                                // and month.
                                planPresenter.setCalendar(calendar);
                                planPresenter.loadMonthAsync();
                            }

                            pickerDialog.dismiss();

                        }
                    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new GuideHelper().showGuide(this, "guide28", 28, 0);
        createProgress("请稍候", "正在获取数据……");
        initData();
    }

    @Override
    public void initData()
    {
        // The manager is given handler, so every month load started by loadMonthAsync ends in
        // handleMessage.
        planPresenter = new WorkPlanManager(context, handler);
        adapter = new WorkPlanCalendarAdapter(context);
        planPresenter.loadMonthAsync();
    }

    @Override
    public void initView()
    {
        leftImgBtn = (ImageView)findViewById(R.id.top_left_imgBtn);
        leftImgBtn.setOnClickListener(new View.OnClickListener()
            {

                @Override
                @Instrumented
                public void onClick(View v)
                {
                    VdsAgent.onClick(this, v);
                    doBack();
                }
            });
        topTitle = (TextView)findViewById(R.id.top_activity_name);
        titleCenter = (LinearLayout)findViewById(R.id.top_center);
        yearText = (TextView)findViewById(R.id.top_right_year);
        monthText = (TextView)findViewById(R.id.top_activity_month);
        gridView = (GridView)findViewById(R.id.workplan_gridview);

        titleCenter.setOnClickListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
                {
                    VdsAgent.onItemClick(this, arg0, view, position, id);
                    Intent intent = new Intent(WorkPlanActivity.this, WorkPlanListActivity.class);
                    intent.putExtra("workplan", adapter.getPlan(position));
                    // 0x1001 is the request code that onActivityResult checks; the two must match
                    // for the reload to happen.
                    startActivityForResult(intent, 0x1001);
                }
            });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x1001)
        {
            // Reloads the shown month only when the list screen returns an intent whose "reflash"
            // extra is true.
            if (data != null && data.getBooleanExtra("reflash", false))
            {
                planPresenter.loadMonthAsync();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    @Override
    public int getLayout()
    {
        return R.layout.activity_workplan_layout;
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
        case R.id.top_center:
            showDatePicker();
            break;
        default:
            break;
        }
    }

    /**
     *@Description:日期选择 @
     */
    private void showDatePicker()
    {
        // The dialog opens on today's date, not on the month the manager is currently showing.
        Calendar calender = Calendar.getInstance();

        pickerDialog = new YearMonthPickerDialog(this, dateSetListener, calender.get(Calendar.YEAR),
                        calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH));
        // The title shows the year and the 1-based month, and onDateChanged keeps it in step as
        // the spinners move.
        pickerDialog.setTitle(calender.get(Calendar.YEAR) + "年" + (calender.get(Calendar.MONTH) + 1) + "月");

        pickerDialog.show();
        // The search runs after show() so that the dialog's view tree exists.
        DatePicker dp = findDatePicker((ViewGroup)pickerDialog.getWindow().getDecorView());
        // Hiding the day column relies on the picker exposing the platform "day" spinner id. If no
        // DatePicker or day spinner is found, the full picker stays visible.
        if (dp != null)
        {
            // 隐藏日的选择，只保留年和月
            View dayView = dp.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
            if (dayView != null)
            {
                dayView.setVisibility(View.GONE);
            }
        }
    }

    private DatePicker findDatePicker(ViewGroup group)
    {
        if (group != null)
        {
            // Depth-first search in child order: returns the first DatePicker found, or null when
            // group is null or its tree holds none.
            for (int i = 0, j = group.getChildCount(); i < j; i++)
            {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker)
                {
                    return (DatePicker)child;
                }
                else if (child instanceof ViewGroup)
                {
                    DatePicker result = findDatePicker((ViewGroup)child);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    class YearMonthPickerDialog extends DatePickerDialog
    {
        public YearMonthPickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                        int dayOfMonth)
        {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            super.onDateChanged(view, year, month, day);
            // Titles the dialog by year and month only, matching the hidden day column; month
            // counts from 0 here too, so it is shifted by one.
            pickerDialog.setTitle(year + "年" + (month + 1) + "月");
        }

    }

}
