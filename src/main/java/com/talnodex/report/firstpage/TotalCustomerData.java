package com.talnodex.report.firstpage;

import java.util.List;

/**
 * The customer-total card: all customers under the chosen level, and this month's new ones.
 */
public class TotalCustomerData extends NewCustomerData {

	private int total;

	public void setTotal(int total) {
		this.total = total;
	}

	@Override
	public List<String[]> getFigures() {
		List<String[]> figures = super.getFigures();
		figures.add(0, new String[] { "客户总数", String.valueOf(total) });
		return figures;
	}
}
