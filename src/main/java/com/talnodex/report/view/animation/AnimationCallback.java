package com.talnodex.report.view.animation;

import android.animation.Animator;

/** Told by an AnimationHelper how its animation goes. */
public interface AnimationCallback {

    void onAnimationStart(Animator animation);

    /**
     * @param progress    how far the animation is, from 0 to max
     * @param max         the progress at the end
     * @param elapsedTime milliseconds since the previous update (or since the start)
     */
    void onAnimationUpdate(float progress, float max, long elapsedTime);

    void onAnimationEnd();
}
