package com.easemob.chatuidemo.roam.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string settings of the chat, kept in their own shared preferences file.
 */
public class SettingManager {

	private static final String PREFS = "chat_settings";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void save(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static String getValue(Context context, String key, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}
}
