/*
 * Placeholder node whose getters return empty strings or 0 and whose setters discard their input,
 * so the tree loader can put a non-null node into a result when no real one exists. The inherited
 * getparentCode also yields an empty string, because it calls the overridden getParentCodeAlias.
 */
package com.talnodex.exreport.dao;

public class OrganizationNone extends Organization{
	@Override
	public String getIsEmployee() {
		return "";
	}
	
	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getCode() {
		return "";
	}

	@Override
	public String getIsOwner() {
		return "";
	}

	@Override
	public String getDeviceId() {
		return "";
	}

	@Override
	public String getParentCode() {
		return "";
	}

	@Override
	public int getLevel() {
		return 0;
	}

	@Override
	public String getParentCodeAlias() {
		return "";
	}
	
	@Override
	public String getSortLetter() {
		return "";
	}
	
	@Override
	public void setNamePy(String name_py) {
	}
	
	@Override
	public void setIsEmployee(String isEmployee) {
	}
	
	@Override
	public void setName(String name) {
	}
	
	@Override
	public void setCode(String code) {
	}
	
	@Override
	public void setIsOwner(String isOwner) {
	}
	
	@Override
	public void setDeviceId(String deviceId) {
	}
	
	@Override
	public void setTelphone(String telphone) {
	}
	
	@Override
	public void setParentCode(String parentCode) {
	}
	
	@Override
	public void setLevel(int level) {
	}

}
