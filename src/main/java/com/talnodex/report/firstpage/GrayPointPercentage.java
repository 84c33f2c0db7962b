package com.talnodex.report.firstpage;

/**
 * The gray-point rate (percent) of one employee in the first page's location chart.
 */
public class GrayPointPercentage {

	private final String name;
	private final float percent;

	public GrayPointPercentage(String name, float percent) {
		this.name = name;
		this.percent = percent;
	}

	public String getName() {
		return name;
	}

	public float getPercent() {
		return percent;
	}
}
