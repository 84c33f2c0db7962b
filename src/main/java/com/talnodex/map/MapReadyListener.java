package com.talnodex.map;

/**
 * 地图实现准备就绪回调接口
 */
public interface MapReadyListener {
    /**
     * 由各个MapRenderer的具体实现进行调用
     */
    public void onMapReady();
}
