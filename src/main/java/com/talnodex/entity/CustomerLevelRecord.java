package com.talnodex.entity;

/**
 * Customer count of one level on one date, with the total on that date.
 */
public class CustomerLevelRecord implements java.io.Serializable {

	private String levelCode;
	private String levelName;
	private String createDate;
	private int count;
	private int totalCount;

	public String getLevelCode() {
		return levelCode;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getCreateDate() {
		return createDate;
	}

	public int getCount() {
		return count;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
