/*
 * Formats, parses and does day arithmetic on times through one shared time zone field, which the
 * formatter and calendar helpers apply to every result, so init must be called again after the
 * device zone changes. Many public methods are thin aliases that end in format, parseToMillis or
 * dayStartMillis, and stored dates are the millisecond start of a day. Week and work-day checks
 * use Calendar.DAY_OF_WEEK numbering (Sunday 1). The work-day flag is cached per day in shared
 * preferences by updateWorkDay and read back by isWorkDay.
 */
package com.talnodex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date arithmetic and formatting on the device clock. Months passed as ints are 0-based. */
public class DateUtil {

    /**
     * Default layout for the "now" helpers, and the second layout reformat tries.
     */
    public static final String FULL = "yyyy-MM-dd HH:mm:ss";
    /**
     * Indexed by DAY_OF_WEEK - 1, so Sunday (1) maps to index 0.
     */
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /**
     * One day as a fixed 24 hours; days around a DST change differ, which is why the day
     * comparisons below round or allow half a day of slack.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final String PREFS = "talnodex_workday";
    /** Work days as bits (1 << (DAY_OF_WEEK - 1)); Monday to Friday unless the settings say otherwise. */
    private static final int DEFAULT_WORK_DAYS = 62;

    /**
     * Read once when the class loads, and kept until init replaces it.
     */
    private static TimeZone timeZone = TimeZone.getDefault();

    /** Picks up the device's current time zone for the formatting below. */
    public static void init() {
        timeZone = TimeZone.getDefault();
    }

    private static SimpleDateFormat fmt(String pattern) {
        // A new formatter on each call because SimpleDateFormat keeps parse state and cannot be
        // shared between threads; Locale.CHINA fixes the month and weekday names.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
        f.setTimeZone(timeZone);
        return f;
    }

