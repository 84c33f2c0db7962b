/*
 * Holds the data for a histogram chart: the bar list and the two axis titles. Each getter returns
 * the same reference that was set, so later changes to the set list show up in getHistogramList.
 */
package com.talnodex.customer.dao;

import java.util.List;

/**
 * A histogram: its bars and the axis titles.
 */
public class HistogramData {

	/**
	 * Null until setHistogramList is called, because the getter does not supply an empty list.
	 */
	private List<HistogramItem> histogramList;
	private String horizontalAxisTitle;
	private String verticalAxisTitle;

	public List<HistogramItem> getHistogramList() {
		return histogramList;
	}

	public void setHistogramList(List<HistogramItem> histogramList) {
		this.histogramList = histogramList;
	}

	public String getHorizontalAxisTitle() {
		return horizontalAxisTitle;
	}

	public void setHorizontalAxisTitle(String horizontalAxisTitle) {
		this.horizontalAxisTitle = horizontalAxisTitle;
	}

	public String getVerticalAxisTitle() {
		return verticalAxisTitle;
	}

	public void setVerticalAxisTitle(String verticalAxisTitle) {
		this.verticalAxisTitle = verticalAxisTitle;
	}
}
