package com.talnodex.dao;

/**
 * One hit of the work search (a customer, product or employee): type tells the kinds apart, typeName labels them.
 */
public class WorkSearchModle {
	private String code;
	private String name;
	private String type;
	private String typeName;

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	/** The hit as pickers hand it back: the name at 0 and the code at 1. */
	public String[] getResult() {
		return new String[] { name, code };
	}
}
