/*
 * Carries one customer plan between the data layer and the screens as plain mutable fields, each
 * written through its setter and read through its getter. Nothing is checked or converted on the
 * way in, so strings stay null and numbers stay 0 until set. The plan kind and the task details
 * are kept as text, not as enums or numbers.
 */
package com.talnodex.dao;

/**
 * A plan of one customer (row of v40_customer_detail_plan): a visit plan for a day (type "0")
 * or a work task at the customer (type "1"), with the employee it belongs to.
 */
public class CustomerPlan {
	private String id;
	/**
	 * planDate starts at 0 when never set, so an unset date cannot be told apart from a real value
	 * of 0.
	 */
	private long planDate;
	private String employeeName;
	private String employeeDept;
	private String employeeCode;
	/**
	 * own is false until setOwn is called.
	 */
	private boolean own;
	private long updateon;
	/**
	 * type holds the plan kind as text, so compare it with equals rather than ==.
	 */
	private String type;
	private String createEmployeeCode;
	private String taskCode;
	private String taskTitle;
	private String taskStatus;
	private String cancelState;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getPlanDate() {
		return planDate;
	}

	public void setPlanDate(long planDate) {
		this.planDate = planDate;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getEmployeeDept() {
		return employeeDept;
	}

	public void setEmployeeDept(String employeeDept) {
		this.employeeDept = employeeDept;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public boolean isOwn() {
		return own;
	}

	public void setOwn(boolean own) {
		this.own = own;
	}

	public void setUpdateon(long updateon) {
		this.updateon = updateon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreateEmployeeCode() {
		return createEmployeeCode;
	}

	public void setCreateEmployeeCode(String createEmployeeCode) {
		this.createEmployeeCode = createEmployeeCode;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getTaskTitle() {
		return taskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setCancelState(String cancelState) {
		this.cancelState = cancelState;
	}
}
