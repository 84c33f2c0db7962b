package com.talnodex.util;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.ixnofen.soslocation.CoordinateConverter;

/**
 * Coordinates for the AMap map, which draws in GCJ-02.
 */
public class CoordinateUtil {

	/** A GPS (WGS-84) point as the AMap LatLng (GCJ-02) of the same place. */
	public static LatLng toLatLng(LatLonPoint gpsPoint) {
		double[] gcj = CoordinateConverter.convert(gpsPoint.getLatitude(), gpsPoint.getLongitude());
		return new LatLng(gcj[0], gcj[1]);
	}
}
