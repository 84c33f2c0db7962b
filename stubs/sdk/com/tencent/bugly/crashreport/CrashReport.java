// Stand-in for the Tencent Bugly crash-report SDK. Keeps the strategy, user id and user data
// locally; caught exceptions go to the device log only. Nothing is sent anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static final Map<String, String> userData = new HashMap<String, String>();
    private static String userId;

    public static class UserStrategy {
        private boolean anrCrashMonitor = true;
        private String appChannel;

        public UserStrategy(Context context) {
        }

        public UserStrategy setEnableANRCrashMonitor(boolean enable) {
            anrCrashMonitor = enable;
            return this;
        }

        public UserStrategy setAppChannel(String channel) {
            appChannel = channel;
            return this;
        }
    }

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void postCatchedException(Throwable t) {
        Log.w(TAG, "user " + userId + " " + userData, t);
    }
}
