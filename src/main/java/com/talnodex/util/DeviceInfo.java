/*
 * Reads device facts from Android system services on each call. Only the device id is stored, in
 * the "device_info" preferences, so later calls and runs get the first value found. The network
 * helpers all read the active network, and the storage and traffic figures are in bytes.
 */
package com.talnodex.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

/**
 * Facts about the device: its id, screen, network, storage and traffic.
 */
public class DeviceInfo {

    private static final String PREFS = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * The device's id: the IMEI when the app may read it, else the Android id; the first value
     * found is kept so it stays the same across runs.
     */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized, so two first calls at once cannot each store a different id.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        // A stored non-empty id short-circuits every lookup below.
        if (id != null && id.length() > 0) {
            return id;
        }
        try {
            // Reading the IMEI can throw without the phone-state permission; the catch turns that
            // into the fallbacks below.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
            id = null;
        }
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (id == null || id.length() == 0) {
            // Last resort: the first 15 hex characters of a random UUID, the same length as an
            // IMEI.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        }
        // Saved whichever source supplied it, so a random value is not regenerated on the next
        // call.
        prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        return id;
    }

    public static String getDeviceCode(Context context) {
        return getDeviceId(context);
    }

    public static String getTerminalId(Context context) {
        return getDeviceId(context);
    }

    public static int getWidthPixels(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics of the default display of the activity's window.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenWidth(Activity activity) {
        return getWidthPixels(activity);
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** "wifi", "mobile", another type name, or "none". */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "mobile";
        }
        // Other connected types report their system type name.
        return info.getTypeName();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only whether the GPS provider is switched on, not whether a fix exists.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Whether mobile data is the network in use. */
    public static boolean isDataEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False on wifi even when mobile data is switched on, since only the active network is
        // examined.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Free bytes on external storage (or internal storage when there is none). */
    public static long getAvailableSpace() {
        // External storage counts only when it is mounted; otherwise the data partition is
        // measured.
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getPath()
                : Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        // Available blocks times block size, both as long, so large volumes do not overflow int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** Bytes this app has received and sent since boot. */
    public static long getTraffic(Context context) {
        int uid = context.getApplicationInfo().uid;
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        // If either counter is unsupported the result is 0 rather than a partial sum.
        if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) {
            return 0;
        }
        return rx + tx;
    }
}
