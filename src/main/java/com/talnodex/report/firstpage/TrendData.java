package com.talnodex.report.firstpage;

/**
 * The points of a customer trend chart.
 */
public class TrendData {

	/** One point: its axis label, its value and whether it opens a new month. */
	public static class Item {
		public String label;
		public float value;
		public boolean newMonth;
	}
}
