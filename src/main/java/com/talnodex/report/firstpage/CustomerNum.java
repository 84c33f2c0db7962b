/*
 * Value for one date and level: allNum feeds the total-customer figures and chart points, and
 * incNum feeds the daily and monthly growth sums; toString joins all four fields with colons.
 */
package com.talnodex.report.firstpage;

public class CustomerNum {
	private String date;
	int allNum;
	int incNum;
	private String level;

	 public CustomerNum(String date, int allNum, int incNum,String level) {
		this.date = date;
		this.allNum = allNum;
		this.incNum = incNum;
		this.level = level;
	}

	 public String getDate() {
		return date;
	}
	
	public int getAllNum() {
		return allNum;
	}

	public int getIncNum() {
		return incNum;
	}

	public String getLevel() {
		return level;
	}
	@Override
	public String toString() {
		return date+":"+allNum+":"+incNum+":"+level;
	}
}
