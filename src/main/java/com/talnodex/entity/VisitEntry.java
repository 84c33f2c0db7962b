package com.talnodex.entity;

/**
 * The new customers of one level on one date (a row of v40CustRptHisService).
 */
public class VisitEntry implements java.io.Serializable {

	private String levelCode;
	@com.google.gson.annotations.SerializedName("createDate")
	private String date;
	@com.google.gson.annotations.SerializedName("totalCount")
	private int count;

	public String getLevelCode() {
		return levelCode;
	}

	public String getDate() {
		return date;
	}

	public int getCount() {
		return count;
	}
}
