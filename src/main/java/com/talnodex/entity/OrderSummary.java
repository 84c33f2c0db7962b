package com.talnodex.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * Totals of a list of orders: how many, and their summed order money.
 */
public class OrderSummary {

	private int orderCount;
	private BigDecimal totalMoney = BigDecimal.ZERO;

	public void setOrders(List<OrderInfo> orders) {
		orderCount = 0;
		totalMoney = BigDecimal.ZERO;
		if (orders == null) {
			return;
		}
		for (OrderInfo order : orders) {
			add(order);
		}
	}

	/** Counts one more order and its order money. */
	public void add(OrderInfo order) {
		orderCount++;
		try {
			if (order.getOrderSumMoney() != null && order.getOrderSumMoney().trim().length() > 0) {
				totalMoney = totalMoney.add(new BigDecimal(order.getOrderSumMoney().trim()));
			}
		} catch (NumberFormatException e) {
			// An order without a readable amount adds nothing.
		}
	}

	public int getOrderCount() {
		return orderCount;
	}

	public String getTotalMoney() {
		return totalMoney.toPlainString();
	}
}
