/*
 * Draws a centred square scanning window over the camera preview. It shades the area around the
 * square and outlines it. On every draw it reports the square's bounds to an optional callback.
 */
package com.talnodex.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** The frame drawn over the camera preview: the scanning square, the rest darkened. */
public final class ViewfinderView extends View {

    /** Told where the square is drawn, and the view's width. */
    public interface CallBack {
        void onFrameDrawn(Rect rect, int cameraWidth);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CallBack callBack;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /** Redraws the frame. */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The side is five eighths of the shorter edge. On 480x800 it is 300, giving the square
        // (90, 250, 390, 550).
        int side = Math.min(w, h) * 5 / 8;
        Rect frame = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // Four bands (above, left, right and below) cover everything outside the square without
        // overlapping.
        canvas.drawRect(0, 0, w, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame, paint);
        if (callBack != null) {
            // Called on every redraw, so the listener gets the square again after each size
            // change.
            callBack.onFrameDrawn(frame, w);
        }
    }
}
