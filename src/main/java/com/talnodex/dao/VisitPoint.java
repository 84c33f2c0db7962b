/*
 * Plain holder of one employee's row in the visit summary, with getters and setters only and no
 * logic.
 */
package com.talnodex.dao;

/**
 * Visit points of one employee in the visit summary.
 */
public class VisitPoint {
	private String code;
	private String name;
	/**
	 * The parent code links the row upward by code only, with no reference to another object.
	 */
	private String parentCode;
	private String department;
	/**
	 * The visit point value is kept as text and is not parsed here.
	 */
	private String visitPoint;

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

	public String getVisitPoint() {
		return visitPoint;
	}

	public void setVisitPoint(String visitPoint) {
		this.visitPoint = visitPoint;
	}
}
