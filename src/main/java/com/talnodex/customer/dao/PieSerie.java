/*
 * Holds one chart slice. Its fields are only stored and read back, so percent is kept exactly as
 * the caller passes it: it is not worked out from num, and nothing checks that the slices add up
 * to 100.
 */
package com.talnodex.customer.dao;

/**
 * One slice of a pie or bar chart: its name, value, share in percent, colour and selection.
 */
public class PieSerie {
	private String name;
	private float num;
	/**
	 * A whole number; for example, a caller may pass 33 for a third.
	 */
	private int percent;
	private int color;
	private boolean isSelected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getNum() {
		return num;
	}

	public void setNum(float num) {
		this.num = num;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Leaves name null, num, percent and colour 0, and the slice unselected until the setters are
	 * called.
	 */
	public PieSerie() {
	}

	/**
	 * Selection is not a parameter, so it starts false.
	 */
	public PieSerie(String name, float num, int percent, int color) {
		this.name = name;
		this.num = num;
		this.percent = percent;
		this.color = color;
	}
}
