/*
 * Per-customer chat flags, read lazily from SharedPreferences into a static cache. get loads a
 * customer's three keys once. Each switch method changes the cached object and then writes the key
 * with apply. Every static method that touches the cache synchronizes on the class, so its reads
 * and writes do not interleave. setSettingsMap replaces the whole cache; after
 * setSettingsMap(null), the next get starts an empty map and reloads from preferences.
 */
package com.talnodex.im.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnodex.application.SOSApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat settings of one customer conversation: show member names, pin to top, block messages.
 * Kept in SharedPreferences ("im_customer_settings") and cached in memory until logout clears the
 * cache.
 */
public class IMCustomerSettings {

	/**
	 * Null until the first get, or again after setSettingsMap(null).
	 */
	private static Map<String, IMCustomerSettings> settingsMap;

	/**
	 * Matches the preference default in get.
	 */
	private boolean showMemberName = true;
	private boolean top;
	private boolean blockMsg;

	private IMCustomerSettings() {
	}

	public boolean isShowMemberName() {
		return showMemberName;
	}

	public boolean isTop() {
		return top;
	}

	public boolean isBlockMsg() {
		return blockMsg;
	}

	public static synchronized void setSettingsMap(Map<String, IMCustomerSettings> map) {
		settingsMap = map;
	}

	/** The settings of this customer (defaults when none were saved). */
	public static synchronized IMCustomerSettings get(String customerCode) {
		if (settingsMap == null) {
			settingsMap = new HashMap<String, IMCustomerSettings>();
		}
		IMCustomerSettings settings = settingsMap.get(customerCode);
		if (settings == null) {
			SharedPreferences sp = preferences();
			settings = new IMCustomerSettings();
			// Keys are the customer code plus "_" and the flag name. Unsaved keys give member
			// names shown, with top and block off.
			settings.showMemberName = sp.getBoolean(customerCode + "_showMemberName", true);
			settings.top = sp.getBoolean(customerCode + "_top", false);
			settings.blockMsg = sp.getBoolean(customerCode + "_blockMsg", false);
			settingsMap.put(customerCode, settings);
		}
		return settings;
	}

	public static synchronized void switchIsShowMemberName(String customerCode, boolean value) {
		get(customerCode).showMemberName = value;
		// The cache is updated first, so get returns the new value at once, while apply writes the
		// preference in the background.
		preferences().edit().putBoolean(customerCode + "_showMemberName", value).apply();
	}

	public static synchronized void switchIsTop(String customerCode, boolean value) {
		get(customerCode).top = value;
		preferences().edit().putBoolean(customerCode + "_top", value).apply();
	}

	public static synchronized void switchIsBlockMsg(String customerCode, boolean value) {
		get(customerCode).blockMsg = value;
		preferences().edit().putBoolean(customerCode + "_blockMsg", value).apply();
	}

	private static SharedPreferences preferences() {
		return SOSApplication.getAppContext().getSharedPreferences("im_customer_settings", Context.MODE_PRIVATE);
	}
}
