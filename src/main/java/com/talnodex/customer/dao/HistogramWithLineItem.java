package com.talnodex.customer.dao;

/**
 * One bar of a plan/reality histogram: name, planned and real number.
 */
public class HistogramWithLineItem {

	private String name;
	private Float planNum;
	private Float realityNum;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Float getPlanNum() {
		return planNum;
	}

	public void setPlanNum(Float planNum) {
		this.planNum = planNum;
	}

	public Float getRealityNum() {
		return realityNum;
	}

	public void setRealityNum(Float realityNum) {
		this.realityNum = realityNum;
	}
}
