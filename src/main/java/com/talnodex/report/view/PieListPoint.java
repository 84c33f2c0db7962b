/*
 * Draws a filled anti-aliased circle in the colour given to setColor, as large as fits the view's
 * content box and centred in it.
 */
package com.talnodex.report.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The round colour mark before a pie legend row. */
public class PieListPoint extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieListPoint(Context context) {
        super(context);
    }

    public PieListPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieListPoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Changing the paint alone does not redraw, so invalidate() schedules onDraw with the new
     * colour.
     */
    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the smaller content side: a 40x24 view with 2 padding all round has
        // content 36x20, so r is 10.
        float r = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawCircle(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f, r, paint);
    }
}
