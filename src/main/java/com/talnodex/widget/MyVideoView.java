/*
 * Switches how the VideoView measures itself. In MODE_FILL the view takes the size its parent's
 * specs give, ignoring the video's size, while MODE_FIT keeps VideoView's own measuring. The four
 * mode setters all route to setMode, which requests a new layout, and stopVideo and release both
 * just stop playback.
 */
package com.talnodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that, in mode 1, stretches the video over the whole view instead of keeping the
 * video's aspect ratio (used for full-screen welcome videos).
 */
public class MyVideoView extends VideoView {

    public static final int MODE_FIT = 0;
    public static final int MODE_FILL = 1;

    /**
     * Any value other than MODE_FILL behaves as MODE_FIT.
     */
    private int mode = MODE_FIT;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Re-measures so the new mode applies at once.
        requestLayout();
    }

    public void setPlayMode(int mode) {
        setMode(mode);
    }

    public void setVideoScaleMode(int mode) {
        setMode(mode);
    }

    public void setScaleMode(int mode) {
        setMode(mode);
    }

    public void stopVideo() {
        stopPlayback();
    }

    public void release() {
        stopPlayback();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mode == MODE_FILL) {
            // getDefaultSize with 0 takes the spec's size for EXACTLY and AT_MOST and 0 for
            // UNSPECIFIED, so the parent must give a bounded size.
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
