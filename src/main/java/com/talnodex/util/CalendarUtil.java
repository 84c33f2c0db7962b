package com.talnodex.util;

import java.util.Calendar;

/** Month paging for the calendar pagers, on top of CalendarUtils (page 500 is the current month). */
public class CalendarUtil {

    public static Calendar getCalendarForPage(int page) {
        return CalendarUtils.getSelectCalendar(page);
    }

    public static Calendar getCalendarByPage(int page) {
        return CalendarUtils.getSelectCalendar(page);
    }

    /** Two-digit month or day, e.g. 5 gives "05". */
    public static String formatMonth(int month) {
        return CalendarUtils.LeftPad_Tow_Zero(month);
    }

    /** The first day of the month offset months away from the calendar's month. */
    public static Calendar addMonths(Calendar calendar, int offset) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        return c;
    }
}
