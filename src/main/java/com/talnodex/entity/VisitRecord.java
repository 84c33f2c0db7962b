package com.talnodex.entity;

/**
 * The customers of one level of an organisation (a row of V40CustRptHisDetailService): those new in
 * the period (count) and all it holds (amount).
 */
public class VisitRecord implements java.io.Serializable {

	@com.google.gson.annotations.SerializedName("deptCode")
	private String code;
	private String levelCode;
	private String levelName;
	@com.google.gson.annotations.SerializedName("totalCount")
	private int count;
	@com.google.gson.annotations.SerializedName("count")
	private int amount;

	public String getCode() {
		return code;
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

	public int getAmount() {
		return amount;
	}
}
