/*
 * Overlay drawn above HeaderView: it shades the view outside the frame from HeaderView.frame and
 * strokes the frame's edge, with subclasses changing the frame's shape through framePath.
 */
package com.talnodex.userdefined.setting.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay of HeaderView: dims the picture outside the square cutting frame and outlines the frame.
 */
public class RectView extends View {

	protected final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Black at partial alpha, so the picture stays visible through the shade.
		shade.setColor(0x99000000);
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(3);
	}

	/** The frame as a path, in this view's coordinates. */
	protected Path framePath(Rect f) {
		Path path = new Path();
		path.addRect(f.left, f.top, f.right, f.bottom, Path.Direction.CW);
		return path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = HeaderView.frame(getWidth(), getHeight());
		Path outside = new Path();
		// With EVEN_ODD, points inside both the full rectangle and the frame path are left
		// unfilled, so only the outside is shaded.
		outside.setFillType(Path.FillType.EVEN_ODD);
		outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		outside.addPath(framePath(f));
		canvas.drawPath(outside, shade);
		canvas.drawPath(framePath(f), line);
	}
}
