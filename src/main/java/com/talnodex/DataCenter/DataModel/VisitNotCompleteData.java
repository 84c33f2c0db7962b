package com.talnodex.DataCenter.DataModel;

/**
 * A remind card for a planned visit of one customer that is not done yet.
 */
public class VisitNotCompleteData extends RemindData {

	private String cusCode;
	private String cusName;
	private String planDate;
	private String isTemp;
	private String visitDate;
	private boolean hasComplete;

	public String getCusCode() {
		return cusCode;
	}

	public String getCusName() {
		return cusName;
	}

	public String getPlanDate() {
		return planDate;
	}

	public String getIsTemp() {
		return isTemp;
	}

	public String getVisitDate() {
		return visitDate;
	}

	public boolean isHasComplete() {
		return hasComplete;
	}
}
