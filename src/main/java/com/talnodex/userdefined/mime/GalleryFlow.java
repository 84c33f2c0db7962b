/*
 * Shrinks each gallery child by up to 30% according to how far its centre lies from the gallery's
 * centre, applied as a static child transformation.
 */
package com.talnodex.userdefined.mime;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A gallery whose cards get smaller the farther they are from its centre.
 */
@SuppressWarnings("deprecation")
public class GalleryFlow extends Gallery {

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this flag the framework never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = getWidth() / 2;
		int childCenter = child.getLeft() + child.getWidth() / 2;
		// The distance is a fraction of the gallery width, capped at 1; max(1, ...) avoids
		// dividing by zero before layout. Example: 1000 wide, 250 off centre gives offset 0.25 and
		// scale 0.925.
		float offset = Math.min(1f, Math.abs(center - childCenter) / (float) Math.max(1, getWidth()));
		float scale = 1f - 0.3f * offset;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix m = t.getMatrix();
		// Scaling about the child's own centre shrinks it in place.
		m.setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
