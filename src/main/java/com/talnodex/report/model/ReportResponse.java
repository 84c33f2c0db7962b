package com.talnodex.report.model;

import java.util.List;

/**
 * The new-customer rank answer: the pie slices and the ranked rows.
 */
public class ReportResponse implements java.io.Serializable {

	private List<PieItem> pieItems;
	private List<RankItem> rankItems;

	public List<PieItem> getPieItems() {
		return pieItems;
	}

	public List<RankItem> getRankItems() {
		return rankItems;
	}
}
