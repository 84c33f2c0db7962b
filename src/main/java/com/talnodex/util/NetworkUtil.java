/*
 * Classifies the device's active connection into the class's constants. No connected network gives
 * NETWORK_NONE, Wi-Fi or Ethernet gives NETWORK_WIFI, and a mobile connection is mapped by its
 * telephony subtype to generation 2, 3 or 4, or to NETWORK_UNKNOWN. isNetworkAvailable only
 * delegates to DeviceTools.
 */
package com.talnodex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state checks. getNetworkType gives 0 (no network), 2, 3 or 4 (mobile generation),
 * NETWORK_WIFI, or -1 for a mobile network of unknown generation.
 */
public class NetworkUtil {

    public static final int NETWORK_UNKNOWN = -1;
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    /**
     * 1000 lies far above the generation values 2 to 4, so it cannot collide with them.
     */
    public static final int NETWORK_WIFI = 1000;

    public static boolean isNetworkAvailable(Context context) {
        return DeviceTools.isNetworkAvailable(context);
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both leave info null, which the next
        // check turns into NETWORK_NONE instead of a NullPointerException.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Ethernet is reported as Wi-Fi, so a wired connection also gives 1000.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return NETWORK_WIFI;
        }
        // Only mobile types reach here, and getSubtype gives the TelephonyManager network type.
        // For example, an HSPAP connection returns 3, and NR is grouped with LTE and returns 4.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_4G;
            // Any subtype not listed, including NETWORK_TYPE_UNKNOWN, gives -1 even though a
            // connection exists.
            default:
                return NETWORK_UNKNOWN;
        }
    }
}
