// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a marker image, decoded from its
// resource when first asked for.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptor {

    private Bitmap bitmap;
    private final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }

    /** The image; one of a resource needs SDKInitializer.initialize first, else it is null. */
    public Bitmap getBitmap() {
        if (bitmap == null && resId != 0) {
            Context c = SDKInitializer.getContext();
            if (c != null) {
                bitmap = BitmapFactory.decodeResource(c.getResources(), resId);
            }
        }
        return bitmap;
    }
}
