// Stand-in for xUtils (com.lidroid.xutils) LogUtils: writes to the device log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "xUtils";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
