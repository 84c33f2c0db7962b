/*
 * Wraps DialogHelper for callers that use the older dialog names, passing each call to the helper
 * of the same context. getInstance builds a new wrapper every time, but the helper beneath is
 * shared per context. So a progress dialog shown through one wrapper can be closed through another
 * made from the same context. Each show call first closes whatever dialog that helper still
 * tracks.
 */
package com.talnodex.exreport.widget;

import android.app.Dialog;
import android.content.Context;

import java.util.List;

/**
 * The dialog calls of the form widgets and older screens, shown through DialogHelper (one dialog
 * per context): messages with buttons, single and multiple choice, progress.
 */
public class AlertDialogWidget {

    /**
     * These three interfaces add nothing to the helper interfaces they extend, so implementations
     * go straight to the helper without adapting.
     */
    public interface PopupDialogClick extends DialogHelper.DialogButtonListener {
    }

    public interface OnCancelListener extends DialogHelper.DialogCancelListener {
    }

    public interface OnSelectListener extends DialogHelper.OnItemSelectListener {
    }

    public interface CheckBoxListener {
        /** The item at which was checked or unchecked. */
        void checkBoxChanged(int which);

        void onPositiveClick();

        void onNegativeClick();
    }

    private final DialogHelper helper;

    private AlertDialogWidget(Context context) {
        helper = DialogHelper.getInstance(context);
    }

    public static AlertDialogWidget getInstance(Context context) {
        // Cheap to call repeatedly: the wrapper holds no state of its own beyond the shared
        // helper.
        return new AlertDialogWidget(context);
    }

    public Dialog createAlertDialog(String title, String message, String button, PopupDialogClick listener) {
        return helper.showAlertDialog(title, message, button, listener);
    }

    public Dialog createAlertDialog(String title, String message, String button1, PopupDialogClick listener1,
                                    String button2, PopupDialogClick listener2) {
        return helper.showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog createAlertDialog(String title, String message) {
        return helper.showAlertDialog(title, message);
    }

    /** The same message dialog, used by screens held in landscape. */
    public Dialog createAlertDialogLandspace(String title, String message, String button, PopupDialogClick listener) {
        return helper.showAlertDialog(title, message, button, listener);
    }

    public Dialog showSingleAlert(String title, int selected, List<?> items, OnSelectListener listener) {
        return helper.showSingleChoiceDialog(title, selected, items, listener);
    }

    /**
     * The checked array is updated in place as items are ticked, so the listener reads the final
     * choices from that same array in onPositiveClick.
     */
    public Dialog createMultiChoiseDialog(String title, boolean[] checked, List<?> items, final CheckBoxListener listener) {
        return helper.showMultiChoiceDialog(title, checked, items, new DialogHelper.OnMultiChoiceListener() {
            @Override
            public void onConfirm() {
                listener.onPositiveClick();
            }

            @Override
            public void onCancel() {
                listener.onNegativeClick();
            }
        });
    }

    public Dialog createProgressDialog(String title, String message) {
        // With no cancel listener, the back key cannot close this progress dialog; only a dismiss
        // or the next dialog shown through the helper does.
        return helper.show(title, message);
    }

    public Dialog createProgressDialog(String title, String message, OnCancelListener cancelListener) {
        return helper.show(title, message, cancelListener);
    }

    public void dismissProgressDialog() {
        // Closes whichever dialog the shared helper tracks, including message and choice dialogs,
        // not only a progress dialog.
        helper.dismiss();
    }
}
