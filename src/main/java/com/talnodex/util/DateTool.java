package com.talnodex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Time differences and formatted times for lists and stored records. */
public class DateTool {

    private static final String FULL = "yyyy-MM-dd HH:mm:ss";
    private static final DateTool INSTANCE = new DateTool();

    public static DateTool getInstance() {
        return INSTANCE;
    }

    public static String getFormatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static String getCurrentTime(long millis) {
        return getFormatDate(millis, FULL);
    }

    public static String getCurrentTime(String pattern) {
        return getFormatDate(System.currentTimeMillis(), pattern);
    }

    public static String showTime() {
        return getCurrentTime(FULL);
    }

    /** Start of the day year/month/day (month 0-based), as a millisecond string. */
    public static String getOneDayMillisecond(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return String.valueOf(c.getTimeInMillis());
    }

    /** Whole minutes from the first time to the second. */
    public static long differMinute(long from, long to) {
        return (to - from) / 60000L;
    }

    /** Whole hours from the first time to the second. */
    public static long differHours(long from, long to) {
        return (to - from) / 3600000L;
    }

    /** Calendar days from the first time to the second. */
    public static int differDay(long from, long to) {
        return differDate(getFormatDate(to, "yyyy-MM-dd"), getFormatDate(from, "yyyy-MM-dd"));
    }

    /** Calendar days by which the first "yyyy-MM-dd" date is after the second. */
    public static int differDate(String later, String earlier) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            long a = f.parse(later).getTime();
            long b = f.parse(earlier).getTime();
            return (int) Math.round((a - b) / 86400000.0);
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isWeekend(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }
}
