/*
 * Holds one point as a mutable pair of doubles. Both values are 0.0 until set, and the setters do
 * no range checking.
 */
package com.talnodex.dao.config;

/**
 * A point in Baidu map coordinates.
 */
public class BDPointInfo {
	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
