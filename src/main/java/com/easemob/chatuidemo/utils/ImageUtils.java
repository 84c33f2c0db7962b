package com.easemob.chatuidemo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.easemob.util.PathUtil;

/**
 * Where chat images and their thumbnails are kept, and scaled decoding of an image file.
 */
public class ImageUtils {

	/** The local path of a chat image: the image folder plus the file name of path or url. */
	public static String getImagePath(String remoteUrl) {
		return PathUtil.getInstance().getImagePath() + "/" + UriPathUtil.getRawNameFromUrl(remoteUrl);
	}

	/** The local path of a chat image's thumbnail: "th" + the file name, in the image folder. */
	public static String getThumbnailImagePath(String imagePath) {
		return PathUtil.getInstance().getImagePath() + "/th" + UriPathUtil.getRawNameFromUrl(imagePath);
	}

	/** Decodes an image file no larger than about width x height; null when it can't be read. */
	public static Bitmap decodeScaleImage(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
