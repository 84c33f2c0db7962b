package com.talnodex.report.firstpage;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-customer-rank card: staff ranked by customers added this month.
 */
public class NewCustomerRankData implements CardData {

	private List<String[]> rows = new ArrayList<String[]>();

	/** rows: name and value pairs, best first; null means none. */
	public void setData(List<String[]> rows) {
		this.rows = rows == null ? new ArrayList<String[]>() : rows;
	}

	@Override
	public List<String[]> getFigures() {
		return new ArrayList<String[]>();
	}

	@Override
	public String getDetail() {
		return "新增客户排行（本月）";
	}

	@Override
	public List<String[]> getRows() {
		return rows;
	}
}
