package com.talnodex.exreport.dao;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ellaza.map.CustomAnnotation;
import com.ellaza.map.Vector2D;

/**
 * A map annotation for one employee's location: it keeps the LocationInfo it shows, its position
 * in the overlay's list (tag) and whether its callout is open.
 */
public class LocationOverlayItem extends CustomAnnotation {

	private LocationInfo locationInfo;
	private int tag;
	private boolean calloutShown;

	public LocationOverlayItem(int type, Point position, int id, Vector2D pivot, Bitmap icon) {
		super(type, position, id, pivot, icon);
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	/** Opens (true) or closes the callout of this annotation. */
	public void showCallout(boolean show) {
		calloutShown = show;
	}
}
