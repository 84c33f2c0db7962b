package com.talnodex.userdefined.setting.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture to cut a square head portrait from: dragged with one finger, zoomed with two. The
 * part inside the frame of RectView (see frame) is the portrait.
 */
public class HeaderView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;
	private boolean placed;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/** The cutting frame of a view of this size: a centred square of 4/5 of the shorter side. */
	public static Rect frame(int width, int height) {
		int side = Math.min(width, height) * 4 / 5;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		placed = false;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!placed && getDrawable() != null && getWidth() > 0) {
			// The picture starts centred, just covering the frame.
			Rect f = frame(getWidth(), getHeight());
			float dw = getDrawable().getIntrinsicWidth();
			float dh = getDrawable().getIntrinsicHeight();
			float scale = Math.max(f.width() / Math.max(dw, 1), f.height() / Math.max(dh, 1));
			matrix.reset();
			matrix.postScale(scale, scale);
			matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
			setImageMatrix(matrix);
			placed = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int keep = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(keep);
			lastY = event.getY(keep);
			break;
		default:
			break;
		}
		return true;
	}

	/** The part of the picture inside the frame, or null when there is no picture. */
	public Bitmap getHeaderBitmap() {
		if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
			return null;
		}
		Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(whole));
		Rect f = frame(getWidth(), getHeight());
		Bitmap cut = Bitmap.createBitmap(whole, f.left, f.top, f.width(), f.height());
		if (cut != whole) {
			whole.recycle();
		}
		return cut;
	}
}
