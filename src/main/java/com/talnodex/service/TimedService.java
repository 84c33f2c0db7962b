package com.talnodex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.talnodex.log.Logger;

/**
 * A service that runs execute() every getTimeInterval() seconds, on the main thread, for as long
 * as it lives and needDoWork() holds at each tick. The time of the last run is kept in the
 * "TimedService" preferences as "<class name>_lastRequestTime": a strict service that starts
 * again waits for the rest of its interval, a non-strict one runs at once on every start.
 * A daemon service is restarted by the system when killed; with intent redelivery it gets its
 * start intent (whose extras execute() reads) back.
 */
public abstract class TimedService extends Service {

    private static final String PREFS = "TimedService";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean deamonService = true;
    private boolean intentRedelivery = true;
    private boolean strict = true;
    private boolean running;
    private Intent startIntent;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (needDoWork()) {
                saveLastRequestTime(System.currentTimeMillis());
                execute(startIntent);
            }
            if (running) {
                handler.postDelayed(this, getTimeInterval() * 1000);
            }
        }
    };

    /** Whether this tick has work to do. */
    public abstract boolean needDoWork();

    /** The work of one tick; intent is the one the service was last started with. */
    public void execute(Intent intent) {
    }

    /** Seconds between ticks. */
    public long getTimeInterval() {
        return 60;
    }

    /** Called when the timer stops through stopTimedService(). */
    public void onStop() {
    }

    protected void setDeamonService(boolean deamonService) {
        this.deamonService = deamonService;
    }

    protected void setIntentRedelivery(boolean intentRedelivery) {
        this.intentRedelivery = intentRedelivery;
    }

    protected void setStrict(boolean strict) {
        this.strict = strict;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            startIntent = intent;
        }
        if (!running || !strict) {
            running = true;
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, strict ? remainingDelay() : 0);
        }
        if (intentRedelivery) {
            return START_REDELIVER_INTENT;
        }
        return deamonService ? START_STICKY : START_NOT_STICKY;
    }

    /** Stops the timer and the service. */
    public void stopTimedService() {
        Logger.info(getClass().getSimpleName(), "stopTimedService");
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            onStop();
        }
        stopSelf();
    }

    /** Stops the given timed service from outside. */
    public static void stopTimedService(Context context, Class<? extends TimedService> service) {
        context.stopService(new Intent(context, service));
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    private String lastRequestKey() {
        return getClass().getName() + "_lastRequestTime";
    }

    private void saveLastRequestTime(long time) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(lastRequestKey(), time).apply();
    }

    private long remainingDelay() {
        long last = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(lastRequestKey(), 0);
        long elapsed = System.currentTimeMillis() - last;
        long interval = getTimeInterval() * 1000;
        return elapsed < 0 || elapsed >= interval ? 0 : interval - elapsed;
    }
}
