// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model). The short method names are the
// ones the app calls: a(int) stroke colour, b(int) fill colour, a(float) stroke width.
package com.amap.api.maps2d.model;

public final class CircleOptions {

    LatLng center;
    double radius;
    int strokeColor;
    int fillColor;
    float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions a(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public CircleOptions b(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions a(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
