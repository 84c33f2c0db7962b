package com.talnodex.entity;

/**
 * Visits of one employee (code) in the period and the days counted.
 */
public class VisitSummary implements java.io.Serializable {

	private String code;
	private String visitCount;
	private String dayCount;

	public String getCode() {
		return code;
	}

	public String getVisitCount() {
		return visitCount;
	}

	public String getDayCount() {
		return dayCount;
	}
}
