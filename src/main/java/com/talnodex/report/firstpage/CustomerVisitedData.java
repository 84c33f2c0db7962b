package com.talnodex.report.firstpage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The customer-visited card: customers visited this month against all customers.
 */
public class CustomerVisitedData implements CardData {

	private int visited;
	private int total;

	/** data: {visited customers, all customers}; null leaves both at 0. */
	public void setData(int[] data) {
		if (data != null && data.length >= 2) {
			visited = data[0];
			total = data[1];
		}
	}

	@Override
	public List<String[]> getFigures() {
		List<String[]> figures = new ArrayList<String[]>();
		figures.add(new String[] { "本月被拜访客户", String.valueOf(visited) });
		figures.add(new String[] { "客户总数", String.valueOf(total) });
		String rate = total > 0 ? (visited * 100 / total) + "%" : "---";
		figures.add(new String[] { "拜访覆盖率", rate });
		return figures;
	}

	@Override
	public String getDetail() {
		return null;
	}

	@Override
	public List<String[]> getRows() {
		return Collections.emptyList();
	}
}
