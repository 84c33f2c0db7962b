/*
 * Shows progress, message and choice dialogs for a context and keeps track of the one it last
 * showed. getInstance keeps one helper per context in a weak map. Each show method first dismisses
 * the dialog that helper tracks, builds a platform dialog and hands it to showDialogSafely, which
 * records it in the dialog field before showing it. Button and item handlers clear or dismiss that
 * record, so at most one dialog per helper is tracked at a time. Most other names are aliases
 * funnelling into show, showAlertDialog, showSingleChoiceDialog, showMultiChoiceDialog and
 * dismiss.
 */
package com.talnodex.exreport.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the app's progress, message, confirm and choice dialogs. One helper per context, so a
 * dialog shown through getInstance(ctx) is dismissed through getInstance(ctx) later.
 */
public class DialogHelper {

    /**
     * The one callback of the message dialogs. The three empty sub-interfaces below add no
     * methods, so an implementation of any of them is accepted wherever this type is taken.
     */
    public interface DialogButtonListener {
        void onDialogBottonButtonClick();
    }

    public interface OnBottomButtonClickListener extends DialogButtonListener {
    }

    public interface DialogBottonButtonListener extends DialogButtonListener {
    }

    public interface OnDialogBottomButtonClickListener extends DialogButtonListener {
    }

    /** Cancel of a progress dialog; usable wherever a DialogInterface.OnCancelListener is taken. */
    public interface DialogCancelListener extends DialogInterface.OnCancelListener {
        /**
         * The single method implementers write, which also lets a lambda serve as this listener.
         */
        void onCancel();

        /**
         * Forwards the platform callback to onCancel(), so a DialogCancelListener can be passed
         * straight to setOnCancelListener, as the progress dialog does.
         */
        @Override
        default void onCancel(DialogInterface dialog) {
            onCancel();
        }
    }

    public interface CancelListener extends DialogCancelListener {
    }

    public interface OnCancelListener extends DialogCancelListener {
    }

    /**
     * Receives the index of the picked item in the list given to showSingleChoiceDialog.
     */
    public interface OnItemSelectListener {
        void onSelect(int position);
    }

    /**
     * onConfirm follows the OK button and onCancel the cancel button; closing the dialog with the
     * back key gives neither callback.
     */
    public interface OnMultiChoiceListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Keys are held weakly, so an entry goes once its context is collected; getInstance is
     * synchronized because WeakHashMap is not thread-safe.
     */
    private static final Map<Context, DialogHelper> INSTANCES = new WeakHashMap<Context, DialogHelper>();

    /** Weak, so that the map entry of a finished activity can go. */
    private final WeakReference<Context> contextRef;
    /**
     * The dialog this helper last showed. It is set by showDialogSafely, cleared by dismiss and
     * the button handlers, and read by isShowing, setCancelable and dismissProgress.
     */
    private Dialog dialog;

