package com.talnodex.userdefined.warings;

/**
 * Number of visits of one employee (code) in a period.
 */
public class VisitBean {

	private String code;
	private String allVisit;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAllVisit() {
		return allVisit;
	}

	public void setAllVisit(String allVisit) {
		this.allVisit = allVisit;
	}
}
