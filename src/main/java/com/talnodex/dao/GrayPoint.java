/*
 * Holds one employee's row of the gray-point summary as five text fields with plain getters and
 * setters.
 */
package com.talnodex.dao;

/**
 * Location points of one employee in the gray (non-located) summary.
 */
public class GrayPoint {
	private String code;
	private String name;
	private String parentCode;
	private String department;
	/**
	 * grayPoint is a String, so it must be parsed before rows are compared or summed.
	 */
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

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getGrayPoint() {
		return grayPoint;
	}

	public void setGrayPoint(String grayPoint) {
		this.grayPoint = grayPoint;
	}
}
