/*
 * Keeps one process-wide wrapper around a private SharedPreferences file. It is created lazily on
 * the first getInstance call and bound to the application context rather than the caller's. Writes
 * use apply(), so they return before the value reaches disk.
 */
package com.talnodex.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's general key/value store: the same SharedPreferences file ("share_session") as SharedPreferenceTools,
 * so a key written through either is read through both.
 */
public class PreferenceHelper {

    /**
     * Set by the first getInstance call; every later call returns it and ignores the context it is
     * given.
     */
    private static PreferenceHelper instance;

    private final SharedPreferences prefs;

    private PreferenceHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("share_session", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot each build an
     * instance.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
        }
        return instance;
    }

    /** "" when unset. */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    /** def when unset. */
    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Stores the number as its decimal text, so 5 is saved as "5" and must be read back with
     * getString.
     */
    public void put(String key, int value) {
        putString(key, String.valueOf(value));
    }
}
