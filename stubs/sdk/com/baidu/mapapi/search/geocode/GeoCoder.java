// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.geocode): reverse geocoding through
// android.location.Geocoder on a worker thread; the answer comes on the main thread. Needs
// SDKInitializer.initialize for its context; LatLng values are BD-09.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.CoordUtil;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private volatile boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        new Thread("bd-reverse-geocode") {
            @Override
            public void run() {
                final ReverseGeoCodeResult r = lookUp(option);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        OnGetGeoCoderResultListener l = listener;
                        if (!destroyed && l != null) {
                            l.onGetReverseGeoCodeResult(r);
                        }
                    }
                });
            }
        }.start();
        return true;
    }

    private static ReverseGeoCodeResult lookUp(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult r = new ReverseGeoCodeResult();
        r.location = option.location;
        Context c = SDKInitializer.getContext();
        if (c == null || !Geocoder.isPresent()) {
            r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return r;
        }
        // Unlike the Baidu SDK, which asks Baidu's own search service, this stub turns the point
        // to WGS-84 and asks the platform Geocoder, so answers depend on the device having one.
        double[] wgs = CoordUtil.bdToWgs(option.location.latitude, option.location.longitude);
        List<Address> list;
        try {
            list = new Geocoder(c, Locale.CHINA).getFromLocation(wgs[0], wgs[1], 1);
        } catch (IOException e) {
            r.error = SearchResult.ERRORNO.NETWORK_ERROR;
            return r;
        } catch (RuntimeException e) {
            r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return r;
        }
        if (list == null || list.isEmpty()) {
            r.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return r;
        }
        Address a = list.get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
            sb.append(a.getAddressLine(i));
        }
        r.address = sb.toString();
        r.addressDetail.city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
        if (!TextUtils.isEmpty(a.getFeatureName())) {
            PoiInfo p = new PoiInfo();
            p.name = a.getFeatureName();
            p.address = r.address;
            p.location = option.location;
            r.poiList.add(p);
        }
        return r;
    }
}
