// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.poi): a nearby search asks
// android.location.Geocoder for each keyword by name inside the square around the point, on a
// worker thread; the answer comes on the main thread. Needs SDKInitializer.initialize for its
// context; LatLng values are BD-09.
package com.baidu.mapapi.search.poi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.CoordUtil;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PoiSearch {

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchNearby(final PoiNearbySearchOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        new Thread("bd-poi-search") {
            @Override
            public void run() {
                final PoiResult r = search(option);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        OnGetPoiSearchResultListener l = listener;
                        if (l != null) {
                            l.onGetPoiResult(r);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    private static PoiResult search(PoiNearbySearchOption o) {
        PoiResult r = new PoiResult();
        Context c = SDKInitializer.getContext();
        if (c == null || !Geocoder.isPresent()) {
            r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return r;
        }
        double[] centre = CoordUtil.bdToWgs(o.location.latitude, o.location.longitude);
        double dLat = o.radius / 111320.0;
        double dLon = dLat / Math.max(Math.cos(Math.toRadians(centre[0])), 0.01);
        Geocoder geocoder = new Geocoder(c, Locale.CHINA);
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        boolean failed = false;
        for (String word : o.keyword.split("\\$")) {
            if (word.trim().isEmpty()) {
                continue;
            }
            List<Address> list;
            try {
                list = geocoder.getFromLocationName(word, o.pageCapacity,
                        centre[0] - dLat, centre[1] - dLon, centre[0] + dLat, centre[1] + dLon);
            } catch (IOException e) {
                failed = true;
                continue;
            } catch (RuntimeException e) {
                continue;
            }
            if (list == null) {
                continue;
            }
            for (Address a : list) {
                if (!a.hasLatitude() || !a.hasLongitude()) {
                    continue;
                }
                float[] metres = new float[1];
                Location.distanceBetween(centre[0], centre[1], a.getLatitude(), a.getLongitude(), metres);
                if (metres[0] > o.radius) {
                    continue;
                }
                PoiInfo p = new PoiInfo();
                p.name = a.getFeatureName();
                p.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                double[] bd = CoordUtil.wgsToBd(a.getLatitude(), a.getLongitude());
                p.location = new LatLng(bd[0], bd[1]);
                p.distance = (int) metres[0];
                found.add(p);
            }
        }
        if (o.sortType == PoiSortType.distance_from_near_to_far) {
            Collections.sort(found, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo a, PoiInfo b) {
                    return a.distance - b.distance;
                }
            });
        }
        int from = Math.min(found.size(), o.pageNum * o.pageCapacity);
        int to = Math.min(found.size(), from + o.pageCapacity);
        r.setPoiInfo(new ArrayList<PoiInfo>(found.subList(from, to)));
        if (found.isEmpty()) {
            r.error = failed ? SearchResult.ERRORNO.NETWORK_ERROR : SearchResult.ERRORNO.RESULT_NOT_FOUND;
        }
        return r;
    }
}
