package com.talnodex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Colour and bitmap helpers of the work-circle header.
 */
public class ImageTools {

	/** Blends two ARGB colours channel by channel; percent 0 gives start, 100 gives end. */
	public static int getGradientColor(int startColor, int endColor, int percent) {
		int color = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int s = (startColor >>> shift) & 0xff;
			int e = (endColor >>> shift) & 0xff;
			color |= ((s + (e - s) * percent / 100) & 0xff) << shift;
		}
		return color;
	}

	/**
	 * Draws a blurred copy of the bitmap as the view's background: the bitmap is scaled down and
	 * box-blurred, then stretched back by the view.
	 */
	public static void blur(Bitmap source, ImageView view, Context context) {
		if (source == null) {
			return;
		}
		int w = Math.max(1, source.getWidth() / 8);
		int h = Math.max(1, source.getHeight() / 8);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] in = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		int[] out = new int[w * h];
		int r = 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int dy = -r; dy <= r; dy++) {
					int yy = Math.min(h - 1, Math.max(0, y + dy));
					for (int dx = -r; dx <= r; dx++) {
						int xx = Math.min(w - 1, Math.max(0, x + dx));
						int p = in[yy * w + xx];
						a += p >>> 24;
						red += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
						n++;
					}
				}
				out[y * w + x] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
		Bitmap blurred = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
		view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), blurred));
	}
}
