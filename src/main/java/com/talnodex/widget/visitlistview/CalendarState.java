package com.talnodex.widget.visitlistview;

/**
 * The state of the visit list's calendar, shared by the calendar views and the screen that moves
 * them: the whole month shown, only the selected week shown, or moving between the two.
 */
public class CalendarState {

	public static boolean isMonthMode = true;
	public static boolean isWeekMode;
	public static boolean isMoving;

	/** Back to the whole month, not moving, as when the calendar is first shown. */
	public static void reset() {
		isMonthMode = true;
		isWeekMode = false;
		isMoving = false;
	}
}
