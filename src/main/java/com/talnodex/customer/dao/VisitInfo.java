package com.talnodex.customer.dao;

/**
 * One visit of a customer in the visit list: customer code and name, service duration and time.
 */
public class VisitInfo {
	private String code;
	private String name;
	private String serviceTime;
	private String time;

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServiceTime() {
		return serviceTime;
	}

	public void setServiceTime(String serviceTime) {
		this.serviceTime = serviceTime;
	}

	/** The sign-in time as a number, or Long.MIN_VALUE when it is missing or not numeric. */
	public long getServiceTimeValue() {
		try {
			return Long.parseLong(serviceTime);
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
