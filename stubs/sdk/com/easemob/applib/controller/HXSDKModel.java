// Stand-in for the Easemob demo library (com.easemob.applib): chat notification settings, kept in
// the app's preferences.
package com.easemob.applib.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class HXSDKModel {
    private final SharedPreferences prefs;

    public HXSDKModel(Context context) {
        prefs = context.getSharedPreferences("hx_settings", Context.MODE_PRIVATE);
    }

    public boolean getSettingMsgSound() {
        return prefs.getBoolean("msg_sound", true);
    }

    public void setSettingMsgSound(boolean on) {
        prefs.edit().putBoolean("msg_sound", on).apply();
    }

    public boolean getSettingMsgVibrate() {
        return prefs.getBoolean("msg_vibrate", true);
    }

    public void setSettingMsgVibrate(boolean on) {
        prefs.edit().putBoolean("msg_vibrate", on).apply();
    }
}
