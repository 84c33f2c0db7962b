package com.talnodex.entity;

/**
 * Customer count of one level on one date, with the total on that date.
 */
public class CustomerLevelRecord implements java.io.Serializable {

	private String levelCode;
	private String levelName;
	private String createDate;
	private String count;
	private String totalCount;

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

	public String getCount() {
		return count;
	}

	public String getTotalCount() {
		return totalCount;
	}
}
