package com.talnodex.entity;

import java.util.List;

/**
 * Answer of the daily list service: code or result "0" on success, desc / errorMessage otherwise, and the page of dailies.
 */
public class DailyListResponse {
	private String code;
	private String result;
	private String desc;
	private String errorMessage;
	private List<DailyEntry> dailyList;

	public String getCode() {
		return code;
	}

	public String getResult() {
		return result;
	}

	public String getDesc() {
		return desc;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<DailyEntry> getDailyList() {
		return dailyList;
	}
}
