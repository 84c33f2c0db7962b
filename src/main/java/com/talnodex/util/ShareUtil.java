package com.talnodex.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares what a report screen shows: the screen is drawn into a picture in the app's cache and
 * offered to the apps that take an image.
 */
public class ShareUtil {

	public static void share(Activity activity) {
		File file = captureScreen(activity);
		if (file == null) {
			Toast.makeText(activity, "截图失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, "分享"));
	}

	public static void shareScreen(Activity activity) {
		share(activity);
	}

	/** The screen as a PNG file in the cache directory; null when it cannot be drawn or saved. */
	public static File captureScreen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth();
		int height = root.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir()
				: activity.getCacheDir(), "report_share.png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (Exception e) {
			return null;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
