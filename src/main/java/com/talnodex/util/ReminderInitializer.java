/*
 * Schedules wake-up alarms that start PerformRemindDataService, each carrying one flag string in a
 * single extra. refresh sets the four daily alarms, scheduleAlarm sets the one delayed check, and
 * cancelReminders cancels all five. Each alarm is identified by its request code: index i for the
 * daily ones and DAILY_FLAGS.length (4) for the delayed one. Setting again with the same code
 * replaces the earlier alarm, and cancelling works by rebuilding an equal PendingIntent.
 */
package com.talnodex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talnodex.service.PerformRemindDataService;

import java.util.Calendar;

/**
 * Alarms that start PerformRemindDataService with the reminder's flag in
 * "remind_alarm_service_intent": the daily reminders, and the one-off "visit not complete" check.
 */
public class ReminderInitializer {

    private static final String EXTRA = "remind_alarm_service_intent";
    /** Daily reminders: flag and time of day (hour, minute). */
    private static final String[] DAILY_FLAGS = {"visit_attended_flag", "visit_flag", "attendance_out_flag",
            "visit_no_tomorrow_flag"};
    /**
     * Rows pair with DAILY_FLAGS by index, so both arrays must keep the same order and length.
     */
    private static final int[][] DAILY_TIMES = {{8, 50}, {9, 30}, {17, 50}, {20, 0}};
    private static final String VISIT_NOT_COMPLETE = "visit_not_complete_flag";

    /**
     * FLAG_UPDATE_CURRENT refreshes the extra of an existing PendingIntent with the same request
     * code, and newer Android requires a mutability flag such as FLAG_IMMUTABLE.
     */
    private static PendingIntent pending(Context context, int requestCode, String flag) {
        Intent intent = new Intent(context, PerformRemindDataService.class);
        intent.putExtra(EXTRA, flag);
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** Sets each daily reminder to its next time of day, replacing the earlier alarms. */
    public static void refresh(Context context) {
        AlarmManager am = alarms(context);
        if (am == null) {
            return;
        }
        for (int i = 0; i < DAILY_FLAGS.length; i++) {
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, DAILY_TIMES[i][0]);
            next.set(Calendar.MINUTE, DAILY_TIMES[i][1]);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // A time already past today moves to tomorrow. At 18:00, the 17:50 alarm goes to
            // tomorrow at 17:50, while the 20:00 one stays today.
            if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                next.add(Calendar.DATE, 1);
            }
            am.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending(context, i, DAILY_FLAGS[i]));
        }
    }

    /** The "visit not complete" check, delayMillis from now. */
    public static void scheduleAlarm(Context context, long delayMillis) {
        AlarmManager am = alarms(context);
        if (am != null) {
            // Request code 4 keeps this alarm apart from the four daily ones.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis,
                    pending(context, DAILY_FLAGS.length, VISIT_NOT_COMPLETE));
        }
    }

    public static void cancelReminders(Context context) {
        AlarmManager am = alarms(context);
        if (am == null) {
            return;
        }
        for (int i = 0; i < DAILY_FLAGS.length; i++) {
            am.cancel(pending(context, i, DAILY_FLAGS[i]));
        }
        am.cancel(pending(context, DAILY_FLAGS.length, VISIT_NOT_COMPLETE));
    }
}
