package com.talnodex.entity;

/**
 * Visits of customers of one level on one date.
 */
public class VisitEntry implements java.io.Serializable {

	private String levelCode;
	private String date;
	private int count;

	public String getLevelCode() {
		return levelCode;
	}

	public String getDate() {
		return date;
	}

	public int getCount() {
		return count;
	}
}