    private static Calendar calendar(long millis) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(millis);
        return c;
    }

    // ---- now ----

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getCurrentTime() {
        return formatNow(FULL);
    }

    public static String getCurrentTime(String pattern) {
        return formatNow(pattern);
    }

    public static String getNowTime() {
        return formatNow(FULL);
    }

    public static String getNow() {
        return formatNow(FULL);
    }

    public static String getCurrentDateTime() {
        return formatNow(FULL);
    }

    public static String formatNow(String pattern) {
        return format(System.currentTimeMillis(), pattern);
    }

    // ---- formatting and parsing ----

    public static String format(long millis, String pattern) {
        return fmt(pattern).format(new Date(millis));
    }

    /** The start of the calendar's day, in milliseconds (the form dates are stored in). */
    public static long format(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static String formatDateTime(long millis) {
        return format(millis, FULL);
    }

    public static String formatTime(long millis) {
        return format(millis, FULL);
    }

    public static long parse(String text, String pattern) {
        return parseToMillis(text, pattern);
    }

    /** Milliseconds of the text in the pattern, or 0 when it does not parse. */
    public static long parseToMillis(String text, String pattern) {
        // Null text yields 0, the same value a parse failure gives.
        if (text == null) {
            return 0L;
        }
        try {
            // Surrounding whitespace is trimmed; the parse reads a matching prefix, so trailing
            // text after a match is ignored.
            return fmt(pattern).parse(text.trim()).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /** Rewrites a "yyyy-MM-dd HH:mm:ss" (or millisecond) time in the given pattern; unknown text stays. */
    public static String reformat(String time, String pattern) {
        if (time == null) {
            return null;
        }
        // Longest layout first: parsing accepts a matching prefix, so "yyyy-MM-dd" alone would
        // also accept "2016-05-03 10:20" and drop the time. With this order that text fails both
        // seconds layouts and matches "yyyy-MM-dd HH:mm".
        String[] sources = {FULL + " SSS", FULL, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String source : sources) {
            try {
                SimpleDateFormat f = fmt(source);
                // Strict mode rejects out-of-range fields such as month 13 instead of rolling them
                // over, so that text moves on to the next layout.
                f.setLenient(false);
                return format(f.parse(time.trim()).getTime(), pattern);
            } catch (ParseException ignored) {
                // try the next layout
            }
        }
        // Last try: the text as epoch milliseconds, so "0" formats as the epoch in the current
        // zone.
        try {
            return format(Long.parseLong(time.trim()), pattern);
        } catch (NumberFormatException e) {
            // Anything else comes back unchanged, so callers can pass display text straight
            // through.
            return time;
        }
    }

    /** "2016-05-03" gives its weekday, e.g. "周二". */
    public static String formatWeekDay(String date) throws ParseException {
        Calendar c = Calendar.getInstance(timeZone);
        // Throws ParseException when the text does not start with a date; getWeekDay below catches
        // it and returns the input instead.
        c.setTime(fmt("yyyy-MM-dd").parse(date));
        return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    public static String getWeekDay(String date) {
        try {
            return formatWeekDay(date);
        } catch (ParseException e) {
            return date;
        }
    }

    /** The previous month as "yyyy-MM". */
    public static String getLastMonth() {
        Calendar c = Calendar.getInstance(timeZone);
        // Adding a month clamps the day: from March 31 it lands on the last day of February, still
        // inside the previous month.
        c.add(Calendar.MONTH, -1);
        return format(c.getTimeInMillis(), "yyyy-MM");
    }

    // ---- day starts ----

    public static long dayStartMillis(Calendar calendar) {
        // Works on a clone so the caller's Calendar keeps its time of day.
        Calendar c = (Calendar) calendar.clone();
        // HOUR_OF_DAY rather than HOUR, so afternoon times also go back to midnight, not noon.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static long dayStartMillis(long millis) {
        return dayStartMillis(calendar(millis));
    }

    public static long getDayStart(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static long getDayStartOfMillis(long millis) {
        return dayStartMillis(millis);
    }

    public static long startOfDay(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static long startOfDay(long millis) {
        return dayStartMillis(millis);
    }

    public static long getDateMillis(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static long toDateMillis(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static long getTimeMillis(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static Long toMillis(Calendar calendar) {
        return dayStartMillis(calendar);
    }

    public static long toMillis(int year, int month, int day) {
        return toDateValue(year, month, day);
    }

    /** Start of the day year/month/day (month 0-based; overflow rolls into the next year). */
    public static long toDateValue(int year, int month, int day) {
        Calendar c = Calendar.getInstance(timeZone);
        // Clearing zeroes every field, so no time of day or milliseconds from the current instant
        // leak into the result.
        c.clear();
        // The calendar is lenient: month 12 of 2016 becomes January 2017, and day 0 becomes the
        // last day of the previous month.
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    // ---- differences ----

    public static int daysBetween(long from, long to) {
        // Both ends are cut to day starts first, so 23:59 to 00:01 the next day counts as 1.
        // Dividing by a fixed DAY and rounding absorbs 23- and 25-hour days: a 47-hour span gives
        // 1.96, which rounds to 2.
        return (int) Math.round((dayStartMillis(to) - dayStartMillis(from)) / (double) DAY);
    }

    /** Days from the first "yyyy-MM-dd" date to the second. */
    public static int daysBetween(String from, String to) {
        // Text that does not parse becomes 0 through parseToMillis and is counted from the day of
        // the epoch.
        return daysBetween(parseToMillis(from, "yyyy-MM-dd"), parseToMillis(to, "yyyy-MM-dd"));
    }

    /** Whether both times fall in the same week (Sunday to Saturday). */
    public static boolean isSamePeriod(long a, long b) {
        // Steps back DAY_OF_WEEK - 1 days from the day start to reach Sunday; a Wednesday (4) goes
        // back 3 days.
        long weekA = dayStartMillis(a) - (calendar(a).get(Calendar.DAY_OF_WEEK) - 1) * DAY;
        long weekB = dayStartMillis(b) - (calendar(b).get(Calendar.DAY_OF_WEEK) - 1) * DAY;
        // Half a day of slack because the fixed-length step back can end an hour off midnight
        // across a DST change, while two different Sundays lie at least about 23 hours apart.
        return Math.abs(weekA - weekB) < DAY / 2;
    }

    // ---- calendar fields ----

    /** Today's Calendar.DAY_OF_WEEK (Sunday 1 ... Saturday 7). */
    public static int getDayOfWeek() {
        return Calendar.getInstance(timeZone).get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfWeek(Date date) {
        return calendar(date.getTime()).get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfMonth() {
        return Calendar.getInstance(timeZone).get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isDayOfWeek(int dayOfWeek) {
        return getDayOfWeek() == dayOfWeek;
    }

    public static boolean isWeekend(long millis) {
        int d = calendar(millis).get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    public static int getDaysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance(timeZone);
        c.clear();
        c.set(year, month, 1);
        // The actual maximum honours leap years: year 2016, month 1 (February) gives 29.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getDaysInOffsetMonth(int year, int month, int offset) {
        Calendar c = Calendar.getInstance(timeZone);
        c.clear();
        c.set(year, month, 1);
        // The offset is in months: offset -1 from January 2016 gives December 2015, so 31.
        c.add(Calendar.MONTH, offset);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Cells before the 1st of the month in a grid whose weeks start on Sunday. */
    public static int getFirstWeekdayOffset(int year, int month) {
        Calendar c = Calendar.getInstance(timeZone);
        c.clear();
        c.set(year, month, 1);
        // If the 1st is a Tuesday (3), the grid has 2 empty cells before it.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    // ---- work days ----

    public static boolean isWorkDay(Context context, Calendar day) {
        // The mask is stored under "workDays". The default 62 is 2+4+8+16+32, the bits for
        // DAY_OF_WEEK 2 to 6.
        int mask = prefs(context).getInt("workDays", DEFAULT_WORK_DAYS);
        // Monday (2) tests bit 1<<1 = 2, which is set in 62; Sunday (1) tests bit 1, which is
        // clear in 62.
        return (mask & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
    }

    /** Today's work-day flag as last stored by updateWorkDay, or worked out now. */
    public static boolean isWorkDay(Context context) {
        SharedPreferences p = prefs(context);
        long today = dayStartMillis(Calendar.getInstance(timeZone));
        // The stored flag counts only when it was written for today's day start; a flag left from
        // an earlier day is ignored.
        if (p.getLong("flagDay", -1L) == today) {
            return p.getBoolean("isWorkDay", false);
        }
        // The result is not stored here; only updateWorkDay writes the cache.
        return isWorkDay(context, Calendar.getInstance(timeZone));
    }

    public static void updateWorkDay(Context context) {
        Calendar now = Calendar.getInstance(timeZone);
        // Day and flag go in one edit, so a later read does not pair a new day with an old flag.
        prefs(context).edit().putLong("flagDay", dayStartMillis(now))
                .putBoolean("isWorkDay", isWorkDay(context, now)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
