package com.talnodex.report.firstpage;

/**
 * The points of a visit trend chart.
 */
public class TrendChartHelper {

	/** One point: its axis label, its value and whether a separator is drawn after it. */
	public static class Point {
		public String label;
		public float value;
		public boolean marked;
	}
}
