/*
 * Shows short toasts. show skips a null context and a null or empty text, and showToast only
 * forwards to show.
 */
package com.talnodex.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/** Short toasts through android.widget.Toast; an empty text shows nothing. */
public class ToastUtil {

    public static void show(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }
}
