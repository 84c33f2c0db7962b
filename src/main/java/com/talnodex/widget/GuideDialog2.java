/*
 * Shows a tip text in a title-less dialog placed against an anchor view. The constructor builds a
 * tinted TextView whose tap dismisses the dialog, and show() moves the window to the anchor's
 * screen position before displaying it. Every dismissal, whether by a tap on the tip or a touch
 * outside, runs the dismiss listener, which calls the OnGuideDismissListener if one is set, so a
 * caller can chain tips.
 */
package com.talnodex.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A first-use tip shown next to a view of the screen (position 0: below it, 1: above it); a tap
 * closes it, and the listener then hears of it (e.g. to show the next tip).
 */
public class GuideDialog2 extends Dialog {

    public interface OnGuideDismissListener {
        void onGuideDismiss();
    }

    private final View anchor;
    /**
     * Any value other than 1 places the tip below the anchor.
     */
    private final int position;
    private OnGuideDismissListener listener;

    public GuideDialog2(Activity activity, View anchor, int position, String text) {
        super(activity);
        this.anchor = anchor;
        this.position = position;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tip = new TextView(activity);
        tip.setText(text);
        tip.setTextColor(Color.WHITE);
        tip.setPadding(30, 20, 30, 20);
        tip.setBackgroundColor(0xCC333333);
        tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(tip);
        setCanceledOnTouchOutside(true);
        // Set once here rather than in the tap handler so that outside touches, which cancel and
        // so dismiss, also reach the listener.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onGuideDismiss();
                }
            }
        });
    }

    public void setOnGuideDismissListener(OnGuideDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        Window window = getWindow();
        // Without a window or an anchor the dialog opens at its default place.
        if (window != null && anchor != null) {
            // The transparent window background leaves only the tinted tip visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int[] at = new int[2];
            anchor.getLocationOnScreen(at);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = at[0];
            // Example: an anchor at y=500 and 60 px tall gives y=380 for above (clamped at 0 near
            // the top of the screen) and 560 for below, just under the anchor.
            lp.y = position == 1 ? Math.max(0, at[1] - anchor.getHeight() * 2) : at[1] + anchor.getHeight();
            window.setAttributes(lp);
        }
        super.show();
    }
}
