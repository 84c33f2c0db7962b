package com.talnodex.config.city;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnodex.application.SOSApplication;

/**
 * Small stored settings: whether new messages alert with sound, and the city last shown on the
 * customer map.
 */
public class CityLog {

    private static final String PREFS = "city_log";
    private static final String KEY_SOUND = "sound_enabled";
    private static final String KEY_CITY = "last_city";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True unless sound alerts were switched off. */
    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SOUND, true);
    }

    /** The city that the customer map last located. */
    public static class CityLogStore {

        public static void saveCity(String cityName) {
            prefs(SOSApplication.getAppContext()).edit().putString(KEY_CITY, cityName).apply();
        }
    }
}
