// Stand-in for the maker's POI library (com.ellaza.poiquery): the address of a world point
// (x = longitude, y = latitude, GCJ-02 degrees x 100000) through android.location.Geocoder.
// start() blocks until the answer is known (its callers run it on worker threads) and tells the
// handler retCode 2 (result ready) or 3 (failed, errorCode 2 = no address there, 4 = no network).
// The Geocoder's context is the one given to the Baidu SDKInitializer at application start.
package com.ellaza.poiquery;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.SDKInitializer;
import com.ixnofen.soslocation.CoordinateConverter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder {

    public interface EventHandler {
        void onReverseGeoRequest(ReverseGeocoder reverseGeocoder, int retCode, int errorCode, Object result);
    }

    static final int RESULT_READY = 2;
    static final int FAILED = 3;
    static final int ERROR_NO_RESULT = 2;
    static final int ERROR_NETWORK = 4;

    private final EventHandler handler;
    private ReverseGeocoderDetail result;

    public ReverseGeocoder(EventHandler handler) {
        this.handler = handler;
    }

    /** The library's query mode; every mode answers with the same detail here. */
    public void setMode(int mode) {
    }

    public ReverseGeocoderDetail getResult() {
        return result;
    }

    public void start(Point point) {
        result = null;
        Context c = SDKInitializer.getContext();
        if (c == null || !Geocoder.isPresent()) {
            handler.onReverseGeoRequest(this, FAILED, ERROR_NO_RESULT, null);
            return;
        }
        double[] wgs = CoordinateConverter.gcjDecrypt(point.y / 100000.0, point.x / 100000.0);
        List<Address> list;
        try {
            list = new Geocoder(c, Locale.CHINA).getFromLocation(wgs[0], wgs[1], 1);
        } catch (IOException e) {
            handler.onReverseGeoRequest(this, FAILED, ERROR_NETWORK, null);
            return;
        } catch (RuntimeException e) {
            list = null;
        }
        if (list == null || list.isEmpty()) {
            handler.onReverseGeoRequest(this, FAILED, ERROR_NO_RESULT, null);
            return;
        }
        Address a = list.get(0);
        ReverseGeocoderDetail d = new ReverseGeocoderDetail();
        d.city = a.getLocality() != null ? a.getLocality() : nonNull(a.getSubAdminArea());
        d.area = nonNull(a.getSubLocality());
        d.roadName = nonNull(a.getThoroughfare());
        d.poiAddress = nonNull(a.getFeatureName());
        result = d;
        handler.onReverseGeoRequest(this, RESULT_READY, 0, d);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
