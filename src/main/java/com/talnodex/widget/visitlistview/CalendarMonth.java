/*
 * Holds a year and a 1-based month (1 to 12) and works out the neighbouring month as a new object,
 * leaving the current one unchanged.
 */
package com.talnodex.widget.visitlistview;

import android.util.Log;

import java.util.Calendar;

/**
 * 月份
 */
public class CalendarMonth {
	private int year;
	private int month;

	/**
	 * 系统当前的年、月
	 */
	public CalendarMonth() {
		// Calendar.MONTH counts from 0, so 1 is added to keep this class's months in the 1 to 12
		// range.
		this(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance()
				.get(Calendar.MONTH) + 1);
	}

	public CalendarMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	/**
	 * 根据当前年月，求出上个月或下个月，不能直接改变当前对象
	 */
	public CalendarMonth getRelativeMonth(
			MonthDirection direction) {

		// Works on local copies so that this object's own fields are never changed.
		int year = this.year;
		int month = this.month;

		// 初始化
		int delta = 0;

		// CURRENT, or any other value including null, leaves delta at 0, so the result is a copy
		// of the same year and month.
		if (direction == MonthDirection.PRE) {
			delta = -1;
		} else if (direction == MonthDirection.NEXT) {
			delta = 1;
		}

		// 求出源模值
		month += delta;

		// 调整模值
		if (month > 12) {
			// 跳到下一年的1月
			month = 1;

			// 年+1
			year = this.year + 1;
		} else if (month < 1) {
			// The wrap handles one step only, since delta is at most ±1. For example, December
			// with NEXT gives 13, which becomes month 1 of the next year; January with PRE gives
			// 0, which becomes month 12 of the previous year.
			month = 12;
			year = this.year - 1;
		}

		Log.d("CalendarMonth", "newyear=" + year + ", newMonth=" + month);

		return new CalendarMonth(year, month);
	}

	/**
	 * @return the year
	 */
	public int getYear() {
		return year;
	}

	/**
	 * @return the month
	 */
	public int getMonth() {
		return month;
	}

	@Override
	public String toString() {
		return this.year + "-" + this.month;
	}
}
