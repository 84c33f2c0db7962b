package com.talnodex.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnodex.activity.GuideExplainActivity;
import com.talnodex.activity.GuideTraceActivity;
import com.talnodex.application.SOSApplication;

/**
 * Remembers which first-use guides were shown, and opens a guide the first time it is asked for.
 */
public class PreferenceUtil {

    private static final String EXTRA_GUIDE = "customer_guide_intent";

    private static SharedPreferences prefs() {
        return SOSApplication.getAppContext().getSharedPreferences("guide_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** Opens the explaining guide named by key, once. */
    public static void showGuide(Activity activity, String key) {
        open(activity, key, GuideExplainActivity.class);
    }

    /** Opens the guide that traces the steps on screen, once. */
    public static void saveGuideTrace(Activity activity, String key) {
        open(activity, key, GuideTraceActivity.class);
    }

    private static void open(Activity activity, String key, Class<?> guide) {
        if (getBoolean(key)) {
            return;
        }
        putBoolean(key, true);
        Intent intent = new Intent(activity, guide);
        intent.putExtra(EXTRA_GUIDE, key);
        activity.startActivity(intent);
    }

    public static void markGuideShown(Context context, String key) {
        putBoolean(key, true);
    }

    public static void markShown(Context context, String key) {
        putBoolean(key, true);
    }

    public static void setGuideShown(Context context, String key) {
        putBoolean(key, true);
    }

    /** Forgets every guide shown, so each shows again. */
    public static void reset() {
        prefs().edit().clear().apply();
    }
}
