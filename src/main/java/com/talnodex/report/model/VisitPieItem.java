package com.talnodex.report.model;

/**
 * One slice of the visit-count pie: a name, its count and its percent.
 */
public class VisitPieItem implements java.io.Serializable {

	private String name;
	private String count;
	private String percent;

	public String getName() {
		return name;
	}

	public String getCount() {
		return count;
	}

	public String getPercent() {
		return percent;
	}
}
