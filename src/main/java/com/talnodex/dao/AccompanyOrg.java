/*
 * A plain holder for one selectable employee: the employee's code and name, the department's code
 * and name, and the letter and namePy values. Each is a String stored exactly as set, with no
 * checks.
 */
package com.talnodex.dao;

/**
 * One employee that can be picked as a visit companion (table v40_accompany_org), with his department.
 */
public class AccompanyOrg {
	private String code;
	private String name;
	private String orgCode;
	private String orgName;
	private String letter;
	private String namePy;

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

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public void setNamePy(String namePy) {
		this.namePy = namePy;
	}
}
