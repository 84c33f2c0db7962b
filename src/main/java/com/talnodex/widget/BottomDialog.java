package com.talnodex.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog showing the given layout (usually at the bottom of the screen); a click on any of the
 * given button ids is passed to the listener with the clicked view.
 */
public class BottomDialog extends Dialog implements View.OnClickListener {

    public interface DialogClickListener {
        void onDialogClickListener(View view);
    }

    private DialogClickListener listener;

    public BottomDialog(Context context, int layoutId, int[] buttonIds, int theme) {
        super(context, theme);
        setContentView(layoutId);
        if (buttonIds != null) {
            for (int id : buttonIds) {
                View button = findViewById(id);
                if (button != null) {
                    button.setOnClickListener(this);
                }
            }
        }
    }

    public void setClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public void setDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public void setOnDialogClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public void setAnimationStyle(int style) {
        if (getWindow() != null) {
            getWindow().setWindowAnimations(style);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onDialogClickListener(v);
        }
    }
}
