/*
 * Joins the parts of a received SMS into one text and posts it, as the message's obj, to the
 * handler given at construction.
 */
package com.talnodex.user.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS and hands each body to the registration screen's handler as message
 * 393329, whose handler extracts the verify code from it.
 */
public class SmsReceiver extends BroadcastReceiver {

    public static final int MSG_SMS_BODY = 393329;

    private final Handler handler;

    public SmsReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long SMS arrives as several parts, which are appended in their array order.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        // When no part has text, nothing is posted.
        if (body.length() > 0) {
            // The text reaches the handler on that handler's own thread.
            handler.obtainMessage(MSG_SMS_BODY, body.toString()).sendToTarget();
        }
    }
}
