/*
 * Holds the data for a plan/reality histogram: its bar list and two axis titles, stored and
 * returned as given. Nothing here checks that bars have both a planned and a real number, since
 * either Float may be null.
 */
package com.talnodex.customer.dao;

import java.util.List;

/**
 * A plan/reality histogram: its bars and the axis titles.
 */
public class HistogramWithLineData {

	/**
	 * Null until setHistogramList is called; the getter returns the set list itself, not a copy.
	 */
	private List<HistogramWithLineItem> histogramList;
	private String horizontalAxisTitle;
	private String verticalAxisTitle;

	public List<HistogramWithLineItem> getHistogramList() {
		return histogramList;
	}

	public void setHistogramList(List<HistogramWithLineItem> histogramList) {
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
