package com.talnodex.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers the screens share: network check, dp conversion, and day/time formatting and
 * parsing (times are milliseconds since the epoch, days start at local midnight).
 */
public class NetworkUtil2 {

    public static boolean isNetworkAvailable(Context context) {
        return DeviceTools.isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    /** A text size in sp scaled like the screen's fonts. */
    public static float scale(Context context, float size) {
        return size * context.getResources().getDisplayMetrics().scaledDensity
                / context.getResources().getDisplayMetrics().density;
    }

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA);
    }

    public static String formatTime(long millis, String pattern) {
        return format(pattern).format(new Date(millis));
    }

    /** The millisecond text formatted; "" when it is not a number. */
    public static String formatTime(String millis, String pattern) {
        if (!isNumber(millis)) {
            return "";
        }
        return formatTime(Long.parseLong(millis.trim()), pattern);
    }

    public static String formatDate(long millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatDate(String millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatMillis(long millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatMillis(String millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatTimeString(String millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatDateString(String millis, String pattern) {
        return formatTime(millis, pattern);
    }

    /** The text read with the pattern, or null. */
    public static Date parseDate(String text, String pattern) {
        try {
            return format(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /** Milliseconds of the text read with the pattern, or 0. */
    public static long parseTime(String text, String pattern) {
        Date date = parseDate(text, pattern);
        return date == null ? 0 : date.getTime();
    }

    /** A yyyy-MM-dd day moved by the given number of days. */
    public static String shiftDate(String day, int days) {
        Date date = parseDate(day, "yyyy-MM-dd");
        if (date == null) {
            return day;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return format("yyyy-MM-dd").format(c.getTime());
    }

    public static long addDuration(long millis, int days, int hours) {
        return millis + days * 24L * 3600000L + hours * 3600000L;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTime() {
        return currentTime();
    }

    /** The server's day: today's start in the app's zone, the key that plans and visits are kept under. */
    public static long getServerTime() {
        return DateUtil.dayStartMillis(currentTime());
    }

    /** Local midnight of today. */
    public static long getToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long getTodayMillis() { return getToday(); }
    public static long getTodayDate() { return getToday(); }
    public static long getTodayValue() { return getToday(); }
    public static long getTodayStartMillis() { return getToday(); }
    public static long getCurrentDate() { return getToday(); }

    public static boolean isNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String t = text.trim();
        int start = t.startsWith("-") ? 1 : 0;
        if (start == t.length()) {
            return false;
        }
        for (int i = start; i < t.length(); i++) {
            if (!Character.isDigit(t.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNumeric(String text) {
        return isNumber(text);
    }

    /** Whether the text is a millisecond time. */
    public static boolean isTimestamp(String text) {
        return isNumber(text);
    }

    public static boolean isDateTime(String text) {
        return isNumber(text);
    }
}
