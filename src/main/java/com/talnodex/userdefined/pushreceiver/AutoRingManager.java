package com.talnodex.userdefined.pushreceiver;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Repeats the message alert (vibration and sound) at a fixed interval while unread messages are
 * waiting; MyNotification cancels it once nothing is unread any more.
 */
public class AutoRingManager {

    /** Time between two repeated alerts. */
    private static final long RING_INTERVAL_MILLIS = 5 * 60 * 1000L;

    private static AutoRingManager instance;

    private final Context context;
    private Timer viberTimer;

    private AutoRingManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AutoRingManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoRingManager(context);
        }
        return instance;
    }

    /** Starts (or restarts) the repeated alert; the first repeat comes one interval from now. */
    public synchronized void viberRingTools() {
        cancelViberTimer();
        viberTimer = new Timer("AutoRing", true);
        viberTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MessageAlerter.getInstance(context).alert();
            }
        }, RING_INTERVAL_MILLIS, RING_INTERVAL_MILLIS);
    }

    /** Stops the repeated alert, if one is running. */
    public synchronized void cancelViberTimer() {
        if (viberTimer != null) {
            viberTimer.cancel();
            viberTimer = null;
        }
    }
}
