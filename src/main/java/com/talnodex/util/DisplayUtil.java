package com.talnodex.util;

import android.content.Context;

/** dp to px with the display metrics. */
public class DisplayUtil {

    public static int dip2px(Context context, float dpValue) {
        return DensityUtil.dip2px(context, dpValue);
    }
}
