package com.talnodex.dao;

/**
 * One choice in a condition list (a customer or department): its name, and flag 1 when it is the
 * one currently selected.
 */
public class IMCondition {

	private String name;
	private int flag;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
