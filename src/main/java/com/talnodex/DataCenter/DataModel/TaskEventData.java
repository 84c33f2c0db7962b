package com.talnodex.DataCenter.DataModel;

/**
 * A work-circle task event: the task, its place and customer.
 */
public class TaskEventData extends WorkEventData {

	private String taskCode;
	private String taskTitle;
	private String poi;
	private String customerName;

	public String getTaskCode() {
		return taskCode;
	}

	public String getTaskTitle() {
		return taskTitle;
	}

	public String getPoi() {
		return poi;
	}

	public String getCustomerName() {
		return customerName;
	}
}
