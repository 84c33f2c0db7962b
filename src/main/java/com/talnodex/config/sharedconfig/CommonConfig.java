package com.talnodex.config.sharedconfig;

import android.content.Context;

import com.talnodex.application.SOSApplication;

/**
 * Settings shared by every account on this device ("CommonConfig" preferences).
 */
public class CommonConfig {

    private static final String KEY_FIRST_SYNC_COMPLETE = "firstSyncComplete";

    public static boolean isFirstSyncComplete() {
        return SOSApplication.getAppContext().getSharedPreferences("CommonConfig", Context.MODE_PRIVATE)
                .getBoolean(KEY_FIRST_SYNC_COMPLETE, false);
    }

    public static void setFirstSyncComplete(boolean complete) {
        SOSApplication.getAppContext().getSharedPreferences("CommonConfig", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_FIRST_SYNC_COMPLETE, complete).apply();
    }

    /** The app version code that the local database was last set up for. */
    public static void setLastVersion(int versionCode) {
        SOSApplication.getAppContext().getSharedPreferences("CommonConfig", Context.MODE_PRIVATE).edit()
                .putInt("lastVersion", versionCode).apply();
    }
}
