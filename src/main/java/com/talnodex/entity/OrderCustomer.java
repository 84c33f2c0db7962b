package com.talnodex.entity;

/**
 * One customer's part of an order summary: the amount and number of products ordered.
 */
public class OrderCustomer {

	private String customerCode;
	private String customerName;
	private int orderSumAmount;
	private int productCount;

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

	public int getOrderSumAmount() {
		return orderSumAmount;
	}

	public void setOrderSumAmount(int orderSumAmount) {
		this.orderSumAmount = orderSumAmount;
	}

	public int getProductCount() {
		return productCount;
	}

	public void setProductCount(int productCount) {
		this.productCount = productCount;
	}

	public String getName() {
		return customerName;
	}

	public String getLabel() {
		return customerName;
	}

	/** The number of products, as text. */
	public String getNumber() {
		return String.valueOf(productCount);
	}
}
