package com.talnodex.userdefined.photomessage;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Source of a picture for a photo message: where the picture file is, and its preview.
 */
public interface PicCreator {

	/** The path stored under key in the shared preferences file sharedFileName. */
	String getPicPath4SharedFile(String sharedFileName, String key);

	String getPicPath();

	Bitmap getPreview(String path);

	/** Shows preview in imageView, or in the view with id defaultIconId when imageView is null. */
	void setContent(Bitmap preview, ImageView imageView, int defaultIconId);
}
