package com.talnodex.report.firstpage;

/**
 * Bars of a first-page trend chart.
 */
public class FirstPageTrend {

	/** One bar: its label, its value, and whether a new week starts with it. */
	public static class BarItem {
		public String label;
		public float value;
		public boolean weekStart;
	}
}
