// Stand-in for the maker's location library (com.ixnofen.soslocation): the timed location of a
// signed-in user. Fixes come from Android's LocationManager at the interval of the location
// settings (kind 2) and are kept for LocationService.getLastLocation(); the maker's upload of the
// track is not rebuilt.
package com.ixnofen.soslocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class SOSLocationService {

    private static LocationManager manager;
    private static android.location.LocationListener tracker;

    private SOSLocationService() {
    }

    /** One tracking runs per process; starting again (for another user id) replaces it. */
    public static synchronized void startTimedLocationService(String id, Context context) {
        stopLocationService(context);
        LocationCallback config = LocationConfigLoader.load(context, 2);
        LocationManager lm = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LocationService.remember(app, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : lm.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                lm.requestLocationUpdates(provider, config.getInterval(), 0f, l, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            return;
        }
        manager = lm;
        tracker = l;
    }

    public static synchronized void stopLocationService(Context context) {
        if (manager != null && tracker != null) {
            manager.removeUpdates(tracker);
        }
        manager = null;
        tracker = null;
    }
}
