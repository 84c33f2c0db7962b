/*
 * Static helpers for a paged calendar: a two-digit zero pad, and the mapping of a page number to a
 * Calendar set to the first of a month. getSelectCalendar starts from the current time and passes
 * the distance from page 500 to setMonthViewItem. The shift methods change the Calendar they are
 * given, carry month overflow into the year and return that same object.
 */
package com.talnodex.util;

import java.text.DecimalFormat;
import java.util.Calendar;

public class CalendarUtils {
	
	//日期前面补0
	public static String LeftPad_Tow_Zero(int number){
	     // The "00" pattern pads to at least two digits, so 7 gives "07", 12 stays "12" and 123
	     // keeps all three digits.
	     DecimalFormat   df   =new   DecimalFormat("00");   
	     return   df.format(number);
	}
	
	/**
	 * Page 500 is the current month, page 498 gives the first of the month two months back, and
	 * page 512 gives the same month next year.
	 */
	public static Calendar getSelectCalendar(int mPageNumber){
		Calendar mCalendar = Calendar.getInstance();
		return setMonthViewItem(mCalendar, mPageNumber-500);
	}
	
	private static Calendar setPrevWeekViewItem(Calendar mCalendar, int iMonthViewOffset) {
		int iMonthViewCurrentMonth = mCalendar.get(Calendar.MONTH);
		int iMonthViewCurrentYear = mCalendar.get(Calendar.YEAR);
		int iMonthViewCurrentWeek = mCalendar.get(Calendar.WEEK_OF_MONTH);
		// A negative week stands for the previous month. For example, week 2 with offset 3 gives
		// -1, so the month drops by one, and January wraps to December of the year before.
		iMonthViewCurrentWeek = iMonthViewCurrentWeek - iMonthViewOffset;
		
		// 若周数小于0，则跳转到上个月
		if (iMonthViewCurrentWeek < 0) {
			iMonthViewCurrentWeek = 3;
			iMonthViewCurrentMonth--;
			if (iMonthViewCurrentMonth < 0) {
				iMonthViewCurrentMonth = 11;
				iMonthViewCurrentYear--;
			}
		}
		
		// 为了防止最终日历出现0或13这样的情况引起崩溃，需要进行单独处理
		boolean isEnd = false;
		while (!isEnd) {
			if (iMonthViewOffset < 0) {
				if (iMonthViewCurrentWeek < 0) {
					if (iMonthViewCurrentMonth < 0) {
						iMonthViewCurrentMonth = iMonthViewCurrentMonth + 12;
						iMonthViewCurrentYear--;
						if (iMonthViewCurrentMonth >= 0) {
							isEnd = true;
						}
					}
				} else {
					isEnd = true;
				}
			} else if (iMonthViewOffset > 0) {
				if (iMonthViewCurrentMonth > 11) {
					iMonthViewCurrentMonth = iMonthViewCurrentMonth - 12;
					iMonthViewCurrentYear++;
					if (iMonthViewCurrentMonth <= 11) {
						isEnd = true;
					}
				} else {
					isEnd = true;
				}
			} else {
				isEnd = true;
			}
		}
		// Only the month and year carry the shift, and the week field is reset to the first week.
		mCalendar.set(Calendar.WEEK_OF_MONTH, 1);
		mCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
		mCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
		return mCalendar;
	}
	
	
	private static Calendar setWeekViewItem(Calendar mCalendar, int iMonthViewOffset) {
		int iMonthViewCurrentMonth = mCalendar.get(Calendar.MONTH);
		int iMonthViewCurrentYear = mCalendar.get(Calendar.YEAR);
		// Shifts by months, not weeks, with the same year carrying as setMonthViewItem.
		iMonthViewCurrentMonth = iMonthViewCurrentMonth + iMonthViewOffset;
		
		// 为了防止最终日历出现0或13这样的情况引起崩溃，需要进行单独处理
		boolean isEnd = false;
		while (!isEnd) {
			if (iMonthViewOffset < 0) {
				if (iMonthViewCurrentMonth < 0) {
					iMonthViewCurrentMonth = iMonthViewCurrentMonth + 12;
					iMonthViewCurrentYear--;
					if (iMonthViewCurrentMonth >= 0) {
						isEnd = true;
					}
				} else {
					isEnd = true;
				}
			} else if (iMonthViewOffset > 0) {
				if (iMonthViewCurrentMonth > 11) {
					iMonthViewCurrentMonth = iMonthViewCurrentMonth - 12;
					iMonthViewCurrentYear++;
					if (iMonthViewCurrentMonth <= 11) {
						isEnd = true;
					}
				} else {
					isEnd = true;
				}
			} else {
				isEnd = true;
			}
		}
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
		mCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
		return mCalendar;
	}
	
	
	private static Calendar setMonthViewItem(Calendar mCalendar, int iMonthViewOffset) {
		int iMonthViewCurrentMonth = mCalendar.get(Calendar.MONTH);
		int iMonthViewCurrentYear = mCalendar.get(Calendar.YEAR);
		iMonthViewCurrentMonth = iMonthViewCurrentMonth + iMonthViewOffset;
		
		// 为了防止最终日历出现0或13这样的情况引起崩溃，需要进行单独处理
		boolean isEnd = false;
		// Each pass adds or removes 12 months and one year until the month is in 0..11. For
		// example, month 1 with offset -14 gives -13, then -1, then 11, two years earlier.
		while (!isEnd) {
			if (iMonthViewOffset < 0) {
				if (iMonthViewCurrentMonth < 0) {
					iMonthViewCurrentMonth = iMonthViewCurrentMonth + 12;
					iMonthViewCurrentYear--;
					if (iMonthViewCurrentMonth >= 0) {
						isEnd = true;
					}
				} else {
					isEnd = true;
				}
			} else if (iMonthViewOffset > 0) {
				if (iMonthViewCurrentMonth > 11) {
					iMonthViewCurrentMonth = iMonthViewCurrentMonth - 12;
					iMonthViewCurrentYear++;
					if (iMonthViewCurrentMonth <= 11) {
						isEnd = true;
					}
				} else {
					isEnd = true;
				}
			} else {
				isEnd = true;
			}
		}
		// Setting day 1 keeps a lenient Calendar from rolling a day such as the 31st past the end
		// of a shorter target month.
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		mCalendar.set(Calendar.MONTH, iMonthViewCurrentMonth);
		mCalendar.set(Calendar.YEAR, iMonthViewCurrentYear);
		return mCalendar;
	}
	
}
