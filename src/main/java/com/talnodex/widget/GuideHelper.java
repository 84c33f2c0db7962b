/*
 * Shows a GuideDialog at most once per preference key while the "switchGuide" flag is true, and on
 * every call while it is false. The dialog is created on the first call and reused by later calls.
 */
package com.talnodex.widget;

import android.content.Context;
import android.view.View;

import com.talnodex.util.storage.PreferenceHelper;

/** Shows a screen's guide once per key (every time while the "switchGuide" setting is off). */
public class GuideHelper {

    private GuideDialog dialog;

    public void showGuide(final Context context, String key, int type, int theme) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // Skips only when the key is already marked shown and switchGuide is true.
        if (prefs.getBoolean(key) && prefs.getBoolean("switchGuide")) {
            return;
        }
        // type and theme from the first call stay fixed for this helper's dialog.
        if (dialog == null) {
            dialog = new GuideDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }, type, theme);
        }
        if (!dialog.isShowing()) {
            dialog.show();
            // The key is marked only when the dialog actually opens; a call while it is showing
            // changes nothing.
            prefs.putBoolean(key, true);
        }
    }

    public void show(Context context, String key, int type, int theme) {
        showGuide(context, key, type, theme);
    }
}
