/*
 * Builds small bitmaps from photo files: getPreview decodes a file at a power-of-two subsample and
 * then scales it down to a target size in pixels, and toRoundCorner masks a bitmap into a rounded
 * rectangle. The two methods share no state and can be used alone or one after the other.
 */
package com.talnodex.userdefined.photomessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Small previews of photo files.
 */
public class PictureUtils {

    /**
     * The photo at path scaled down so its longer side is sizeDp (in dp); null when the file
     * cannot be decoded.
     */
    public static Bitmap getPreview(Context context, String path, int sizeDp) {
        // Converts dp to pixels, at least 1 so the sampling loop below ends; e.g. 100 dp at
        // density 2 gives 200.
        int target = Math.max(1, (int) (sizeDp * context.getResources().getDisplayMetrics().density));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the size; a file that can't be decoded leaves the sizes non-positive, and the
        // check below returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        if (longer <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved image would still reach target, so the decoded
        // longer side stays at least target: 3000 px with target 200 stops at 8 (375 px), since 16
        // would give 187.
        while (longer / (sample * 2) >= target) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        // Below 1 shrinks the rest of the way (375 to 200 above); a picture already no larger than
        // target is returned as decoded, never enlarged.
        float scale = (float) target / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** A copy of the bitmap with corners rounded by radius pixels; null stays null. */
    public static Bitmap toRoundCorner(Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Draws the opaque rounded mask first; SRC_IN then keeps the bitmap only where the mask
        // is, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return out;
    }
}
