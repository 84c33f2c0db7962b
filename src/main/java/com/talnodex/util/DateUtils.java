package com.talnodex.util;

/**
 * How long ago a time was, for the visit lists ("5分钟", "3小时", "2天"; callers add "前"), and
 * calendar days between two times.
 */
public class DateUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** The span from fromMillis to toMillis in its largest whole unit; "" when from is later. */
	public static String formatTimeSpan(long fromMillis, long toMillis) {
		long span = toMillis - fromMillis;
		if (span < 0) {
			return "";
		}
		if (span < HOUR) {
			return Math.max(1, span / MINUTE) + "分钟";
		}
		if (span < DAY) {
			return span / HOUR + "小时";
		}
		return span / DAY + "天";
	}

	/** Calendar days from the day of fromMillis to the day of toMillis (negative when later). */
	public static int getDaysBetween(long fromMillis, long toMillis) {
		return DateUtil.daysBetween(fromMillis, toMillis);
	}
}
