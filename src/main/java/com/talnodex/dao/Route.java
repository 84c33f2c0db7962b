package com.talnodex.dao;

import java.util.List;

/**
 * A visit route (row of ixnofen_route): its customers' codes joined by commas, the visit events
 * built from them, and whether it is checked in the route lists.
 */
public class Route {
	private String code;
	private String name;
	private String customeCode = "";
	private boolean state;
	private List<CalendarEvent> eventList;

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

	public String getCustomeCode() {
		return customeCode;
	}

	public void setCustomeCode(String customeCode) {
		this.customeCode = customeCode;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public List<CalendarEvent> getEventList() {
		return eventList;
	}

	public void setEventList(List<CalendarEvent> eventList) {
		this.eventList = eventList;
	}
}
