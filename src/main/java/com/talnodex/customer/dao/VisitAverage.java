package com.talnodex.customer.dao;

/**
 * Visits of one day: the date (yyyy-MM-dd), the visit count and the day/employee count it is averaged over.
 */
public class VisitAverage {
	private String date;
	private String allVisit;
	private String allDay;

	public String getDate() {
		return date;
	}

	public String getAllVisit() {
		return allVisit;
	}

	public String getAllDay() {
		return allDay;
	}

	/** The visit count (same as getAllVisit). */
	public String getVisitCount() {
		return allVisit;
	}

	/** The number of days or employees the visits are averaged over (same as getAllDay). */
	public String getPersonCount() {
		return allDay;
	}

	public VisitAverage(String date, String allVisit, String allDay) {
		this.date = date;
		this.allVisit = allVisit;
		this.allDay = allDay;
	}
}
