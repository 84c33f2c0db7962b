/*
 * Carries the tree loader's output: a list of departments and a list of member lists. Both start
 * empty, and the setters replace them whole; nothing here checks that the two lists match in size.
 */
package com.talnodex.exreport.dao;

import java.util.ArrayList;

/**
 * 组织架构
 * @Package com.talnodex.exreport.dao 
 * @File OrganizationResult.java 
 *
 */
public class OrganizationResult {

	/** 组织列表 */
	private ArrayList<Organization> organizations = new ArrayList<Organization>();
	/** 组列表 */
	private ArrayList<ArrayList<Organization>> groups = new ArrayList<ArrayList<Organization>>();

	public ArrayList<Organization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(ArrayList<Organization> organizations) {
		this.organizations = organizations;
	}

	public ArrayList<ArrayList<Organization>> getGroups() {
		return groups;
	}

	public void setGroups(ArrayList<ArrayList<Organization>> groups) {
		this.groups = groups;
	}

}
