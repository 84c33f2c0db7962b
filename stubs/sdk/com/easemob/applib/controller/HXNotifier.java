// Stand-in for the Easemob demo library (com.easemob.applib): the new-message notification.
package com.easemob.applib.controller;

import android.app.NotificationManager;
import android.content.Context;

public class HXNotifier {
    public static final int NOTIFY_ID = 341;
    private final Context context;

    public HXNotifier(Context context) {
        this.context = context;
    }

    /** Takes the new-message notification away. */
    public void reset() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFY_ID);
        }
    }
}
