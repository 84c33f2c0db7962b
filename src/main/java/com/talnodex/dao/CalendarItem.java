/*
 * A model of one calendar day cell: its date, an int state, flags for today, add-event and
 * selection, a code, the cusList strings and the day's CalendarEvent list. Every value is stored
 * as set, with no derived logic.
 */
package com.talnodex.dao;

import java.util.Date;
import java.util.List;

public class CalendarItem {

	private Date date;
	private int state;
	private boolean today;
	private boolean addEvent;
	private boolean select;
	private String code;
	/**
	 * Both lists stay null until set, so readers must check before iterating.
	 */
	private List<String> cusList;
	private List<CalendarEvent> eventList;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isToday() {
		return today;
	}

	public void setToday(boolean today) {
		this.today = today;
	}

	public boolean isAddEvent() {
		return addEvent;
	}

	public void setAddEvent(boolean addEvent) {
		this.addEvent = addEvent;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public List<String> getCusList() {
		return cusList;
	}

	public void setCusList(List<String> cusList) {
		this.cusList = cusList;
	}

	public List<CalendarEvent> getEventList() {
		return eventList;
	}

	public void setEventList(List<CalendarEvent> eventList) {
		this.eventList = eventList;
	}
}
