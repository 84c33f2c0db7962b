package com.talnodex.DataCenter.DataModel;

/**
 * The customer that a work-circle event is about.
 */
public class DCCustomer {

	private String code;
	private String name;
	private String poi;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getPoi() {
		return poi;
	}
}
