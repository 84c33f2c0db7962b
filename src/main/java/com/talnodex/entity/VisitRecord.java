package com.talnodex.entity;

/**
 * Visits of one organisation to customers of one level: the visit count and the visited customers (amount).
 */
public class VisitRecord implements java.io.Serializable {

	private String code;
	private String levelCode;
	private String levelName;
	private int count;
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
