package com.talnodex.report.model;

/**
 * One slice of the new-customer pie: a name, its count and its percent.
 */
public class PieItem implements java.io.Serializable {

	private String name;
	private String num;
	private String percent;

	public String getName() {
		return name;
	}

	public String getNum() {
		return num;
	}

	public String getPercent() {
		return percent;
	}
}
