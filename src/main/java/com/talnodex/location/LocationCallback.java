/*
 * Receives provider results: one success or timeout for each location run, plus separate replies
 * for reverse-geocoding, POI search and their errors. The Baidu provider calls it on its Handler's
 * thread.
 */
package com.talnodex.location;

import com.talnodex.dao.PointInfo;

import java.util.List;

public interface LocationCallback {

    /**
     * 定位成功的回调，返回定位过的位置
     */
    void onLocationSuccess(Location location);

    /**
     * 逆地理编码的定位回调
     */
    void onReverseGeoResult(Location location);

    /**
     * 逆地理编码的错误回调
     */
    void onGeoError(String str);

    /**
     * poi的返回值的回调
     */
    void onPoiListReceived(List<PointInfo> poiList);

    /**
     * 用于超时的回调
     */
    void onLocationTimeout();

    /**
     * 网络请求失败的错误回调
     */
    void onNetworkError(String str);
}
