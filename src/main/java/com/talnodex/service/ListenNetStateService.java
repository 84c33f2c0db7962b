/*
 * Keeps a receiver for connectivity changes registered from onCreate to onDestroy and starts
 * AutoUploadOfflineService only when the network goes from unavailable to available. The connected
 * flag carries the last seen state from one broadcast to the next.
 */
package com.talnodex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.talnodex.log.Logger;
import com.talnodex.util.NetworkUtil;

/**
 * Listens to the network state while the user is logged in; when the network comes back, starts
 * AutoUploadOfflineService so that what was saved offline is sent at once.
 */
public class ListenNetStateService extends Service {

    private static final String TAG = "ListenNetStateService";

    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean now = NetworkUtil.isNetworkAvailable(context);
            // Only the off-to-on change starts the upload; more broadcasts while already
            // connected, or losing the network, just update the flag.
            if (now && !connected) {
                Logger.info(TAG, "network connected, to upload offline data");
                context.startService(new Intent(context, AutoUploadOfflineService.class));
            }
            connected = now;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Reading the state before registering means a broadcast that arrives while the network
        // was already up does not count as a reconnection.
        connected = NetworkUtil.isNetworkAvailable(this);
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
