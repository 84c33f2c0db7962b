// Stand-in for the com.logger.core logging library: writes to the device log at the given
// android.util.Log priority.
package com.logger.core;

import android.util.Log;

public class FileLogger {
    public static void log(String tag, String msg, int priority) {
        Log.println(priority >= Log.VERBOSE && priority <= Log.ASSERT ? priority : Log.INFO, tag, msg);
    }
}
