// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a point in GCJ-02 degrees.
package com.amap.api.maps2d.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
