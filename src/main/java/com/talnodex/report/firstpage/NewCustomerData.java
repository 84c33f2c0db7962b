/*
 * Holds the month's new-customer count and an optional detail line. GenericReportCard reads both
 * only when it draws, so setIncrease and setDetail may be called after the data is handed to the
 * card.
 */
package com.talnodex.report.firstpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The new-customer card: customers added this month under the chosen level.
 */
public class NewCustomerData implements CardData {

	protected int increase;
	private String detail;

	public void setIncrease(int increase) {
		this.increase = increase;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@Override
	public List<String[]> getFigures() {
		List<String[]> figures = new ArrayList<String[]>();
		figures.add(new String[] { "本月新增客户", String.valueOf(increase) });
		return figures;
	}

	@Override
	public String getDetail() {
		// A null or empty detail leaves the detail line out of the card.
		return detail;
	}

	@Override
	public List<String[]> getRows() {
		return Collections.emptyList();
	}
}
