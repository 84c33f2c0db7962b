/*
 * Holds the enterprise's place in the gray-point ranking; all four values are strings, set and
 * read as given.
 */
package com.talnodex.dao;

/**
 * Ranking of the enterprise in the gray-point summary: averages, rank and total.
 */
public class GrayPointSort {
	/**
	 * The rates, rank and total are text, so comparing them as strings orders "10" before "9";
	 * parse them to numbers before sorting.
	 */
	private String enterpriseAvgRate;
	private String industryAvgRate;
	private String entRank;
	private String entTotal;

	public String getEnterpriseAvgRate() {
		return enterpriseAvgRate;
	}

	public void setEnterpriseAvgRate(String enterpriseAvgRate) {
		this.enterpriseAvgRate = enterpriseAvgRate;
	}

	public String getIndustryAvgRate() {
		return industryAvgRate;
	}

	public void setIndustryAvgRate(String industryAvgRate) {
		this.industryAvgRate = industryAvgRate;
	}

	public String getEntRank() {
		return entRank;
	}

	public void setEntRank(String entRank) {
		this.entRank = entRank;
	}

	public String getEntTotal() {
		return entTotal;
	}

	public void setEntTotal(String entTotal) {
		this.entTotal = entTotal;
	}
}
