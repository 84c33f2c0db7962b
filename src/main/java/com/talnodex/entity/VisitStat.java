package com.talnodex.entity;

/**
 * Visits of one employee in the chosen period: visits, days, planned visits and finished plans.
 */
public class VisitStat implements java.io.Serializable {

	private String visitCount;
	private String dayCount;
	private String planCount;
	private String planFinishCount;

	public String getVisitCount() {
		return visitCount;
	}

	public String getDayCount() {
		return dayCount;
	}

	public String getPlanCount() {
		return planCount;
	}

	public String getPlanFinishCount() {
		return planFinishCount;
	}
}
