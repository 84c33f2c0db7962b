// Stand-in for the maker's location library (com.ixnofen.soslocation): the WGS-84 / GCJ-02
// conversions of CoordinateConverter under the names another version used; {latitude, longitude}.
package com.ixnofen.soslocation;

public class UtilConverter {

    private UtilConverter() {
    }

    public static double[] wgs84ToGcj02(double lat, double lon) {
        return CoordinateConverter.convert(lat, lon);
    }

    public static double[] gcj02ToWgs84(double lat, double lon) {
        return CoordinateConverter.gcjDecrypt(lat, lon);
    }
}
