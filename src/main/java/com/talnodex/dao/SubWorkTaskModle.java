/*
 * Mutable holder of one subordinate's work task: twelve string fields with plain getters and
 * setters and no logic. It records who created the task and who executes it, and which customer it
 * is for. It also holds the planned, start and end times and separate flow and cancel states.
 */
package com.talnodex.dao;

/**
 * A work task of a subordinate (row of v40_sub_worktask), as listed with the day's visits.
 * flowState: "1" not started, "0" executing, "2" finished.
 */
public class SubWorkTaskModle {
	private String code;
	/**
	 * Times are strings stored as given. Nothing here parses them or checks that the start comes
	 * before the end.
	 */
	private String planTime;
	private String startTime;
	private String endTime;
	/**
	 * The creator and the executor are separate employee codes and may hold different people.
	 */
	private String createEmployeeCode;
	private String executeEmployeeCode;
	private String title;
	private String taskContent;
	private String customerCode;
	private String customerName;
	/**
	 * Stored as a plain string, so a value outside the codes listed above is kept as it is,
	 * without complaint.
	 */
	private String flowState;
	/**
	 * The cancel state is held apart from flowState, so a task carries both at once. Its values
	 * are not defined in this class.
	 */
	private String cancelState;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPlanTime() {
		return planTime;
	}

	public void setPlanTime(String planTime) {
		this.planTime = planTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCreateEmployeeCode() {
		return createEmployeeCode;
	}

	public void setCreateEmployeeCode(String createEmployeeCode) {
		this.createEmployeeCode = createEmployeeCode;
	}

	public String getExecuteEmployeeCode() {
		return executeEmployeeCode;
	}

	public void setExecuteEmployeeCode(String executeEmployeeCode) {
		this.executeEmployeeCode = executeEmployeeCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTaskContent() {
		return taskContent;
	}

	public void setTaskContent(String taskContent) {
		this.taskContent = taskContent;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getFlowState() {
		return flowState;
	}

	public void setFlowState(String flowState) {
		this.flowState = flowState;
	}

	public String getCancelState() {
		return cancelState;
	}

	public void setCancelState(String cancelState) {
		this.cancelState = cancelState;
	}
}
