/*
 * Shows queued dialog content inside an activity with a rounded background. Callers enqueue
 * DialogParams, and each DialogActivity created takes the oldest pending entry, so entries are
 * shown first in, first out. An activity created with nothing pending finishes at once. A static
 * instance points at the live dialog, and creating a new one finishes the previous one. A touch
 * anywhere cancels a cancelable dialog, and onDestroy runs the dismiss callback and, after a
 * cancel, the cancel listener, then clears the params.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

import java.util.LinkedList;

public class DialogActivity extends UserTrackActivity {
    public static DialogActivity instance = null;

    public static class DialogParams {
        public boolean cancelable = true;
        public View contentView;
        public DismissCallback dismissCallback;
        public CancelListener cancelListener;
        public String pageName = "通用对话框";
    }

    public interface CancelListener {
        void onCancel();
    }

    private boolean destroyed = false;
    private boolean cancelled = false;

    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * push adds at the head and onCreate takes from the tail, so the oldest entry is shown first;
     * enqueueing A then B shows A, then B.
     */
    private static LinkedList<DialogParams> pendingDialogs = new LinkedList<>();
    private DialogParams currentParams;


    public static void enqueue(DialogParams params) {
        if (params == null) {
            throw new IllegalArgumentException();
        }
        pendingDialogs.push(params);
    }

    public static void dismissCurrent() {
        if (instance != null) {
            instance.dismissIfAllowed();
        }
    }

    public void dismissIfAllowed() {
        // Skips finish when the activity is already finishing or destroyed, so finish is not
        // repeated for a dialog that is going away.
        if (!DialogActivity.this.isFinishing() && !destroyed) {
            finish();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Every touch is consumed; a non-cancelable dialog simply ignores it.
        if (currentParams.cancelable) {
            cancelled = true;
            finish();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // An instance that found no params has nothing to notify, so it only clears the static
        // reference.
        if (currentParams == null) {
            if (instance == this) {
                instance = null;
            }
            return;
        }
        // The dismiss callback runs on every close that had params, and the cancel listener only
        // after a touch cancel; both are nulled so each runs at most once.
        if (currentParams.dismissCallback != null) {
            currentParams.dismissCallback.onDismiss();
            currentParams.dismissCallback = null;
        }

        if (currentParams.cancelListener != null) {
            if (currentParams.cancelable && cancelled) {
                currentParams.cancelListener.onCancel();
            }

            currentParams.cancelListener = null;
        }

        currentParams.contentView = null;

        currentParams = null;

        // Cleared only if it still refers to this activity, since a newer dialog may already have
        // replaced it in onCreate.
        if (instance == this) {
            instance = null;
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The previous dialog is finished before this one takes its place.
        if (instance != null) {
            instance.dismissIfAllowed();
        }
        instance = this;

        currentParams = pendingDialogs.pollLast();
        if (currentParams == null) {
            finish();
            return;
        }

        showContent();
    }

    private void showContent() {
        setContentView(R.layout.common_round_bg_dialog);
        LinearLayout dialogContainer = (LinearLayout) findViewById(R.id.dialog_container);
        if (currentParams.contentView != null) {
            dialogContainer.addView(currentParams.contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public String getUserTrackPageName() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserTrackLogger.recordSearch(currentParams.pageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserTrackLogger.recordSubmit(currentParams.pageName);
    }
}
