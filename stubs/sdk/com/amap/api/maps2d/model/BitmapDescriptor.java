// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a marker image by resource id.
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {

    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
