package com.talnodex.report.firstpage;

/**
 * Bars of a first-page trend chart.
 */
public class FirstPageData {

	/** One bar: its label, its value, and whether it starts a new period (a line above it). */
	public static class BarItem {
		public String label;
		public float value;
		public boolean topLine;
	}
}
