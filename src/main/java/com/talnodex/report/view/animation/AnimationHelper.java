/*
 * Wraps a ValueAnimator that runs from 0 to 1 over a given duration and forwards its start, each
 * frame's value with the milliseconds since the previous frame, and its end to one
 * AnimationCallback. Each start() replaces the previous animator, and lastPlayTime is shared by
 * the update and start listeners.
 */
package com.talnodex.report.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/** Runs a progress animation from 0 to 1 and reports each frame to its AnimationCallback. */
public class AnimationHelper {

    private static final float MAX = 1f;

    private final AnimationCallback callback;
    private ValueAnimator animator;
    private long lastPlayTime;

    public AnimationHelper(AnimationCallback callback) {
        this.callback = callback;
    }

    /** Starts (or restarts) the animation, lasting duration milliseconds. */
    public void start(int duration) {
        // Cancelling the old animator makes it run its end listener, so the callback hears
        // onAnimationEnd for it before the new one starts.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, MAX);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long playTime = animation.getCurrentPlayTime();
                // On the first frame lastPlayTime is 0, so elapsed is the play time since the
                // start; frames at 16 and 33 ms give 16 and then 17.
                long elapsed = playTime - lastPlayTime;
                lastPlayTime = playTime;
                callback.onAnimationUpdate((Float) animation.getAnimatedValue(), MAX, elapsed);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                lastPlayTime = 0;
                callback.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onAnimationEnd();
            }
        });
        animator.start();
    }
}
