/*
 * Resolves and shows pictures. getPicPath turns a content Uri, or the Uri inside a result Intent,
 * into a file path through the MediaStore data column. getPicPath4SharedFile reads a saved path
 * from SharedPreferences and asks the media scanner to index it. getPreview and setContent make a
 * rounded thumbnail and put it in an ImageView. These methods use context, so they need an
 * instance built with a Context constructor.
 */
package com.talnodex.userdefined.photomessage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ixnofen.logapi.tools.log.LogApi;

public class Photographtor implements PicCreator {

	private Context context;
	private String picPath;
	private Uri uri;
	private Intent data;
	private int type;
	private Photographtor photographtor;
	private static final String TAG = "Photographtor";

	public Photographtor() {

	}

	public Photographtor(Context context) {
		this.context = context;
	}

	public Photographtor(int defaultresid) {
		this.type = defaultresid;
	}

	public Photographtor(String path) {
		this.picPath = path;
	}

	public Photographtor(Context context, Intent data) {
		this.context = context;
		this.data = data;
	}

	public Photographtor(Uri uri) {
		this.uri = uri;
	}

	public Photographtor(Uri uri, Intent data) {
		this.uri = uri;
		this.data = data;
	}

	/**
	 * Any failure reading the Intent, including a null data field, becomes a RuntimeException; the
	 * Uri found is kept in the field.
	 */
	private Uri getDatas() {
		try {
			uri = data.getData();
		} catch (Exception e) {
			throw new RuntimeException("Intent data == null！");
		}
		return uri;

	}

	public String getPicPath(Cursor cursor, String string) {
		throw new RuntimeException("此方法还未开放");
	}

	@Override
	public String getPicPath4SharedFile(String sharedFileName, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				sharedFileName, Context.MODE_PRIVATE);
		String picPath = sharedPreferences.getString(key, "");
		// Skips the scan for an empty value and for a fixed marker string that scanOneFile also
		// checks; the stored value is returned either way.
		if (!"is-fuck-null".equals(picPath) && picPath.length() > 0) {
			scanOneFile(context, picPath);
		}
		return picPath;
	}

	public static void scanOneFile(Context context, String fullName) {
		if (fullName != null && ("is-fuck-null".equals(fullName))) {
			return;
		} else {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.parse("file://" + fullName);
			scanIntent.setData(uri);
			context.sendBroadcast(scanIntent);
		}
	}

	@Override
	public String getPicPath() {
		String[] proj = { MediaStore.Images.Media.DATA };
		// The Uri is taken from the Intent only once and reused on later calls.
		if (uri == null) {
			uri = getDatas();
		}
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);
		String picPath = "";
		try {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row is read; an empty cursor or a missing column surfaces as the
			// "Illegal" RuntimeException.
			cursor.moveToFirst();
			picPath = cursor.getString(column_index);
		} catch (Exception e) {
			throw new RuntimeException("Uri uri is Illegal！");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return picPath;
	}

	@Override
	public Bitmap getPreview(String path) {
		return PictureUtils.toRoundCorner(PictureUtils.getPreview(context,
				path, 50), 5);
	}

	public void collection() {

	}

	@Override
	public void setContent(Bitmap preview, ImageView imageView,
			int defaultIconId) {
		if (preview != null) {
			LogApi.getInstance("talnodex/log/").debug(TAG, "preview !=null");
			if (imageView == null) {
				// A null imageView is looked up by id in the context, which must then be an
				// Activity.
				imageView = (ImageView) ((Activity) context)
						.findViewById(defaultIconId);
				imageView.setImageBitmap(preview);
			} else {
				imageView.setImageBitmap(preview);
			}

			if (preview.isRecycled()) {
				preview.recycle();
			}
		}

	}

}
