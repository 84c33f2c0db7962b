// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): c(boolean) is the one display switch
// the app sets (it turns it off); the plain map view draws no controls either way.
package com.amap.api.maps2d;

public class AMapOptions {

    boolean c = true;

    public AMapOptions c(boolean on) {
        c = on;
        return this;
    }
}