    private DialogHelper(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns the stored helper for the context, or creates and stores one, so a context passed
     * twice gets the same helper and the same tracked dialog.
     */
    public static synchronized DialogHelper getInstance(Context context) {
        DialogHelper helper = INSTANCES.get(context);
        if (helper == null) {
            helper = new DialogHelper(context);
            INSTANCES.put(context, helper);
        }
        return helper;
    }

    /**
     * create, with, from and get are other names for getInstance and return the same shared
     * helper.
     */
    public static DialogHelper create(Context context) {
        return getInstance(context);
    }

    public static DialogHelper with(Context context) {
        return getInstance(context);
    }

    public static DialogHelper from(Context context) {
        return getInstance(context);
    }

    public static DialogHelper get(Context context) {
        return getInstance(context);
    }

    // ---- progress ----

    public Dialog show(String title, String message, DialogCancelListener cancelListener) {
        // Closing the tracked dialog first keeps one dialog per helper; otherwise the old one
        // would stay on screen but be out of reach of dismiss().
        dismiss();
        ProgressDialog progress = new ProgressDialog(contextRef.get());
        if (!TextUtils.isEmpty(title)) {
            progress.setTitle(title);
        }
        progress.setMessage(message);
        progress.setIndeterminate(true);
        // Only a dialog with a cancel listener can be closed with the back key; with null, only
        // dismiss() or the next show closes it.
        progress.setCancelable(cancelListener != null);
        progress.setOnCancelListener(cancelListener);
        return showDialogSafely(progress);
    }

    /** A progress dialog with message and no title. */
    public Dialog show(String message) {
        // Passes a null title, which the isEmpty check in the three-argument show turns into no
        // title.
        return show(null, message);
    }

    public Dialog show(String title, String message) {
        return show(title, message, (DialogCancelListener) null);
    }

    public Dialog showProgressDialog(String title, String message) {
        return show(title, message);
    }

    public Dialog showProgressDialog(String title, String message, DialogCancelListener cancelListener) {
        return show(title, message, cancelListener);
    }

    public Dialog showProgress(String title, String message, DialogCancelListener cancelListener) {
        return show(title, message, cancelListener);
    }

    public Dialog showProgress(String title, String message) {
        return show(title, message);
    }

    public Dialog showProgress(String message) {
        return show(null, message);
    }

    public Dialog showTitledProgress(String title, String message) {
        return show(title, message);
    }

    public Dialog showLoadingDialog(String title, String message) {
        return show(title, message);
    }

    public Dialog showLoadingDialog(String message) {
        return show(null, message);
    }

    public Dialog showLoading(String title, String message) {
        return show(title, message);
    }

    public Dialog showLoading(String message) {
        return show(null, message);
    }

    /**
     * Changes only the dialog tracked now; the next show sets cancelability again, so call this
     * after the show it is meant for.
     */
    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        // The field is cleared before closing, so code run while the dialog closes sees no tracked
        // dialog. A dialog already closed by its own button is simply dropped.
        Dialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    /**
     * dismissDialog, dismissLoading, dismissLoadingDialog and dismissAll close the tracked dialog
     * of any kind, unlike dismissProgress.
     */
    public void dismissDialog() {
        dismiss();
    }

    public void dismissProgress() {
        // Leaves a message or choice dialog open: after showAlertDialog, for example, this does
        // nothing, while dismiss() would close it.
        if (dialog instanceof ProgressDialog) {
            dismiss();
        }
    }

    public void dismissLoading() {
        dismiss();
    }

    public void dismissLoadingDialog() {
        dismiss();
    }

    public void dismissAll() {
        dismiss();
    }

    // ---- messages with buttons ----

    public Dialog showAlertDialog(String title, String message, String button1, DialogButtonListener listener1,
                                  String button2, DialogButtonListener listener2) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // Not cancelable, so the back key does not close it; only a button, dismiss() or the next
        // show does.
        builder.setCancelable(false);
        // A null text leaves that button out, and a text with a null listener gives a button that
        // only closes the dialog. With both texts null there is no button, and only dismiss() or
        // the next show closes the dialog.
        if (button1 != null) {
            // clickOf wraps the listener so the tracked field is cleared when the button closes
            // the dialog.
            builder.setPositiveButton(button1, clickOf(listener1));
        }
        if (button2 != null) {
            builder.setNegativeButton(button2, clickOf(listener2));
        }
        return showDialogSafely(builder.create());
    }

