// Stand-in for the Baidu location SDK (com.baidu.location): fixes come from Android's
// LocationManager (requestLocationUpdates on the enabled providers), are turned into the option's
// coordinate type, get their address from android.location.Geocoder when the option asks for it,
// and go to the registered listeners on the main thread. No provider or no permission gives one
// TypeCriteriaException answer.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.CoordUtil;
import com.ixnofen.soslocation.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private LocationManager manager;
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!started) {
                return;
            }
            if (option.scanSpan < 1000) {
                manager.removeUpdates(this);
            }
            report(location);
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

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int subscribed = 0;
        if (manager != null) {
            long interval = Math.max(option.scanSpan, 1000);
            try {
                // Only openGps decides which providers are asked, and the option's LocationMode is
                // never read. In the Baidu SDK, Battery_Saving leaves GPS out and Device_Sensors
                // uses GPS alone.
                for (String provider : manager.getProviders(true)) {
                    if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                            || (LocationManager.GPS_PROVIDER.equals(provider) && !option.openGps)) {
                        continue;
                    }
                    manager.requestLocationUpdates(provider, interval, 0f, deviceListener, Looper.getMainLooper());
                    subscribed++;
                }
            } catch (SecurityException e) {
                subscribed = 0;
            }
        }
        if (subscribed == 0) {
            final BDLocation failed = new BDLocation();
            failed.locType = BDLocation.TypeCriteriaException;
            failed.time = now(System.currentTimeMillis());
            main.post(new Runnable() {
                @Override
                public void run() {
                    deliver(failed);
                }
            });
        }
    }

    public void stop() {
        if (manager != null) {
            manager.removeUpdates(deviceListener);
        }
        started = false;
    }

    private static String now(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }

    private void report(Location fix) {
        final BDLocation l = new BDLocation();
        l.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        double[] ll = new double[]{fix.getLatitude(), fix.getLongitude()};
        if ("gcj02".equalsIgnoreCase(option.coorType)) {
            ll = CoordinateConverter.convert(ll[0], ll[1]);
        } else if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            ll = CoordUtil.wgsToBd(ll[0], ll[1]);
        }
        l.latitude = ll[0];
        l.longitude = ll[1];
        l.radius = fix.getAccuracy();
        l.time = now(fix.getTime() > 0 ? fix.getTime() : System.currentTimeMillis());
        l.speed = fix.getSpeed() * 3.6f;
        l.altitude = fix.getAltitude();
        l.direction = fix.getBearing();
        if (fix.getExtras() != null) {
            l.satelliteNumber = fix.getExtras().getInt("satellites", -1);
        }
        if (!option.needAddress || !Geocoder.isPresent()) {
            deliver(l);
            return;
        }
        final double lat = fix.getLatitude();
        final double lon = fix.getLongitude();
        new Thread("bd-location-address") {
            @Override
            public void run() {
                l.addrStr = addressOf(lat, lon);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(l);
                    }
                });
            }
        }.start();
    }

    /** The first address android.location.Geocoder gives for a WGS-84 point, or null. */
    private String addressOf(double lat, double lon) {
        try {
            List<Address> list = new Geocoder(context, Locale.CHINA).getFromLocation(lat, lon, 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Address a = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                sb.append(a.getAddressLine(i));
            }
            return sb.length() == 0 ? null : sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void deliver(BDLocation l) {
        if (!started) {
            return;
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(l);
        }
    }
}
