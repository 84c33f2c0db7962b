// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d): a camera change; a null target or NaN
// zoom keeps the map's current value.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
