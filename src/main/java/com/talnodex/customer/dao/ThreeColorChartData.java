/*
 * Holds the data for a three-colour chart: its item list and two titles, stored and returned
 * exactly as set.
 */
package com.talnodex.customer.dao;

import java.util.List;

/**
 * A three-colour chart: its bars, title and y-axis title.
 */
public class ThreeColorChartData {

	/**
	 * Null until setAllItem is called.
	 */
	private List<ThreeColorItem> allItem;
	private String title;
	private String yTitle;

	public List<ThreeColorItem> getAllItem() {
		return allItem;
	}

	public void setAllItem(List<ThreeColorItem> allItem) {
		this.allItem = allItem;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Read through getYTitle but written through setyTitle.
	 */
	public String getYTitle() {
		return yTitle;
	}

	public void setyTitle(String yTitle) {
		this.yTitle = yTitle;
	}
}
