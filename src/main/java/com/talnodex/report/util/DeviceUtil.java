/*
 * Static helpers read device state: whether the app's context reports a connected active network,
 * and the platform's SDK level.
 */
package com.talnodex.report.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.talnodex.application.SOSApplication;

/** Device state that the report screens check. */
public class DeviceUtil {

    /** True when a network connection is up. */
    public static boolean isNetworkAvailable() {
        Context context = SOSApplication.getAppContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the device counts as offline.
        if (manager == null) {
            return false;
        }
        // With no active network this is null, which also counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
