package com.talnodex.config;

import android.app.Activity;
import android.view.View;

import com.talnodex.widget.GuideDialog2;

/**
 * First-use tips that point at a view of a screen, each shown once per key (the keys are kept
 * with the other guides in PreferenceUtil).
 */
public class GuideDialog {

    /**
     * Shows the tip text at anchor (position: which side of it, as GuideDialog2 places it) the
     * first time key is asked for, and returns it; null when it was shown before or cannot show.
     */
    public static GuideDialog2 show(Activity activity, View anchor, int position, String text, String key) {
        if (activity == null || activity.isFinishing() || anchor == null || hasShown(key)) {
            return null;
        }
        PreferenceUtil.putBoolean(key, true);
        GuideDialog2 dialog = new GuideDialog2(activity, anchor, position, text);
        dialog.show();
        return dialog;
    }

    public static boolean hasShown(String key) {
        return PreferenceUtil.getBoolean(key);
    }

    public static boolean isFlagSet(String key) {
        return hasShown(key);
    }
}
