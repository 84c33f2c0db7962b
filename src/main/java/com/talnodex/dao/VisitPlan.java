package com.talnodex.dao;

/**
 * A regular visit plan (row of v30_visitplan_tb) as listed for one customer: its code, its day
 * (start of day in milliseconds, as text) and whether it is ticked in the list.
 */
public class VisitPlan {
	private String code;
	private String planData;
	private boolean checkState;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPlanData() {
		return planData;
	}

	public void setPlanData(String planData) {
		this.planData = planData;
	}

	public boolean isCheckState() {
		return checkState;
	}

	public void setCheckState(boolean checkState) {
		this.checkState = checkState;
	}
}
