package com.talnodex.customer.dao;

/**
 * One bar of a three-colour chart: name and its red, green and blue parts.
 */
public class ThreeColorItem {

	private String name;
	private int red;
	private int green;
	private int blue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		this.red = red;
	}

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}
}
