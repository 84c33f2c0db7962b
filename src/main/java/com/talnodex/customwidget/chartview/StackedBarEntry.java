/*
 * Holds one bar of a stacked chart. All four fields are set by the constructor and there are no
 * setters, so changing a bar means building a new entry.
 */
package com.talnodex.customwidget.chartview;

/**
 * One stacked bar: its label and three values, bottom to top.
 */
public class StackedBarEntry {

	private String label;
	private float firstValue;
	private float secondValue;
	private float thirdValue;

	/**
	 * The values are stored as given; nothing checks their sign or their sum.
	 */
	public StackedBarEntry(String label, float firstValue, float secondValue, float thirdValue) {
		this.label = label;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.thirdValue = thirdValue;
	}

	public String getLabel() {
		return label;
	}

	public float getFirstValue() {
		return firstValue;
	}

	public float getSecondValue() {
		return secondValue;
	}

	public float getThirdValue() {
		return thirdValue;
	}
}
