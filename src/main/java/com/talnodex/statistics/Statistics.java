package com.talnodex.statistics;

import android.content.Context;
import android.location.Location;

/**
 * Another version's names for StatisticsUploader's collectors.
 */
public class Statistics {

    /** Schedules the periodic upload of the collected statistics. */
    public static void alarm(Context context) {
        StatisticsUploader.scheduleUpload(context);
    }

    public static void sendMessage(Context context) {
        StatisticsUploader.sendCache(context);
    }

    /** A sync's outcome ("2": no network). */
    public static void getSync(Context context, String state) {
        StatisticsUploader.reportSync(context, state);
    }

    /** A location fix and the milliseconds it took. */
    public static void getLocation(Location location, Context context, int time) {
        StatisticsUploader.reportLocation(location, context, time);
    }

    /** An upload made with (true) or without (false) a network, and the milliseconds it took. */
    public static void getUpload(Context context, boolean online, int time) {
        StatisticsUploader.reportUpload(context, online, time);
    }
}
