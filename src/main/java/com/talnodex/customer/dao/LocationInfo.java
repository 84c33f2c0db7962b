package com.talnodex.customer.dao;

import android.graphics.Point;

/**
 * A customer location for the map layers: its "lng,lat" coordinate, poi id and name, and the screen point.
 */
public class LocationInfo {
	private String coordinate;
	private int poiId;
	private String poiName;
	private Point mPoint;

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public int getPoiId() {
		return poiId;
	}

	public void setPoiId(int poiId) {
		this.poiId = poiId;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public Point getmPoint() {
		return mPoint;
	}
}
