package com.talnodex.dao;

/**
 * A customer of a day's visit plan, with whether it is checked in the plan lists.
 */
public class CalendarEvent {

	private CustomerModle customer;
	private boolean state;

	public CustomerModle getCustomer() {
		return customer;
	}

	public void setCustomer(CustomerModle customer) {
		this.customer = customer;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
