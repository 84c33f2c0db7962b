package com.talnodex.exreport.widget;

/**
 * What AlertActivity shows: title, message, button texts and listeners, orientation and
 * whether a touch outside closes it. One shared instance, read when the dialog is created.
 */
public class DialogConfig {

    private static final DialogConfig INSTANCE = new DialogConfig();

    private boolean cancelOnTouchOutside;
    private boolean landscape;
    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private DialogHelper.DialogButtonListener confirmListener;
    private DialogHelper.DialogButtonListener cancelListener;

    public static DialogConfig getInstance() {
        return INSTANCE;
    }

    public boolean isCancelOnTouchOutside() {
        return cancelOnTouchOutside;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public DialogHelper.DialogButtonListener getConfirmListener() {
        return confirmListener;
    }

    public DialogHelper.DialogButtonListener getCancelListener() {
        return cancelListener;
    }
}
