package com.talnodex.report.view;

/** Turns a chart value into the text shown for it (see ChartData). */
public interface ValueFormatter {
	String getFormattedValue(float value);
}
