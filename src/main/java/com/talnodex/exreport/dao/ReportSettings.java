package com.talnodex.exreport.dao;

/**
 * 报表查询参数
 * @Package com.talnodex.exreport.dao 
 * @File ReportSettings.java 
 *
 */
public class ReportSettings {
	/** 类型 */
	private String flag = "1";
	/** 返回记录数 */
	private int limit = 0;
	/** 关键字 */
	private String keyword = "";
	/** 开始时间 */
	private String startDate = "";
	/** 结束时间 */
	private String endDate = "";
	/** 部门ID */
	private String departmentId = "";
	/** 员工ID */
	private String employeeId = "";
	/** 排序 */
	private String sortOrder = "";

	/** 地区 */
	private String region = "";
	/** 状态 */
	private String status = "";
	/** 备注 */
	private String remark = "";

	/**
	 * flag starts as "1", limit as 0, and every other string as "". Getters return non-null values
	 * until a setter stores null.
	 */
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public int getLimit() {
		return limit;
	}

	/**
	 * Any value is stored, negative included; there is no range check here.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Dates are kept as plain strings and their format is not checked here.
	 */
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/*
	 * The visit summary reads the same row by meaning (see VisitDataManager.buildStatForCode):
	 * name = startDate, type = flag, count = limit, visits per day = endDate, finished planned
	 * visits = sortOrder, temporary visits = region, finish rate = status (a percent) as a ratio.
	 */
	public String getName() {
		return startDate;
	}

	public String getType() {
		return flag;
	}

	public int getCount() {
		return limit;
	}

	public String getVisitPerDay() {
		return endDate;
	}

	public String getPlanVisit() {
		return sortOrder;
	}

	public String getTempVisit() {
		return region;
	}

	public String getPlanFinishRate() {
		if (status == null || "---".equals(status)) {
			return status;
		}
		return String.valueOf(com.talnodex.util.NumberUtil.toFloat(status) / 100f);
	}

}
