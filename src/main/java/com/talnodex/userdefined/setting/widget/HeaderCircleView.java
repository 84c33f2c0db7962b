package com.talnodex.userdefined.setting.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

/**
 * The picture to cut a round head portrait from (frame of CirleView): as HeaderView, with the
 * corners outside the circle left transparent.
 */
public class HeaderCircleView extends HeaderView {

	public HeaderCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Bitmap getHeaderBitmap() {
		Bitmap square = super.getHeaderBitmap();
		if (square == null) {
			return null;
		}
		int side = square.getWidth();
		Bitmap round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(round);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(square, 0, 0, paint);
		square.recycle();
		return round;
	}
}
