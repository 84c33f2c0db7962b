// Stand-in for the Tencent Bugly crash-report SDK's log: writes to the device log only.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
