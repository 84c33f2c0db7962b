// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): screen pixels <-> map points of the
// current map status, in spherical Web Mercator (256 px per world at zoom 0).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        worldSize = 256.0 * Math.pow(2, zoom);
        centerX = worldX(target.longitude);
        centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    private double worldX(double lon) {
        return (lon + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point.longitude) - centerX + width / 2.0),
                (int) Math.round(worldY(point.latitude) - centerY + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2.0;
        double y = centerY + point.y - height / 2.0;
        double lon = x / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }
}
