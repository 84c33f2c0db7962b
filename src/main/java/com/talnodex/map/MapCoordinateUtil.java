package com.talnodex.map;

import com.baidu.mapapi.CoordUtil;

/**
 * Turns points of the Baidu map and search (BD-09) into the coordinates the location client and
 * the stored points use (GCJ-02).
 */
public class MapCoordinateUtil {

	/** BD-09 to GCJ-02; takes and returns {latitude, longitude}. */
	public static double[] convert(double latitude, double longitude) {
		return CoordUtil.bdToGcj(latitude, longitude);
	}
}