    public Dialog showAlertDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener, null, null);
    }

    public Dialog showAlertDialog(String title, String message) {
        // The button text is the platform's OK string, and the null listener makes that button
        // only close the dialog.
        return showAlertDialog(title, message, contextRef.get().getString(android.R.string.ok), null);
    }

    /**
     * This and the following dialog, message, alert, confirm, choice and prompt names are aliases
     * of the two showAlertDialog forms with the same arguments.
     */
    public Dialog showDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showDialog(String title, String message, String button1, DialogButtonListener listener1,
                             String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog show(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showButtonDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showMessage(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showMessage(String title, String message, String button1, DialogButtonListener listener1,
                              String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog show(String title, String message, String button1, DialogButtonListener listener1,
                       String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog showMessage(String title, String message) {
        return showAlertDialog(title, message);
    }

    public Dialog showSingleButtonDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showTipDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showAlert(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showAlert(String title, String message) {
        return showAlertDialog(title, message);
    }

    public Dialog showPromptDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showMessageDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showNoticeDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showInfo(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showMessageWithButton(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showConfirmDialog(String title, String message, String button1, DialogButtonListener listener1,
                                    String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog showConfirmDialog(String title, String message, String button, DialogButtonListener listener) {
        return showAlertDialog(title, message, button, listener);
    }

    public Dialog showChoiceDialog(String title, String message, String button1, DialogButtonListener listener1,
                                   String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog showConfirm(String title, String message, String button1, DialogButtonListener listener1,
                              String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    public Dialog showTwoButtonDialog(String title, String message, String button1, DialogButtonListener listener1,
                                      String button2, DialogButtonListener listener2) {
        return showAlertDialog(title, message, button1, listener1, button2, listener2);
    }

    // ---- choices ----

    public Dialog showSingleChoiceDialog(String title, int selected, List<?> items, final OnItemSelectListener listener) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // selected marks the item checked at start. An item click closes the dialog and reports
        // the item's index.
        builder.setSingleChoiceItems(labels(items), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Dismissing before the listener runs matters: if the listener shows another
                // dialog through this helper, a dismiss afterwards would close that new dialog
                // instead.
                dismiss();
                if (listener != null) {
                    listener.onSelect(which);
                }
            }
        });
        return showDialogSafely(builder.create());
    }

    public Dialog showSingleChoiceDialog(String title, int selected, String[] items, OnItemSelectListener listener) {
        // Wraps the array as a list and then behaves exactly like the list form.
        return showSingleChoiceDialog(title, selected, Arrays.asList(items), listener);
    }

    /**
     * showSelectDialog, showSingleChoice and showListDialog are aliases of showSingleChoiceDialog.
     */
    public Dialog showSelectDialog(String title, int selected, List<?> items, OnItemSelectListener listener) {
        return showSingleChoiceDialog(title, selected, items, listener);
    }

    public Dialog showSelectDialog(String title, int selected, String[] items, OnItemSelectListener listener) {
        return showSingleChoiceDialog(title, selected, items, listener);
    }

    public Dialog showSingleChoice(String title, int selected, List<?> items, OnItemSelectListener listener) {
        return showSingleChoiceDialog(title, selected, items, listener);
    }

    public Dialog showListDialog(String title, int selected, List<?> items, OnItemSelectListener listener) {
        return showSingleChoiceDialog(title, selected, items, listener);
    }

    public Dialog showMultiChoiceDialog(String title, final boolean[] checked, List<?> items,
                                        final OnMultiChoiceListener listener) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(contextRef.get());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The same checked array sets the starting ticks and is written back on each click, so on
        // confirm the caller finds the final choices in it. A null array starts with nothing
        // ticked.
        builder.setMultiChoiceItems(labels(items), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface d, int which, boolean isChecked) {
                if (checked != null) {
                    checked[which] = isChecked;
                }
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Only the field is cleared here, because the button closes the dialog itself.
                // Clearing before the listener runs keeps tracked any dialog the listener shows.
                dialog = null;
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Same order as the OK button, so a dialog shown from onCancel stays tracked.
                dialog = null;
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return showDialogSafely(builder.create());
    }

    // ---- internals ----

    private DialogInterface.OnClickListener clickOf(final DialogButtonListener listener) {
        // Used for both message buttons: it drops the tracked dialog, which the button closes,
        // then runs the listener if there is one.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                dialog = null;
                if (listener != null) {
                    listener.onDialogBottonButtonClick();
                }
            }
        };
    }

    private static CharSequence[] labels(List<?> items) {
        // A null list gives an empty label array and so a dialog with no items.
        CharSequence[] labels = new CharSequence[items == null ? 0 : items.size()];
        for (int i = 0; i < labels.length; i++) {
            Object item = items.get(i);
            // Each item shows its String.valueOf text, and a null item shows as an empty label;
            // for example ["A", null, 3] gives "A", "", "3".
            labels[i] = item == null ? "" : String.valueOf(item);
        }
        return labels;
    }

    private Dialog showDialogSafely(Dialog d) {
        // Recorded before the finishing check, so a dialog that was never shown is still tracked,
        // and a later dismiss() drops it without closing anything.
        dialog = d;
        Context context = contextRef.get();
        // Showing is skipped over a finishing activity; the caller still gets the dialog object
        // back, unshown.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return d;
        }
        d.show();
        return d;
    }
}
