/*
 * Carries one order as the order list delivers it, with every amount and count kept as text, plus
 * the list of OrderCustomer entries it covers. Besides plain getters and setters it has alias
 * getters. getName gives the order code, getTime the create time, getSumMoney and getMoney the
 * order sum money, and getEntries the customer list.
 */
package com.talnodex.entity;

import java.util.List;

/**
 * One order of the order list (JSON keys orderId, orderCode, ..., orderSumMoney) with the customers
 * it covers.
 */
public class OrderInfo {

	private String orderId;
	private String orderCode;
	private String employeeCode;
	private String employeeName;
	private String customerCode;
	private String customerName;
	private String createTime;
	private String lastUpdateTime;
	/**
	 * Kept as text. totalMoney below is a separate field, and getSumMoney and getMoney return this
	 * one, not totalMoney.
	 */
	private String orderSumMoney;
	private String custLevels;
	private String examineStatus;
	private String hasGift;
	private String hasDiscount;
	/**
	 * Text here, while OrderCustomer keeps its product count as an int.
	 */
	private String productCount;
	private String totalMoney;
	/**
	 * The list is stored and returned by reference. setCustomers keeps the caller's list, so later
	 * changes to that list show through getCustomers and getEntries. It is null until set.
	 */
	private List<OrderCustomer> customers;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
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

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getOrderSumMoney() {
		return orderSumMoney;
	}

	public void setOrderSumMoney(String orderSumMoney) {
		this.orderSumMoney = orderSumMoney;
	}

	public String getCustLevels() {
		return custLevels;
	}

	public void setCustLevels(String custLevels) {
		this.custLevels = custLevels;
	}

	public String getExamineStatus() {
		return examineStatus;
	}

	public void setExamineStatus(String examineStatus) {
		this.examineStatus = examineStatus;
	}

	public String getHasGift() {
		return hasGift;
	}

	public void setHasGift(String hasGift) {
		this.hasGift = hasGift;
	}

	public String getHasDiscount() {
		return hasDiscount;
	}

	public void setHasDiscount(String hasDiscount) {
		this.hasDiscount = hasDiscount;
	}

	public String getProductCount() {
		return productCount;
	}

	public void setProductCount(String productCount) {
		this.productCount = productCount;
	}

	public String getTotalMoney() {
		return totalMoney;
	}

	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}

	public List<OrderCustomer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<OrderCustomer> customers) {
		this.customers = customers;
	}

	/**
	 * Returns orderCode, so any list that shows getName displays the order code.
	 */
	public String getName() {
		return orderCode;
	}

	public String getTime() {
		return createTime;
	}

	public String getSumMoney() {
		return orderSumMoney;
	}

	public String getMoney() {
		return orderSumMoney;
	}

	/**
	 * Returns the same list object as getCustomers.
	 */
	public List<OrderCustomer> getEntries() {
		return customers;
	}
}
