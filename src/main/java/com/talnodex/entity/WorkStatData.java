package com.talnodex.entity;

import com.talnodex.util.NumberUtil;

import java.util.LinkedHashMap;

/**
 * One row of the work-execution table: an employee, a department (type "0", with its member
 * count) or the total (type "1"), with the work done, the execution rate and the counts of each
 * kind of work.
 */
public class WorkStatData {

	private String type;
	private String name;
	/** The execution rate in percent, as text. */
	private String rate;
	private int doneCount;
	private int totalCount;
	private int totalPerson;
	private int completePerson;
	private LinkedHashMap<String, Integer> items;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRate() {
		return rate;
	}

	public String getExecuteRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	/** Rows rank by their execution rate. */
	public Integer getRank() {
		return NumberUtil.toInt(rate);
	}

	public int getDoneCount() {
		return doneCount;
	}

	public int getFinishedCount() {
		return doneCount;
	}

	public void setDoneCount(int doneCount) {
		this.doneCount = doneCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getTotalPerson() {
		return totalPerson;
	}

	/** The members counted in the row. */
	public int getCount() {
		return totalPerson;
	}

	public void setTotalPerson(int totalPerson) {
		this.totalPerson = totalPerson;
	}

	public int getCompletePerson() {
		return completePerson;
	}

	public void setCompletePerson(int completePerson) {
		this.completePerson = completePerson;
	}

	public LinkedHashMap<String, Integer> getItems() {
		return items;
	}

	public LinkedHashMap<String, Integer> getStatMap() {
		return items;
	}

	/** Adds count to the count of the kind of work called name. */
	public void putItem(String name, Integer count) {
		if (items == null) {
			items = new LinkedHashMap<String, Integer>();
		}
		Integer old = items.get(name);
		items.put(name, old == null ? count : old + count);
	}
}
