package com.talnodex.dao;

/**
 * The filter of the work-circle search: customer, work type (module), department, employee and a date range. Names are shown, codes are sent.
 */
public class IMWorkSearchCondition {
	private String customerName;
	private String customerCode;
	private String workType;
	private String workTypeId;
	private String department;
	private String departmentCode;
	private String employee;
	private String employeeId;
	// The date range starts as today (yyyy-MM-dd), where the screen's date pickers open; the screen's confirm compares both.
	private String startTime = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date());
	private String endTime = startTime;

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String workType) {
		this.workType = workType;
	}

	public String getWorkTypeId() {
		return workTypeId;
	}

	public void setWorkTypeId(String workTypeId) {
		this.workTypeId = workTypeId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDepartmentCode() {
		return departmentCode;
	}

	public void setDepartmentCode(String departmentCode) {
		this.departmentCode = departmentCode;
	}

	public String getEmployee() {
		return employee;
	}

	public void setEmployee(String employee) {
		this.employee = employee;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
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
	/** The chosen names and the date range, joined for the result line; empty when nothing is chosen. */
	public String getShowString() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { customerName, workType, department, employee }) {
			append(sb, part);
		}
		if (!isEmpty(startTime) || !isEmpty(endTime)) {
			append(sb, (isEmpty(startTime) ? "" : startTime) + "~" + (isEmpty(endTime) ? "" : endTime));
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String part) {
		if (isEmpty(part)) {
			return;
		}
		if (sb.length() > 0) {
			sb.append("，");
		}
		sb.append(part);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
