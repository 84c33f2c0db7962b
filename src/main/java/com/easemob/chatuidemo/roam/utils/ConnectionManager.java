/*
 * Lazily creates one process-wide instance and reports whether the active network is connected.
 */
package com.easemob.chatuidemo.roam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection.
 */
public class ConnectionManager {
    private static ConnectionManager instance;
    private final Context context;

    private ConnectionManager(Context context) {
        // Keeping the application context instead of the caller's lets the static instance outlive
        // an activity without holding on to it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both yield false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
