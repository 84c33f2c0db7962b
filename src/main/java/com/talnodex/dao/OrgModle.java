package com.talnodex.dao;

/**
 * One department (organisation unit) of the enterprise: its code and name.
 */
public class OrgModle {

	private String code;
	private String name;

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
}
