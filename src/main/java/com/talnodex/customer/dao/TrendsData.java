/*
 * Holds the data for a trend chart: its point list and two titles, stored and returned exactly as
 * set.
 */
package com.talnodex.customer.dao;

import java.util.List;

/**
 * A trend chart: its points, title and y-axis title.
 */
public class TrendsData {

	/**
	 * Null until setAllItems is called.
	 */
	private List<TrendsItem> allItems;
	private String title;
	private String yTitle;

	public List<TrendsItem> getAllItems() {
		return allItems;
	}

	public void setAllItems(List<TrendsItem> allItems) {
		this.allItems = allItems;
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
