/*
 * Keeps one process-wide map from a mode id string to a map coordinate; putting the same id again
 * replaces the earlier point, and an unknown id gives null.
 */
package com.talnodex.mapevent;

import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class LatLngRegistry {
    private static Map<String, LatLng> latLngMap = new HashMap<>();

    public static void putLatLng(String modeId, LatLng latLng) {
        latLngMap.put(modeId, latLng);
    }

    public static LatLng getLatLng(String modeId) {
        if (latLngMap.containsKey(modeId)) {
            return latLngMap.get(modeId);
        } else {
            return null;
        }
    }
}
