/*
 * Picks where the full-screen image comes from and shows it. A local file is decoded on the spot,
 * a web address goes to the app's shared image loader, and anything else shows the default
 * picture.
 */
package com.easemob.chatuidemo.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chatuidemo.utils.ImageUtils;
import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;

/**
 * Shows one chat image full screen: the local file in extra "uri", or else the image at extra
 * "remotepath" (fetched by the image loader). A tap closes the screen.
 */
public class ShowBigImage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_show_big_image);
		ImageView image = (ImageView) findViewById(R.id.image);
		Uri uri = getIntent().getParcelableExtra("uri");
		String remotePath = getIntent().getStringExtra("remotepath");
		if (uri != null && uri.getPath() != null) {
			// The longer screen side is passed as both the width and the height target, e.g. 1920
			// for a 1080x1920 display, so the request is the same in either orientation.
			int size = Math.max(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			Bitmap bitmap = ImageUtils.decodeScaleImage(uri.getPath(), size, size);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				// A local file that fails to decode falls back to the default picture.
				image.setImageResource(R.drawable.default_image);
			}
		} else if (!TextUtils.isEmpty(remotePath) && remotePath.startsWith("http")) {
			SOSApplication.getGlobalImageLoader().displayImage(remotePath, image);
		} else {
			image.setImageResource(R.drawable.default_image);
		}
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
