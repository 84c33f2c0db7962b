package com.talnodex.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's own version (the chat's helpers are com.easemob.chatuidemo.utils.CommonUtils). */
public class CommonUtils {

    /** The installed app's version code (0 when it cannot be read). */
    public static int getLocalVersions(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
