package com.talnodex.entity;

import java.util.HashMap;
import java.util.List;

/**
 * The work of one employee in the work-execution report: the counts of each kind of work, the
 * amount text, the done and total work and the execution rate.
 */
public class WorkItem implements java.io.Serializable {

	private String employeeCode;
	private String name;
	private String headUrl;
	private List<WorkCount> counts;
	private String countText;
	private String rate;
	private int doneCount;
	private int totalCount;
	/** The counts by the name of the kind of work. */
	private HashMap<String, Integer> items;
	/** The sum of all counts, worked out by the report. */
	private int total;

	public String getEmployeeCode() {
		return employeeCode;
	}

	public String getCode() {
		return employeeCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHeadImage() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public List<WorkCount> getCounts() {
		return counts;
	}

	public String getCountText() {
		return countText;
	}

	public String getRate() {
		return rate;
	}

	public int getDoneCount() {
		return doneCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public HashMap<String, Integer> getItems() {
		return items;
	}

	/** Keeps the count of one kind of work under its name. */
	public void setCount(String name, Integer count) {
		if (items == null) {
			items = new HashMap<String, Integer>();
		}
		items.put(name, count);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
