/*
 * Mutable holder of one visit summary row, with plain getters and setters and no calculations.
 */
package com.talnodex.dao;

/**
 * One row of the visit summary: a department or employee with its visit points and days.
 */
public class VisitSummaryTable {
	private String code;
	private String name;
	private String type;
	/**
	 * The employee count is an int that defaults to 0. The visit point and day total below are
	 * strings stored as supplied, not derived from this count.
	 */
	private int employeeCount;
	private String visitPoint;
	/**
	 * The day total is held as text, formatted by whoever sets it.
	 */
	private String allDay;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getEmployeeCount() {
		return employeeCount;
	}

	public void setEmployeeCount(int employeeCount) {
		this.employeeCount = employeeCount;
	}

	public String getVisitPoint() {
		return visitPoint;
	}

	public void setVisitPoint(String visitPoint) {
		this.visitPoint = visitPoint;
	}

	public String getAllDay() {
		return allDay;
	}

	public void setAllDay(String allDay) {
		this.allDay = allDay;
	}
}
