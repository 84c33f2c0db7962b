package com.talnodex.customwidget.chartview;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * The data and look of a MyGrayView: its bars, the average line (the industry rate) and the
 * upper line (the enterprise rate), and the sizes and colours the view draws with.
 */
public class BarChartData {

	private final List<BarChartEntry> entries = new ArrayList<BarChartEntry>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float averageValue;
	private float maxValue;
	private int textSize;
	private int barWidth;
	private int barSpacing;
	private int leftOffset;
	private int rightOffset;
	private int barColor;

	public BarChartData() {
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** The bars, in drawing order; callers refill this list in place. */
	public List<BarChartEntry> getEntries() {
		return entries;
	}

	/** The paint of the value and label texts; it follows setTextColor and setTextSize. */
	public Paint getTextPaint() {
		return textPaint;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(textSize);
	}

	public int getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}

	public int getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(int barSpacing) {
		this.barSpacing = barSpacing;
	}

	public int getLeftOffset() {
		return leftOffset;
	}

	public void setLeftOffset(int leftOffset) {
		this.leftOffset = leftOffset;
	}

	public int getRightOffset() {
		return rightOffset;
	}

	public void setRightOffset(int rightOffset) {
		this.rightOffset = rightOffset;
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
	}

	/** The average line; 0 draws none. */
	public float getAverageValue() {
		return averageValue;
	}

	public float getAverage() {
		return averageValue;
	}

	public void setAverage(float average) {
		this.averageValue = average;
	}

	public float getIndustryRate() {
		return averageValue;
	}

	public void setIndustryRate(float rate) {
		this.averageValue = rate;
	}

	/** The upper line; 0 draws none. */
	public float getMaxValue() {
		return maxValue;
	}

	public void setEnterpriseAverage(float average) {
		this.maxValue = average;
	}

	public float getEnterpriseRate() {
		return maxValue;
	}

	public void setEnterpriseRate(float rate) {
		this.maxValue = rate;
	}
}
