/*
 * Holds the data for a pie chart: title, subtitle, several display strings and a list of series,
 * each carrying a number. setSeries sorts the given list in place, largest rounded number first.
 * setSeriesNoSort keeps the caller's order.
 */
package com.talnodex.customer.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PieData {
	/**
	 * Starts as an empty list. Both setters store the caller's list itself rather than a copy, so
	 * later changes to that list show up here.
	 */
	private List<PieSerie> mSeries = new ArrayList<PieSerie>();
	private String subTitle;
	private String title;
	private String averageVisit;
	private String newDate;
	private String allVisit;

	public String getAllVisit() {
		return allVisit;
	}

	public void setAllVisit(String allVisit) {
		this.allVisit = allVisit;
	}

	public String getNewDate() {
		return newDate;
	}

	public void setNewDate(String newDate) {
		this.newDate = newDate;
	}

	public String getAverageVisit() {
		return averageVisit;
	}

	public void setAverageVisit(String averageVisit) {
		this.averageVisit = averageVisit;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public List<PieSerie> getSeries() {
		return mSeries;
	}

	public void setSeriesNoSort(List<PieSerie> series) {
		mSeries = series;
	}

	public void setSeries(List<PieSerie> series) {
		mSeries = series;

		// Collections.sort reorders the list that was passed in. The caller's list is sorted too,
		// since it is the same object.
		Collections.sort(mSeries, new SortByNum());
	}

	/**
	 * Orders series in descending order of their numbers. Each number is first rounded to an int
	 * by adding 0.5 and truncating.
	 */
	class SortByNum implements Comparator<PieSerie> {
		@Override
		public int compare(PieSerie serie1, PieSerie serie2) {
			Float value1 = new Float(serie2.getNum() + 0.5);
			Float value2 = new Float(serie1.getNum() + 0.5);
			// For nums 3.2 and 7.6, value1 = (int)8.1 = 8 and value2 = (int)3.7 = 3, giving 5 > 0,
			// so 3.2 sorts after 7.6. Numbers that round to the same int compare equal and keep
			// their relative order, because the sort is stable.
			return value1.intValue() - value2.intValue();
		}
	}

}
