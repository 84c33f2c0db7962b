// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a marker kept on the map; the map view
// hands taps near it to the marker click listeners.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    final LatLng position;
    final BitmapDescriptor icon;
    final float anchorX;
    final float anchorY;

    Marker(BaiduMap map, MarkerOptions o) {
        super(map);
        position = o.position;
        icon = o.icon;
        anchorX = o.anchorX;
        anchorY = o.anchorY;
    }
}
