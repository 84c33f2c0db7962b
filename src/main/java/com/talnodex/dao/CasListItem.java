/*
 * Holds a name, a code and a parentCode, each a String stored exactly as set, with no checks.
 */
package com.talnodex.dao;

public class CasListItem {

	private String name;
	private String code;
	private String parentCode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
}
