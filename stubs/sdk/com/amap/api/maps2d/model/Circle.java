// Stand-in for the AMap 2D map SDK (com.amap.api.maps2d.model): a circle kept by AMap; a()
// removes it from the map.
package com.amap.api.maps2d.model;

public final class Circle {

    private final java.util.List<Object> owner;
    final CircleOptions options;

    public Circle(java.util.List<Object> owner, CircleOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void a() {
        owner.remove(this);
    }
}
