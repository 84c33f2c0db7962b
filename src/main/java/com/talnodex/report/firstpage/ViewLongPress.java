package com.talnodex.report.firstpage;

/**
 * The long press on a first-page chart item.
 */
public final class ViewLongPress {

    private ViewLongPress() {
    }

    /** Set on a chart item to be told of long presses on it. */
    public interface OnViewLongPressListener {
    }
}
