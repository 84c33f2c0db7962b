// Stand-in for the Baidu map SDK (com.baidu.mapapi.model): a rectangle of BD-09 degrees.
package com.baidu.mapapi.model;

public class LatLngBounds {

    public final LatLng northeast;
    public final LatLng southwest;

    LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    @Override
    public String toString() {
        return "southwest: " + southwest + "; northeast: " + northeast;
    }

    public static final class Builder {
        private double north = -90;
        private double south = 90;
        private double east = -180;
        private double west = 180;
        private boolean empty = true;

        public Builder include(LatLng point) {
            if (point != null) {
                north = Math.max(north, point.latitude);
                south = Math.min(south, point.latitude);
                east = Math.max(east, point.longitude);
                west = Math.min(west, point.longitude);
                empty = false;
            }
            return this;
        }

        /** Null when no point was included. */
        public LatLngBounds build() {
            if (empty) {
                return null;
            }
            return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
        }
    }
}
