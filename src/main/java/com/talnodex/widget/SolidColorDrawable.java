/*
 * Fills its whole bounds with one paint colour; alpha and colour filter go straight into that
 * paint and ask for a redraw, and the reported opacity is worked out from the paint's current
 * alpha.
 */
package com.talnodex.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** A background of one colour (white unless given). */
public class SolidColorDrawable extends Drawable {

    private final Paint paint = new Paint();

    public SolidColorDrawable() {
        this(Color.WHITE);
    }

    public SolidColorDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // invalidateSelf asks whatever hosts this drawable to draw again, so the new alpha shows
        // at once.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        int alpha = paint.getAlpha();
        // Alpha 255 reports OPAQUE, 0 reports TRANSPARENT, and anything in between, e.g. 128,
        // reports TRANSLUCENT.
        return alpha == 255 ? PixelFormat.OPAQUE : alpha == 0 ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }
}
