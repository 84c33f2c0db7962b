/*
 * Decodes an image file into a Bitmap that is downsampled by a whole factor. The factor comes from
 * the image's shorter side divided by the requested width.
 */
package com.talnodex.userdefined.photomessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnodex.log.Logger;

public class PictureSampler {
    public static Bitmap decodeSampledBitmap(Context context, String uri, int destWidth) {
        if (uri == null) {
            return null;
        }
        Logger.debug("----SysLog",""+uri);
        Bitmap bitmap = null;
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, opt);
        // Uses the shorter side: a 3000×4000 image with destWidth 1000 gives srcW 3000 and scale
        // 3.
        int srcW = opt.outHeight > opt.outWidth ? opt.outWidth : opt.outHeight;
        // A destWidth of -1 keeps full size.
        int scale = destWidth == -1 ? 1 : (int) ((float) srcW / (float) (destWidth));
        Logger.debug("PictureUtils", "PIC-W/H:" + opt.outWidth + "*" + opt.outHeight);
        // When destWidth exceeds the short side the division gives 0, which is clamped to 1.
        scale = scale > 0 ? scale : 1;
        // BitmapFactory rounds the sample size down to a power of two, so a scale of 3 decodes at
        // half size.
        opt.inSampleSize = scale;
        Logger.debug("PictureUtils", "缩放比例：" + scale);
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(uri, opt);
        if (bitmap != null) {
            return bitmap;
        }
        return null;
    }
}
