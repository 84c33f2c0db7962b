package com.talnodex.entity;

/**
 * Location figures of one employee: blue, red and gray point shares (percent).
 */
public class LocationPoint implements java.io.Serializable {

	private String orgCode;
	private String bluePoint;
	private String redPoint;
	private String grayPoint;

	public String getOrgCode() {
		return orgCode;
	}

	public String getBluePoint() {
		return bluePoint;
	}

	public String getRedPoint() {
		return redPoint;
	}

	public String getGrayPoint() {
		return grayPoint;
	}
}
