/*
 * Static helpers that query Android system services for connectivity, network type, subscriber ID
 * and the preferred APN's proxy, answering false or an empty string when nothing is available.
 */
package com.talnodex.network;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * Returns false when the connectivity service is missing or when there is no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Returns an empty string when no network is active.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkTypeName = "";
        if (connectivityManager.getActiveNetworkInfo() != null) {
            networkTypeName = connectivityManager.getActiveNetworkInfo().getTypeName();
        }
        return networkTypeName;
    }

    /**
     * A null subscriber ID becomes an empty string.
     */
    public static String getSubscriberId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = telephonyManager.getSubscriberId();
        if (subscriberId == null) {
            subscriberId = "";
        }
        return subscriberId;
    }

    /**
     * Reads the proxy column of the preferred APN row and maps two fixed proxy addresses to
     * labels. Any other value, a missing row or null proxy (both throw and are caught), or any
     * other exception gives an empty string.
     */
    public static String getApnProxyType(Context context) {
        Cursor cur = null;
        String proxyType = "";

        final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
        try {
            cur = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
            if (cur != null) {
                cur.moveToFirst();
                String proxyStr = cur.getString(cur.getColumnIndex("proxy"));

                if (proxyStr.equals("10.0.0.172")) {
                    proxyType = "cmwap";
                } else if (proxyStr.equals("10.0.0.200")) {
                    proxyType = "ctwap";
                } else {
                    proxyType = "";
                }
                cur.close();
            }
        } catch (Exception e) {
            return "";
        }
        finally {
            // The finally block closes the cursor on every path, including the early return from
            // the catch.
            if(cur != null) cur.close();
        }
        return proxyType.toLowerCase();
    }
}
