/*
 * Draws a static 3x3 grid of circles and fills those whose digit occurs in the string given to
 * setPath. Unlike the lock view it draws no lines and ignores order. Its grid starts at the
 * top-left corner rather than being centred.
 */
package com.talnodex.userdefined.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The small 3x3 preview above the gesture lock: the nodes of the given pattern are filled.
 */
public class LockIndicator extends View {

    private String path = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPath(String path) {
        // A null path shows an empty grid; invalidate repaints with the new pattern.
        this.path = path == null ? "" : path;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        paint.setStrokeWidth(2);
        for (int node = 1; node <= 9; node++) {
            // Node n is on when the character '0'+n occurs, so "1235" fills nodes 1, 2, 3 and 5
            // and any other character is ignored.
            boolean on = path.indexOf((char) ('0' + node)) >= 0;
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(on ? Color.rgb(0x2a, 0x8c, 0xe6) : Color.GRAY);
            canvas.drawCircle(cell * ((node - 1) % 3) + cell / 2, cell * ((node - 1) / 3) + cell / 2, cell / 4, paint);
        }
    }
}
