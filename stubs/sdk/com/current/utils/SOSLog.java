// Stand-in for the com.current.utils logging helper: writes to the device log when the flag is set.
package com.current.utils;

import android.util.Log;

public class SOSLog {
    public static void i(String tag, String msg, boolean enabled) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
