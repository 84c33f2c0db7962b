package com.talnodex.customer.dao;

/**
 * A local customer (table v30_md_customer) as counted by the report charts: its code, name and
 * creation time in milliseconds.
 */
public class CustomerInfo {

	private final String code;
	private final String name;
	private final long createOn;

	public CustomerInfo(String code, String name, long createOn) {
		this.code = code;
		this.name = name;
		this.createOn = createOn;
	}
}
