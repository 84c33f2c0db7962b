/*
 * Copies a marker bitmap into a new ARGB_8888 bitmap of the same size and draws a centred red
 * number on it, with larger text and padding for the pressed style.
 */
package com.talnodex.exreport.view.workexecute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.talnodex.util.DensityUtil;

public class NumberMarkerUtil {

	public static Bitmap drawNumberMarker(Context context,
			Bitmap markerBitmap, String value, boolean isPressed) {
		Bitmap resultMarker = Bitmap.createBitmap(markerBitmap.getWidth(),
				markerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultMarker);

		canvas.drawBitmap(markerBitmap, 0, 0, new Paint());

		// Padding lifts the text above the vertical centre: 6dp when pressed, 3dp otherwise,
		// converted to pixels.
		int textPadding = DensityUtil.dip2px(context, isPressed ? 6.0F : 3.0F);

		TextPaint circleText = new TextPaint();
		circleText.setAntiAlias(true);
		circleText.setFilterBitmap(true);

		circleText.setTextSize(DensityUtil.dip2px(context, isPressed ? 30.0F
				: 18.0F));
		circleText.setTextAlign(Paint.Align.CENTER);
		circleText.setColor(Color.parseColor("#ffd73941"));

		int xPos = (canvas.getWidth() / 2);
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// until the glyphs sit centred on the canvas middle. The padding shift is applied after
		// that.
		int yPos = (int) ((canvas.getHeight() / 2)
				- (circleText.descent() + circleText.ascent()) / 2.0f - textPadding);

		canvas.drawText(String.valueOf(value), xPos, yPos, circleText);
		return resultMarker;
	}
}
