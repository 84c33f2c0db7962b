// Stand-in for the maker's location library (com.ixnofen.soslocation): answers from Android's
// LocationManager (last known fix, single updates) instead of the maker's location engine.
package com.ixnofen.soslocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class LocationService {

    /** A request that got no fix in this time answers null. */
    static final long TIMEOUT_MS = 30 * 1000L;

    /** Newest fix any request or the timed service of this process received, and its address. */
    private static Location lastFix;
    private static String lastAddress;

    private final Context context;

    LocationService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Keeps the fix if it is the newest, and looks its address up on a worker thread. */
    static void remember(Context context, final Location location) {
        synchronized (LocationService.class) {
            if (location == null || (lastFix != null && location.getTime() < lastFix.getTime())) {
                return;
            }
            if (lastFix != null && lastFix.getLatitude() == location.getLatitude()
                    && lastFix.getLongitude() == location.getLongitude()) {
                lastFix = location;
                return;
            }
            lastFix = location;
            lastAddress = null;
        }
        if (!Geocoder.isPresent()) {
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread("soslocation-address") {
            @Override
            public void run() {
                String address = null;
                try {
                    List<Address> list = new Geocoder(app, Locale.CHINA)
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                        address = list.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                    // no address for this fix
                }
                synchronized (LocationService.class) {
                    if (lastFix == location) {
                        lastAddress = address;
                    }
                }
            }
        }.start();
    }

    /**
     * The newest fix known to this process or to the device's location providers, or null when
     * there is none.
     */
    public Location getLastLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            try {
                List<String> providers = lm.getProviders(true);
                for (String provider : providers) {
                    remember(context, lm.getLastKnownLocation(provider));
                }
            } catch (SecurityException e) {
                // no location permission: only fixes already received count
            }
        }
        synchronized (LocationService.class) {
            return lastFix == null ? null : new SosLocation(lastFix, lastAddress);
        }
    }

    public void requestLocation(final LocationListener listener) {
        request(new Answer() {
            @Override
            public void deliver(Location location) {
                listener.onLocationChanged(location);
            }
        });
    }

    public void requestLocation(final SosLocationListener listener) {
        request(new Answer() {
            @Override
            public void deliver(Location location) {
                listener.onLocationResult(location);
            }
        });
    }

    private interface Answer {
        void deliver(Location location);
    }

    /**
     * Asks every enabled provider for one fix; the first fix answers on the main thread, or null
     * after TIMEOUT_MS, when no provider is enabled or location is not permitted.
     */
    private void request(final Answer answer) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final Handler main = new Handler(Looper.getMainLooper());
        final boolean[] done = new boolean[1];
        final android.location.LocationListener[] one = new android.location.LocationListener[1];
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                if (one[0] != null) {
                    lm.removeUpdates(one[0]);
                }
                answer.deliver(null);
            }
        };
        one[0] = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                main.removeCallbacks(timeout);
                lm.removeUpdates(this);
                remember(context, location);
                answer.deliver(new SosLocation(location, null));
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
        List<String> providers = null;
        if (lm != null) {
            try {
                providers = lm.getProviders(true);
                for (String provider : providers) {
                    lm.requestSingleUpdate(provider, one[0], Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                providers = null;
            }
        }
        if (providers == null || providers.isEmpty()) {
            main.post(timeout);
        } else {
            main.postDelayed(timeout, TIMEOUT_MS);
        }
    }
}
