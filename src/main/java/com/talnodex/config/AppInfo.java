/*
 * Reads app metadata from the package manager, namely the channel from the manifest meta-data and
 * the version name. It joins these with device and session values to build request parameters,
 * either as a map of common fields or as a query string for URLs. A failed package lookup falls
 * back to an empty string rather than throwing.
 */
package com.talnodex.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;

import java.util.HashMap;
import java.util.Map;

public class AppInfo {
    /**
     * Reads app_channel_key from the application's manifest meta-data; returns "" if the package
     * lookup fails and null if the key is absent.
     */
    public static String getChannelName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String channelName = "";
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channelName = appInfo.metaData.getString("app_channel_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelName;
    }


    /**
     * Flag 0 asks for no extra package details, since only versionName is needed; a failed lookup
     * returns "".
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Builds a fresh map on each call, so callers may add to it. isExp appears only in experience
     * mode, and account only when the account type is 2 and the account is non-empty; the other
     * five keys are always put, and a HashMap keeps null values.
     */
    public static Map<String, String> getCommonParams(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("tid", DeviceInfo.getTerminalId(context));
        map.put("deviceId", UserSession.getDeviceId(context));
        map.put("version", getAppVersion(context));
        map.put("channel", getChannelName(context));
        map.put("tacc", AppConfig.getTacc());
        if (AppConfig.isExperience()) {
            map.put("isExp", "1");
        }
        if (UserSession.getAccountType() == 2) {
            String account = UserSession.getAccount();
            if (!TextUtils.isEmpty(account)) {
                map.put("account", account);
            }
        }

        return map;
    }

    /**
     * Example: goalID "7" gives ?_tp=7&_id=<deviceId>&_jx=android&_vs=<version>, while a null or
     * empty goalID leaves out the _tp pair. The application context is used, so callers need not
     * pass one.
     */
    public static String buildQuery(String goalID) {
        Context context = SOSApplication.getAppContext();
        StringBuilder builder = new StringBuilder();
        builder.append("?").append(TextUtils.isEmpty(goalID) ? "" : "_tp=" + goalID + "&")
                .append("_id=").append(UserSession.getDeviceId(context))
                .append("&_jx=android")
                .append("&_vs=").append(AppInfo.getAppVersion(context));
        return builder.toString();
    }
}
