/*
 * Mutable holder of one summary row, with plain getters and setters and no calculations. The
 * counts are ints and the point rates are strings.
 */
package com.talnodex.dao;

/**
 * One row of the location summary: a department or employee with its red/blue/gray point rates.
 */
public class SummaryTable {
	private String code;
	private String name;
	/**
	 * Free-form type string whose value nothing in this class checks.
	 */
	private String type;
	private String department;
	/**
	 * Both counts default to 0 until they are set.
	 */
	private int employeeCount;
	/**
	 * The denominator count is held apart from employeeCount. The rates below are stored already
	 * formed and are not computed from these counts here.
	 */
	private int denominatorCount;
	/**
	 * The rates are kept as text, so any formatting, such as a percent sign, stays as the caller
	 * supplied it.
	 */
	private String redPoint;
	private String bluePoint;
	private String grayPoint;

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

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public int getEmployeeCount() {
		return employeeCount;
	}

	public void setEmployeeCount(int employeeCount) {
		this.employeeCount = employeeCount;
	}

	public int getDenominatorCount() {
		return denominatorCount;
	}

	public void setDenominatorCount(int denominatorCount) {
		this.denominatorCount = denominatorCount;
	}

	public String getRedPoint() {
		return redPoint;
	}

	public void setRedPoint(String redPoint) {
		this.redPoint = redPoint;
	}

	public String getBluePoint() {
		return bluePoint;
	}

	public void setBluePoint(String bluePoint) {
		this.bluePoint = bluePoint;
	}

	public String getGrayPoint() {
		return grayPoint;
	}

	public void setGrayPoint(String grayPoint) {
		this.grayPoint = grayPoint;
	}
}
