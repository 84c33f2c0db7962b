/*
 * Shows a picked image inside a square or round crop frame and, when the finish button is pressed,
 * saves the framed bitmap as a JPEG and returns its path to the caller. initData reads the intent:
 * "SETTING_HEADER" picks the rectangle pair (headerView, rectView) or the circle pair
 * (header_imageview_circle, circleView). The image comes either from "INTENT_PIC_URI" through
 * loadBitmapFromUri or from the file at "INTENT_PIC_PATH". isRectMode, set once in initData, later
 * decides which view saveCutPicture reads its bitmap from.
 */
package com.talnodex.userdefined.setting;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.setting.widget.CirleView;
import com.talnodex.userdefined.setting.widget.HeaderCircleView;
import com.talnodex.userdefined.setting.widget.HeaderView;
import com.talnodex.userdefined.setting.widget.RectView;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@NickName("xztx") public class HeadSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private HeaderView headerView;
	private RectView rectView;
	private CirleView circleView;
	private HeaderCircleView header_imageview_circle;
	/**
	 * Set only in initData and false by default, so every case other than "HEADER_RECT" uses the
	 * circle views.
	 */
	private boolean isRectMode;
	private boolean hasReturnValue;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData uses the view fields assigned in initView, so those must already be set when
		// this runs or its setVisibility calls throw NullPointerException.
		initData();
	}

	@Override
	public int getLayout() {
		return R.layout.setting_head_activity;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Asks the rectangle overlay to redraw whenever the window gains focus; postInvalidate
			// queues the redraw on the UI thread. This runs in circle mode too, where rectView
			// stays hidden.
			rectView.postInvalidate();
		}
	}

	@Override
	public void initView() {
		TextView titleLeftTextView = (TextView) this
				.findViewById(R.id.top_activity_call_back);
		TextView titleTextView = (TextView) this
				.findViewById(R.id.top_activity_name);
		TextView titleRightTextView = (TextView) this
				.findViewById(R.id.top_right_btn);
		titleRightTextView.setOnClickListener(this);
		titleRightTextView.requestFocus();

		titleLeftTextView.setOnClickListener(this);
		titleLeftTextView
				.setText(getResources().getString(R.string.setting_photo_dissmiss));
		titleTextView
				.setText(getResources().getString(R.string.setting_photo_title));
		titleRightTextView
				.setText(getResources().getString(R.string.setting_photo_finish));

		headerView = (HeaderView) this.findViewById(R.id.header_imageview);
		rectView = (RectView) this.findViewById(R.id.rect_view);
		header_imageview_circle = (HeaderCircleView) this.findViewById(R.id.header_imageview_circle);
		circleView = (CirleView) this.findViewById(R.id.circle_view);
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		// SETTING_HEADER 取值为 HEADER_RECT（方形）或 HEADER_CIRCLE（圆形）
		String headerShape = intent.getStringExtra("SETTING_HEADER");
		hasReturnValue = intent.getBooleanExtra("HAS_RETURN_VALUE", false);
		// A missing or unknown shape value matches neither branch: isRectMode stays false, so the
		// image goes to the circle view, yet neither view pair is made visible.
		if ("HEADER_RECT".equals(headerShape)) {
			isRectMode = true;
			
			headerView.setVisibility(View.VISIBLE);
			rectView.setVisibility(View.VISIBLE);
		} else if ("HEADER_CIRCLE".equals(headerShape)) {
			isRectMode = false;
			
			header_imageview_circle.setVisibility(View.VISIBLE);
			circleView.setVisibility(View.VISIBLE);
		}
		if (intent.hasExtra("INTENT_PIC_URI")) {
			String uriString = intent.getStringExtra("INTENT_PIC_URI");
			try {
				// Exceptions from loadBitmapFromUri beyond the ones it catches itself land in the
				// catch below, and a null result from the loader is still passed to the view.
				Bitmap headBitmap = loadBitmapFromUri(Uri.parse(uriString));
				if (isRectMode) {
					headerView.setImageBitmap(headBitmap);
				}else {
					header_imageview_circle.setImageBitmap(headBitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without a URI the path extra is decoded directly; BitmapFactory.decodeFile returns
			// null when the file is missing or cannot be decoded.
			String picPath = intent.getStringExtra("INTENT_PIC_PATH");
			if (isRectMode) {				
				headerView.setImageBitmap(BitmapFactory.decodeFile(picPath));
			}else {
				header_imageview_circle.setImageBitmap(BitmapFactory.decodeFile(picPath));
			}
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) { // 返回键
		case R.id.top_activity_call_back:
			UserTrackLogger.recordTitleClick("fh");
			finish();
			break;
		// 完成按钮
		case R.id.top_right_btn:
			UserTrackLogger.recordTitleClick("xztp");
			// saveCutPicture returns "" when no bitmap is available or writing fails, so the
			// caller then receives an empty "cutPic" rather than no extra.
			String cutPic = saveCutPicture();			
			Intent intent = new Intent();
			intent.putExtra("cutPic", cutPic);
			// The fixed result code 487441 is sent whether or not a file was written.
			setResult(487441, intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		}
		// Back finishes the activity directly; false is returned for every key code, marking the
		// event as not consumed.
		return false;
	}
	
	/**
	 * Save the cut picture
	 * @return the path of the saved file, or an empty string if nothing was saved
	 */
	private String saveCutPicture(){
		// The name is the user id, an underscore, the current time formatted as yyyyMMddHHmmss and
		// ".jpg", so two saves by one user within the same second get the same name and the later
		// file replaces the earlier.
		String name = UserSession.getUserId(HeadSettingActivity.this) + "_"+ NetworkUtil2.formatTime(System.currentTimeMillis() + "", "yyyyMMddHHmmss") + ".jpg";
		String path="";
		Bitmap bitmap ;
		if (isRectMode) {
			bitmap = headerView.getHeaderBitmap();
		}else {
			bitmap = header_imageview_circle.getHeaderBitmap();
		}
		if (bitmap != null) {
			Logger.debug("Test", "width:"+bitmap.getWidth()+"   height:"+bitmap.getHeight());
			String pathDir = Environment.getExternalStorageDirectory()+"/talnodex/pictmp/";
			File imageDir = new File(pathDir);
			// mkdirs also creates missing parent folders; its result is not checked, so a failure
			// shows up as an exception when the stream is opened.
			if (!imageDir.exists()) {
				imageDir.mkdirs();
			}
			File file = new File(pathDir+ name);
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();				
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			// Assigned only after the write succeeded, so a null bitmap also yields "".
			path =pathDir+name;
		}		
		return path;
	}
	
	/**
	 * Resolves a content URI to a bitmap. Without a cursor or a "_data" path, it falls back to
	 * MediaStore. Otherwise it decodes the "_data" file and applies the "orientation" column as a
	 * rotation in degrees.
	 */
	private Bitmap loadBitmapFromUri(Uri uri) {
		ContentResolver mContentResolver = getContentResolver();
		Bitmap bitmap = null;
		try {
			// A null cursor sends the URI to MediaStore, which decodes it by opening the content
			// stream.
			Cursor cursor = mContentResolver.query(uri, null, null, null, null);
			if (null == cursor) {
				bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, uri);
			} else {
				String imgPath = null;
				String orientation = null;
				int dataIndex = cursor.getColumnIndex("_data");
				// Only the first row is read; if there is no row or no "_data" column, imgPath
				// stays null and the MediaStore fallback below is used.
				if (cursor.moveToFirst() && dataIndex >= 0) {
					imgPath = cursor.getString(dataIndex);
					orientation = cursor.getString(cursor.getColumnIndex("orientation"));
				}
				cursor.close();
				if (null != imgPath) {
					bitmap = BitmapFactory.decodeFile(imgPath);
					int degree = 0;
					// An orientation of "90" parses to 90, and the bitmap is redrawn rotated 90
					// degrees with width and height swapped; null, empty or "0" keep the decoded
					// bitmap as is. A non-numeric value throws NumberFormatException, caught
					// below, and the unrotated decoded bitmap is returned.
					if (orientation!=null && !"".equals(orientation)) {
						degree = Integer.parseInt(orientation);
					}
					if (degree != 0){
						Matrix matrix = new Matrix();
						int bmpw = bitmap.getWidth();
						int bmph = bitmap.getHeight();
						matrix.setRotate(degree);
						// The last argument turns on filtering for the rotated copy.
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpw, bmph, matrix, true);
					}
				} else {
					bitmap = MediaStore.Images.Media.getBitmap(mContentResolver, uri);
				}
					
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
