/*
 * Plain holder of one visit-history entry, with getters and setters only. It holds two ids, a
 * category number, the customer code, the creation time, the employee name and the request
 * content.
 */
package com.talnodex.dao;

/**
 * One entry of a customer's visit history (operator records of the visit).
 */
public class VisitHisRecords {
	private String id;
	/**
	 * Id of a preceding record, kept as text. Nothing here resolves it to another entry.
	 */
	private String preId;
	/**
	 * The category is an int that defaults to 0 when unset, and its values are not defined in this
	 * class.
	 */
	private int category;
	private String customerCode;
	private String createon;
	private String employeeName;
	private String reqContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPreId() {
		return preId;
	}

	public void setPreId(String preId) {
		this.preId = preId;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getCreateon() {
		return createon;
	}

	public void setCreateon(String createon) {
		this.createon = createon;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public String getReqContent() {
		return reqContent;
	}

	public void setReqContent(String reqContent) {
		this.reqContent = reqContent;
	}
}
