package com.talnodex.report.model;

/**
 * One row of the visit ranking: name, value, type ("0" a department with countNum members) and the bar width.
 */
public class VisitRankItem implements java.io.Serializable {

	private String name;
	private String value;
	private String type;
	private String countNum;
	private String barWidth;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getCountNum() {
		return countNum;
	}

	public String getBarWidth() {
		return barWidth;
	}
}
