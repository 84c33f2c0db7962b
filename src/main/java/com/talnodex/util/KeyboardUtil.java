/*
 * Hides the soft keyboard using the focused view's window token, or the decor view's when nothing
 * has focus.
 */
package com.talnodex.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Hides the soft keyboard of an activity. */
public class KeyboardUtil {

    public static void hideSoftInput(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No input method service means nothing to hide.
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * An alias of hideSoftInput.
     */
    public static void hideKeyboard(Activity activity) {
        hideSoftInput(activity);
    }
}
