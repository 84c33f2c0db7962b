package com.talnodex.util;

/**
 * Great-circle distance between two points given as longitude and latitude in degrees.
 */
public class DistanceUtil {

    /** The coordinate system that both points are given in. */
    public enum CoordType {
        WGS84
    }

    private static final double EARTH_RADIUS = 6378137.0;

    /** The distance in whole metres (haversine formula). */
    public static int getDistance(double lon1, double lat1, double lon2, double lat2,
            CoordType type) {
        double rLat1 = Math.toRadians(lat1);
        double rLat2 = Math.toRadians(lat2);
        double dLat = rLat2 - rLat1;
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(rLat1) * Math.cos(rLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }
}
