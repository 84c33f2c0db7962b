package com.talnodex.location;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the location provider of the chosen map type and hands every result to the callback.
 * One provider per map type is created once and reused when switching back.
 */
public class LocationTracker {

    private final Map<String, LocationProvider> providers = new HashMap<String, LocationProvider>();
    private final Context context;
    private final LocationCallback callback;
    private LocationProvider provider;

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * mapType is "com.talnodex.sales.baidu" or "com.talnodex.sales.gaode"; the provider in use
     * is paused before switching. An unknown type leaves no provider, and the other calls do
     * nothing.
     */
    public void setMapType(String mapType) {
        if (provider != null) {
            provider.pause();
        }
        provider = providers.get(mapType);
        if (provider == null) {
            provider = LocationProviderFactory.createProvider(context, mapType);
            if (provider == null) {
                return;
            }
            providers.put(mapType, provider);
        }
        provider.setCallback(callback);
    }

    public void startLocation() {
        if (provider != null) {
            provider.start();
        }
    }

    public void requestLocation() {
        startLocation();
    }

    public void stopLocation() {
        if (provider != null) {
            provider.pause();
        }
    }

    public void reverseGeocode(Location location) {
        if (provider != null) {
            provider.showLocation(location);
        }
    }

    public void searchPoi(Location location) {
        if (provider != null) {
            provider.searchNearby(location);
        }
    }

    public void destroy() {
        for (LocationProvider p : providers.values()) {
            p.destroy();
        }
        providers.clear();
        provider = null;
    }
}
