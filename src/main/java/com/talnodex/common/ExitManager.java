package com.talnodex.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so the app can close them all at once.
 */
public class ExitManager {

    private static ExitManager instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized ExitManager getInstance() {
        if (instance == null) {
            instance = new ExitManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (activity != null && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every open activity. */
    public synchronized void exitAll() {
        List<Activity> copy = new ArrayList<Activity>(activities);
        activities.clear();
        for (Activity activity : copy) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public void exit() {
        exitAll();
    }

    public void exitApp() {
        exitAll();
    }
}
