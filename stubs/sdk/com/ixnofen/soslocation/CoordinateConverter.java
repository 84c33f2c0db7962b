// Stand-in for the maker's location library (com.ixnofen.soslocation): conversions between
// WGS-84 (GPS, stored coordinates) and GCJ-02 (location client and map coordinates), with the
// public GCJ-02 offset formulas. Points outside China are not offset. All methods take and return
// {latitude, longitude}.
package com.ixnofen.soslocation;

public class CoordinateConverter {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private CoordinateConverter() {
    }

    static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return r;
    }

    private static double transformLon(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    /** WGS-84 to GCJ-02. */
    public static double[] convert(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lon + dLon};
    }

    /** GCJ-02 to WGS-84, by refining the inverse of convert until it is within about 1e-7 degree. */
    public static double[] gcjDecrypt(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double wLat = lat;
        double wLon = lon;
        for (int i = 0; i < 30; i++) {
            double[] g = convert(wLat, wLon);
            double dLat = g[0] - lat;
            double dLon = g[1] - lon;
            wLat -= dLat;
            wLon -= dLon;
            if (Math.abs(dLat) < 1e-7 && Math.abs(dLon) < 1e-7) {
                break;
            }
        }
        return new double[]{wLat, wLon};
    }

    public static double[] gcjEncrypt(double lat, double lon) {
        return convert(lat, lon);
    }

    public static double[] toGcj02(double lat, double lon) {
        return convert(lat, lon);
    }

    public static double[] fromGcj02(double lat, double lon) {
        return gcjDecrypt(lat, lon);
    }

    /** Stored (WGS-84) point to the coordinates the location client and map use (GCJ-02). */
    public static double[] toMapCoordinates(double lat, double lon) {
        return convert(lat, lon);
    }

    public static double[] fromMapCoordinates(double lat, double lon) {
        return gcjDecrypt(lat, lon);
    }
}
