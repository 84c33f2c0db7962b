// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a marker kept by AMap.
// a() removes it from the map, b() marks its info window (title and snippet) as shown.
package com.amap.api.maps2d.model;

public final class Marker {

    private final java.util.List<Object> owner;
    final MarkerOptions options;
    boolean infoWindowShown;

    public Marker(java.util.List<Object> owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void a() {
        owner.remove(this);
        infoWindowShown = false;
    }

    public void b() {
        infoWindowShown = true;
    }
}
