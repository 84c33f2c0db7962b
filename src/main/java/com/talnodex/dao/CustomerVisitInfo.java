package com.talnodex.dao;

/**
 * How often a customer was visited and when last (kept per customer code).
 */
public class CustomerVisitInfo {
	private String code;
	private int visitCount;
	private String recentlyVisitTime;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getVisitCount() {
		return visitCount;
	}

	public void setVisitCount(int visitCount) {
		this.visitCount = visitCount;
	}

	public String getRecentlyVisitTime() {
		return recentlyVisitTime;
	}

	public void setRecentlyVisitTime(String recentlyVisitTime) {
		this.recentlyVisitTime = recentlyVisitTime;
	}
}
