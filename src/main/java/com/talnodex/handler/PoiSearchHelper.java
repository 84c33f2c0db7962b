/*
 * Runs a nearby point-of-interest search through the Baidu map SDK and hands the results,
 * re-sorted by straight-line distance, to the listener given in the constructor. searchNearby
 * installs a wrapping result listener and starts the search; when results arrive, sortByDistance
 * measures each point against the search centre with calculateDistance, converts its coordinates
 * with MapCoordinateUtil, and sorts nearest first.
 */
package com.talnodex.handler;

import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.talnodex.map.MapCoordinateUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearchHelper {
    private PoiSearch poiSearch;
    OnGetPoiSearchResultListener listener;
    private final static String[] tagList = new String[] { "", "", "", "",
            "", "" };
    /**
     * Earth radius in metres used by calculateDistance; 6378137 is the WGS84 equatorial radius.
     */
    private static double EARTH_RADIUS = 6378137.0; // 单位：m

    {
        // Runs before the constructor body, so each helper has its own PoiSearch instance.
        poiSearch = PoiSearch.newInstance();
    }

    public PoiSearchHelper(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * Each call replaces the result listener on the PoiSearch, so only the latest call's centre is
     * used for sorting. Requests the first page of up to 30 results within radius metres, with
     * several keywords joined by $. Without a listener the results are not forwarded.
     */
    public void searchNearby(final LatLng latLng, int radius) {
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                if (listener != null) {
                    // A null list passes through sortByDistance unchanged.
                    result.setPoiInfo(sortByDistance(result.getAllPoi(), latLng));
                    listener.onGetPoiResult(result);
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult arg0) {

            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult arg0) {

            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult arg0) {

            }
        });
        poiSearch.searchNearby(new PoiNearbySearchOption()
                .sortType(
                        PoiSortType.distance_from_near_to_far)
                .location(latLng).radius(radius)
                .keyword("写字楼$商务$公司$超市$餐厅$地铁$银行")
                .pageCapacity(30).pageNum(0));
    }

    /**
     * Distance is measured before the coordinates are converted, so it uses the coordinates
     * returned by the search; the list is sorted in place and returned.
     */
    private List<PoiInfo> sortByDistance(List<PoiInfo> pois, LatLng latLng) {
        if (pois != null) {
            for (PoiInfo info : pois) {
                int distance = (int) calculateDistance(info.getLocation().longitude,
                        info.getLocation().latitude, latLng.longitude, latLng.latitude);
                double[] latAndLon = MapCoordinateUtil.convert(info.getLocation().latitude,
                        info.getLocation().longitude);
                info.setLocation(new LatLng(latAndLon[0], latAndLon[1]));
                info.setDistance(distance);
            }
            Collections.sort(pois, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo p1, PoiInfo p2) {
                    return compareDistance(p1, p2);
                }

                public int compareDistance(PoiInfo p1, PoiInfo p2) {
                    return p1.getDistance() - p2.getDistance();
                }
            });
        }
        return pois;
    }

    /**
     * 计算距离的方法
     * 
     * @param lng1
     *            第一个坐标经度
     * @param lat1
     *            第一个坐标纬度
     * @param lng2
     *            第二个坐标经度
     * @param lat2
     *            第二个坐标纬度
     * @return 返回两个坐标点之间的距离，单位：m；
     */
    public static double calculateDistance(double lng1, double lat1, double lng2, double lat2) {

        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);

        double a = radLat1 - radLat2;

        double b = toRadians(lng1) - toRadians(lng2);

        // Haversine formula: a and b are the latitude and longitude differences in radians, and s
        // is the central angle between the points.
        double s = 2 * asin(sqrt(pow(sin(a / 2), 2) + cos(radLat1)
                * cos(radLat2) * pow(sin(b / 2), 2)));

        // Math.round yields a long, so dividing by 10000 is integer division and the result is
        // whole metres, e.g. 1234.5678 m gives 12345678 / 10000 = 1234.
        s = Math.round(s * EARTH_RADIUS * 10000) / 10000;

        return s;
    }

    private static double toRadians(double degree) {
        return (Math.PI * degree) / 180.0;
    }

}
