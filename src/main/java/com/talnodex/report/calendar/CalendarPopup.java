package com.talnodex.report.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.CalendarView;
import android.widget.PopupWindow;

import com.talnodex.sales.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Popup calendar for picking the day of a trajectory (today or earlier). A picked day is sent
 * to the handler as message 1003 with "yyyy-MM-dd,millis,display date" (the display date in
 * report_trajectory_date_format), and the popup closes. The picked day is kept for the next
 * popup until init() is called.
 */
public class CalendarPopup extends PopupWindow {

    public static final int MSG_DATE_SELECTED = 1003;

    /** The day shown when a popup opens; 0 means today. */
    private static long selectedDate = 0;

    public CalendarPopup(final Context context, final Handler handler, int height, int width) {
        super(context);
        CalendarView calendar = new CalendarView(context);
        calendar.setBackgroundColor(Color.WHITE);
        long today = System.currentTimeMillis();
        calendar.setMaxDate(today);
        calendar.setDate(selectedDate == 0 ? today : selectedDate);
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(year, month, dayOfMonth);
                selectedDate = day.getTimeInMillis();
                String display = new SimpleDateFormat(
                        context.getString(R.string.report_trajectory_date_format)).format(day.getTime());
                String text = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime())
                        + "," + selectedDate + "," + display;
                Message.obtain(handler, MSG_DATE_SELECTED, text).sendToTarget();
                dismiss();
            }
        });
        setContentView(calendar);
        setHeight(height);
        setWidth(width);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x80000000));
    }

    /** Forgets the picked day, so the next popup opens on today. */
    public static void init() {
        selectedDate = 0;
    }
}
