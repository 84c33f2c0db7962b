// Part of the Baidu SDK stand-in (not a class of the real SDK): conversions between the BD-09
// coordinates of Baidu LatLng values and GCJ-02 / WGS-84, so the stand-ins can hand device fixes
// and android.location.Geocoder answers over in the coordinates the app expects.
// All methods take and return {latitude, longitude}.
package com.baidu.mapapi;

import com.ixnofen.soslocation.CoordinateConverter;

public final class CoordUtil {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private CoordUtil() {
    }

    public static double[] gcjToBd(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    public static double[] bdToGcj(double lat, double lon) {
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    public static double[] wgsToBd(double lat, double lon) {
        double[] g = CoordinateConverter.convert(lat, lon);
        return gcjToBd(g[0], g[1]);
    }

    public static double[] bdToWgs(double lat, double lon) {
        double[] g = bdToGcj(lat, lon);
        return CoordinateConverter.gcjDecrypt(g[0], g[1]);
    }
}
