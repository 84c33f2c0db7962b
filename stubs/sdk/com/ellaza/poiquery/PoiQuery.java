// Stand-in for the maker's POI library (com.ellaza.poiquery): a nearby search around a world
// point (x = longitude, y = latitude, GCJ-02 degrees x 100000) through android.location.Geocoder,
// whose addresses near the point become the results, with their distances. The library's POI
// categories are not known to the Geocoder, so every category gives the places near the point.
// queryNearby blocks (its callers run it on worker threads); one page holds all results.
package com.ellaza.poiquery;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.baidu.mapapi.SDKInitializer;
import com.ixnofen.soslocation.CoordinateConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiQuery {

    private static final int MAX_RESULTS = 10;
    private final List<PoiFavoriteInfo> results = new ArrayList<PoiFavoriteInfo>();

    public void queryNearby(Point center, int category, String keyword) {
        results.clear();
        Context c = SDKInitializer.getContext();
        if (c == null || !Geocoder.isPresent()) {
            return;
        }
        double[] wgs = CoordinateConverter.gcjDecrypt(center.y / 100000.0, center.x / 100000.0);
        List<Address> list;
        try {
            list = new Geocoder(c, Locale.CHINA).getFromLocation(wgs[0], wgs[1], MAX_RESULTS);
        } catch (IOException e) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (list == null) {
            return;
        }
        for (Address a : list) {
            if (!a.hasLatitude() || !a.hasLongitude()) {
                continue;
            }
            float[] d = new float[1];
            Location.distanceBetween(wgs[0], wgs[1], a.getLatitude(), a.getLongitude(), d);
            double[] gcj = CoordinateConverter.convert(a.getLatitude(), a.getLongitude());
            PoiFavoriteInfo info = new PoiFavoriteInfo();
            info.name = a.getFeatureName();
            info.address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getThoroughfare();
            info.pos = new Point((int) Math.round(gcj[1] * 100000), (int) Math.round(gcj[0] * 100000));
            info.distance = Math.round(d[0]);
            results.add(info);
        }
    }

    public int getResultNumber() {
        return results.size();
    }

    public int getCurrentPageFirstResultIndex() {
        return 0;
    }

    public int getCurrentPageLastResultIndex() {
        return results.size() - 1;
    }

    public PoiFavoriteInfo getResultAsPoiFavoriteInfo(int index) {
        return results.get(index);
    }
}
