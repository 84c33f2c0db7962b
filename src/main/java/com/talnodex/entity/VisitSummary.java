package com.talnodex.entity;

/**
 * Visits of one employee (code) in the period: the counts of VisitStat under the employee's code.
 */
public class VisitSummary extends VisitStat {

	private String code;

	public String getCode() {
		return code;
	}
}
