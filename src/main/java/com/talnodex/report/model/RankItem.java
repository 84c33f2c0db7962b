package com.talnodex.report.model;

/**
 * One row of the new-customer ranking: name and value; state "0" rows carry a member count; extraValue is the second figure.
 */
public class RankItem implements java.io.Serializable {

	private String name;
	private String value;
	private String state;
	private String count;
	private String extraValue;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getState() {
		return state;
	}

	public String getCount() {
		return count;
	}

	public String getExtraValue() {
		return extraValue;
	}
}
