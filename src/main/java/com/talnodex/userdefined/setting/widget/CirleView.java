/*
 * Overlay that shades and outlines a circle instead of a square: the circle fills the square
 * frame, e.g. a 400 px frame gives radius 200.
 */
package com.talnodex.userdefined.setting.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Overlay of HeaderCircleView: as RectView, with a round cutting frame.
 */
public class CirleView extends RectView {

	public CirleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Path framePath(Rect f) {
		Path path = new Path();
		path.addCircle(f.exactCenterX(), f.exactCenterY(), f.width() / 2f, Path.Direction.CW);
		return path;
	}
}
