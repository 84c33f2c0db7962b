package com.talnodex.report.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ellaza.map.Vector2D;

/**
 * A map annotation for one location of the report service.
 */
public class LocationOverlayItem extends com.talnodex.exreport.dao.LocationOverlayItem {

	public LocationOverlayItem(int type, Point position, int id, Vector2D pivot, Bitmap icon) {
		super(type, position, id, pivot, icon);
	}

	/** The location this annotation shows. */
	public void setmPoint(LocationInfo point) {
		setLocationInfo(point);
	}
}
