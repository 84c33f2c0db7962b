// Stand-in for the Baidu location SDK (com.baidu.location): one fix (or failure) as
// LocationClient reports it.
package com.baidu.location;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    int locType;
    double latitude;
    double longitude;
    float radius;
    String time;
    float speed;
    int satelliteNumber = -1;
    double altitude;
    float direction;
    String addrStr;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getDirection() {
        return direction;
    }

    /** Address of the fix, or null when none was asked for or android.location.Geocoder had none. */
    public String getAddrStr() {
        return addrStr;
    }

    /** The mobile operator is not known here. */
    public int getOperators() {
        return 0;
    }
}
