package com.talnodex.customwidget.chartview;

/**
 * One bar of a MyGrayView: its label under the axis and its value (-1 marks a missing value).
 */
public class BarChartEntry {

	private String label;
	private float value;

	public BarChartEntry(String label, float value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
