package com.talnodex.entity;

/**
 * Customers of one level in one department, with the department's total; flag marks the current user's own row.
 */
public class CustomerLevelDetail implements java.io.Serializable {

	private String deptCode;
	private String levelCode;
	private String levelName;
	private int count;
	private int totalCount;
	private String flag;

	public String getDeptCode() {
		return deptCode;
	}

	public String getLevelCode() {
		return levelCode;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public int getCount() {
		return count;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getFlag() {
		return flag;
	}
}
