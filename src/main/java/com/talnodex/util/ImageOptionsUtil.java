package com.talnodex.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/** Universal Image Loader display options: memory and disk cached, with rounded corners and a default image. */
public class ImageOptionsUtil {

    /** Values from here up are resource ids, below are pixel sizes. */
    private static final int FIRST_RESOURCE_ID = 0x01000000;

    private static DisplayImageOptions.Builder base() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    /** Corners rounded by cornerPx (a radius of half the size gives a circle); defaultImage while loading or on failure. */
    public static DisplayImageOptions getOptions(int cornerPx, int defaultImage) {
        DisplayImageOptions.Builder b = base();
        if (defaultImage != 0) {
            b.showImageOnLoading(defaultImage).showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage);
        }
        if (cornerPx > 0) {
            b.displayer(new RoundedBitmapDisplayer(cornerPx));
        }
        return b.build();
    }

    public static DisplayImageOptions build(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions buildIconOption(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions buildOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions createAvatarOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions createDisplayOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions createHeadOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions createOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions getAvatarOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions getHeadOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    public static DisplayImageOptions getImageOptions(int cornerPx, int defaultImage) {
        return getOptions(cornerPx, defaultImage);
    }

    /** Square options with the default image (0 for none). */
    public static DisplayImageOptions createDisplayOptions(int defaultImage) {
        return getOptions(0, defaultImage);
    }

    public static DisplayImageOptions getHeadImageOptions(int defaultImage) {
        return getOptions(0, defaultImage);
    }

    public static DisplayImageOptions getHeadOptions(int defaultImage) {
        return getOptions(0, defaultImage);
    }

    public static DisplayImageOptions getPhotoOptions(int defaultImage) {
        return getOptions(0, defaultImage);
    }

    /** A resource id gives square options with that default image; a pixel size gives corners of that radius. */
    public static DisplayImageOptions getDisplayOptions(int value) {
        return value >= FIRST_RESOURCE_ID ? getOptions(0, value) : getOptions(value, 0);
    }

    public static DisplayImageOptions getDefaultOptions() {
        return getOptions(0, 0);
    }

    public static DisplayImageOptions createDefaultOptions() {
        return getOptions(0, 0);
    }
}
