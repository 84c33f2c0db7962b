package com.talnodex.entity;

/**
 * Today's location state of one employee: 0 blue, 1 red, 2 gray.
 */
public class LocationStatusEntity implements java.io.Serializable {

	private String orgCode;
	private String status;

	public String getOrgCode() {
		return orgCode;
	}

	public String getStatus() {
		return status;
	}
}
