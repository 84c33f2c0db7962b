/*
 * Clips the ImageView's drawing to the largest circle centred in the view. The circle is rebuilt
 * on each draw, so it follows size changes.
 */
package com.talnodex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that shows its image clipped to a circle (for avatars). */
public class RoundedImageView extends ImageView {

    private final Path clip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // The radius is half the shorter side, so a 120x80 view gets a circle of radius 40 at (60,
        // 40).
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring keeps the clip to the image drawing alone.
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
