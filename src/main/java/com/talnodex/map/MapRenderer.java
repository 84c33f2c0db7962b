/*
 * Defines the common contract that MapController calls, which the Baidu and Gaode renderers
 * implement, with every point given as a scaled-integer MapLocation.
 */
package com.talnodex.map;

import android.os.Bundle;
import android.view.View;

/**
 * 定义统一的地图渲染引擎的接口，应用程序层使用抽象的接口进行地图操作，具体实现这些操作的
 * 是某个具体的地图渲染引擎（百度地图、高德地图）
 */
public interface MapRenderer {
    /**
     * 获取实际地图VIEW对象
     */
    public View getView();

    /**
     * 设置就绪事件回调函数
     */
    public void setCallback(MapReadyListener cb);

    /**
     * 各种生命周期方法和地图引擎的生命周期方法一致，不存在的方法使用空方法实现
     */
    public void onCreate(Bundle data);

    /**
     * The Baidu renderer notifies the ready listener here, while the Gaode renderer does so in
     * onCreate.
     */
    public void onResume();

    public void onPause();

    public void onSaveInstanceState(Bundle data);

    /**
     * 将当前地图截图保存到文件
     */
    public void takeScreenshot(String path);

    /**
     * 地图移动到指定的位置
     */
    public void moveToLocation(MapLocation location);

    /**
     * 在地图上添加覆盖物
     */
    public void addOverlay(MapLocation location);

    /**
     * In both renderers the marker ends up at now; the Gaode renderer also moves the camera there
     * and ignores the call when either argument is null.
     */
    public void changeOverlay(MapLocation old,MapLocation now);

    /**
     * 移除覆盖物
     */
    public void removeOverlay(MapLocation location);

    /**
     * 移除所有覆盖物
     */
    public void clearOverlay();

    /**
     * 在地图上添加圆形覆盖物
     */
    public void addCircleOverlay(MapLocation location);

    /**
     * 释放地图相关资源
     */
    public void release();
}
