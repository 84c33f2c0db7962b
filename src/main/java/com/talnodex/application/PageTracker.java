package com.talnodex.application;

import android.content.Context;

/**
 * Page statistics for the screens: hands each screen's resume and pause, and the page a fragment
 * records, to ActionLog (which drops them while disabled).
 */
public class PageTracker {

    public static void onPageResume(Context context) {
        ActionLog.onResume(context);
    }

    public static void onPagePause(Context context) {
        ActionLog.onPause(context);
    }

    public static void onActivityResume(Context context) {
        onPageResume(context);
    }

    public static void onActivityPause(Context context) {
        onPagePause(context);
    }

    public static void trackResume(Context context) {
        onPageResume(context);
    }

    public static void trackPause(Context context) {
        onPagePause(context);
    }

    /** Counts one showing of the named page. */
    public static void trackPage(Context context, String pageName) {
        ActionLog.onEvent(context, "page", pageName);
    }
}
