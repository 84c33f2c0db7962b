package com.talnodex.report.view;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of one bar chart drawn by ChartHorizontalScrollView (or by a HorizontalBarView row).
 * A trend (a series over time) holds bar heights on a 0..1000 scale and is first shown at its
 * newest (last) bar; a ranking holds heights on a 0..100 scale and is shown from its first bar.
 * GrayBarItems are reference lines on the same scale. A flag on bar i marks a break between bar
 * i and bar i + 1 (a new week or month, an uncertain value).
 */
public class BarChartData {

	public static final int TREND_SCALE = 1000;
	public static final int RANKING_SCALE = 100;

	private final boolean trend;
	private int color = Color.parseColor("#4DCFFF");
	private String chartTitle;
	private ChartAnnotation annotation;
	private boolean showValues = true;
	private ArrayList<String> xLabels;
	private ArrayList<String> valueLabels;
	private ArrayList<Integer> heights;
	private ArrayList<Float> rawValues;
	private float maxValue;
	private ArrayList<Boolean> flags;
	private ArrayList<GrayBarItem> grayBars;

	public BarChartData(boolean trend) {
		this.trend = trend;
	}

	public boolean isTrend() {
		return trend;
	}

	/** The value that a full-height bar stands for. */
	public int getScale() {
		return trend ? TREND_SCALE : RANKING_SCALE;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setBarColor(int color) {
		this.color = color;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public ChartAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(ChartAnnotation annotation) {
		this.annotation = annotation;
	}

	public ChartAnnotation getValueFormatter() {
		return annotation;
	}

	public void setValueFormatter(ChartAnnotation annotation) {
		this.annotation = annotation;
	}

	public void setFormatter(ChartAnnotation annotation) {
		this.annotation = annotation;
	}

	/** Whether the value labels are drawn above the bars. */
	public boolean isShowValues() {
		return showValues;
	}

	public void setShowValues(boolean show) {
		this.showValues = show;
	}

	public void setShowValue(boolean show) {
		this.showValues = show;
	}

	public void setShowLabels(boolean show) {
		this.showValues = show;
	}

	public void setShowAnnotation(boolean show) {
		this.showValues = show;
	}

	/** The labels under the bars (names, days or months). */
	public ArrayList<String> getXLabels() {
		return xLabels;
	}

	public void setXLabels(ArrayList<String> labels) {
		this.xLabels = labels;
	}

	public void setNames(ArrayList<String> labels) {
		this.xLabels = labels;
	}

	public void setLabels(ArrayList<String> labels) {
		this.xLabels = labels;
	}

	/** The texts above the bars. */
	public ArrayList<String> getValueLabels() {
		return valueLabels;
	}

	public void setValueLabels(ArrayList<String> labels) {
		this.valueLabels = labels;
	}

	public void setTexts(ArrayList<String> labels) {
		this.valueLabels = labels;
	}

	public void setRates(ArrayList<String> labels) {
		this.valueLabels = labels;
	}

	public void setDisplayValues(ArrayList<String> labels) {
		this.valueLabels = labels;
	}

	public void setValueTitles(ArrayList<String> labels) {
		this.valueLabels = labels;
	}

	/** The bar heights on the scale of getScale(). */
	public ArrayList<Integer> getHeights() {
		return heights;
	}

	public void setHeights(ArrayList<Integer> heights) {
		this.heights = heights;
	}

	public void setPercents(ArrayList<Integer> heights) {
		this.heights = heights;
	}

	public void setChartValues(ArrayList<Integer> heights) {
		this.heights = heights;
	}

	public void setProgress(ArrayList<Integer> heights) {
		this.heights = heights;
	}

	/**
	 * Callers pass texts (the value labels), whole numbers (the bar heights) or raw numbers
	 * (measured against setMaxValue) here; the element type tells which. An empty list clears
	 * the heights.
	 */
	@SuppressWarnings("unchecked")
	public void setValues(ArrayList<?> values) {
		Object first = values == null || values.isEmpty() ? null : values.get(0);
		if (first instanceof String) {
			valueLabels = (ArrayList<String>) values;
		} else if (first instanceof Float) {
			rawValues = (ArrayList<Float>) values;
		} else {
			heights = (ArrayList<Integer>) values;
		}
	}

	/** Raw values, each drawn as a share of getMaxValue(). */
	public ArrayList<Float> getRawValues() {
		return rawValues;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public ArrayList<Boolean> getFlags() {
		return flags;
	}

	public void setHighlights(ArrayList<Boolean> flags) {
		this.flags = flags;
	}

	public void setWeekLabelFlags(ArrayList<Boolean> flags) {
		this.flags = flags;
	}

	public void setMonthSeparators(ArrayList<Boolean> flags) {
		this.flags = flags;
	}

	public void setAnnotationFlags(ArrayList<Boolean> flags) {
		this.flags = flags;
	}

	public void setLineFlags(ArrayList<Boolean> flags) {
		this.flags = flags;
	}

	/** The reference lines (averages, company and industry rates). */
	public ArrayList<GrayBarItem> getBarItems() {
		return grayBars;
	}

	public void setGrayBars(ArrayList<GrayBarItem> items) {
		this.grayBars = items;
	}

	public void setGrayBarItems(ArrayList<GrayBarItem> items) {
		this.grayBars = items;
	}

	public void setBars(ArrayList<GrayBarItem> items) {
		this.grayBars = items;
	}
}
