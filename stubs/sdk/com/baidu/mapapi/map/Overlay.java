// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): one thing kept on the map.
package com.baidu.mapapi.map;

public class Overlay {

    BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
