package com.talnodex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/** Header backgrounds made from an avatar, and colour blending for fading title bars. */
public class BitmapHelper {

    private static final int BLUR_SIDE = 24;

    /** The colour between from and to (ARGB) at fraction (0 = from, 1 = to). */
    public static int getGradientColor(int from, int to, float fraction) {
        float p = Math.max(0f, Math.min(1f, fraction));
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * p);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * p);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * p);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * p);
        return Color.argb(a, r, g, b);
    }

    /** The colour between from and to at percent (0-100). */
    public static int getGradientColor(int from, int to, int percent) {
        return getGradientColor(from, to, percent / 100f);
    }

    /** Sets a blurred copy of the image (shrunk to a few pixels, then stretched) as the view's background. */
    public static void setBackgroundFromBitmap(Bitmap bitmap, View view, Context context) {
        if (bitmap == null || view == null) {
            return;
        }
        float scale = (float) BLUR_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), small);
        drawable.setFilterBitmap(true);
        view.setBackground(drawable);
    }

    public static void applyBackground(Bitmap bitmap, View view, Context context) {
        setBackgroundFromBitmap(bitmap, view, context);
    }
}
