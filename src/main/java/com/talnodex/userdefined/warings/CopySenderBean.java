package com.talnodex.userdefined.warings;

/**
 * A person a warning was copied to, with the grey rate of that person.
 */
public class CopySenderBean {

	private String code;
	private String name;
	private String grayRate;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGrayRate() {
		return grayRate;
	}

	public void setGrayRate(String grayRate) {
		this.grayRate = grayRate;
	}
}
