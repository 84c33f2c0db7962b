package com.talnodex.userdefined.pushreceiver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored state of the message notification (kept in the "notification_state" preferences);
 * reset when nothing is unread any more, so the next message starts from a clean state.
 */
public class NotificationStateHelper {

    private static NotificationStateHelper instance;

    private final SharedPreferences preferences;

    private NotificationStateHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("notification_state", Context.MODE_PRIVATE);
    }

    public static synchronized NotificationStateHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationStateHelper(context);
        }
        return instance;
    }

    public void reset() {
        preferences.edit().clear().apply();
    }
}
