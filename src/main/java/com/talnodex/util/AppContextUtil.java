package com.talnodex.util;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand.
 */
public class AppContextUtil {

    private static Context context;

    public static void init(Context app) {
        context = app.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
