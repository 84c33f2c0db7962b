/*
 * Listens for two location-permission broadcast actions and, for either one, logs a warning and
 * shows a toast asking the user to check the app's location permission; any other action is
 * ignored.
 */
package com.talnodex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnodex.log.Logger;
import com.talnodex.util.ToastUtil;

/**
 * 收到定位权限缺失的广播时提示用户检查定位权限
 */
public class LocationBrocastReceiver extends BroadcastReceiver {
    private String tag = "UpgradeBrocastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            // Both actions get exactly the same handling, so one more action can be added to this
            // condition without other changes.
            if (action.equals("com.talnodex.location.requireGpsPermission") ||
                    action.equals("com.talnodex.location.requireNetworkLocationPermission")) {
                Logger.warn(tag, "需要定位权限");
                ToastUtil.show(context, "请检查应用的定位权限是否打开");
            }
        }
    }
}
