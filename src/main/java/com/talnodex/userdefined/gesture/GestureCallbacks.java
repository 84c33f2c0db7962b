package com.talnodex.userdefined.gesture;

/**
 * Callbacks of the gesture lock view.
 */
public class GestureCallbacks {

    public interface Listener {
        /** Whether the lock view takes touches now. */
        boolean isInteractive();

        /** A pattern was drawn (set mode): the node numbers in order, e.g. "1235". */
        void onPatternInput(String pattern);

        /** The drawn pattern matched the stored one (verify mode). */
        void onSuccess();

        /** The drawn pattern did not match the stored one (verify mode). */
        void onFailure();
    }
}
