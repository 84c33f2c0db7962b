/*
 * Decodes off the UI thread, then on the UI thread binds the bitmap to the view, stores it in
 * ImageCache under the thumbnail path and sets a click handler. The eight positional args are
 * unpacked into fields in doInBackground so onPostExecute can use them. A click opens ShowBigImage
 * with the local file if it exists, else with the remote path. Before that, it sends a read
 * acknowledgement for an unacknowledged received message outside group chats.
 */
package com.easemob.chatuidemo.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chatuidemo.activity.ShowBigImage;
import com.easemob.chatuidemo.utils.ImageCache;
import com.easemob.chatuidemo.utils.ImageUtils;

import java.io.File;

/**
 * Loads a chat image's thumbnail in the background (from the thumbnail file, else scaled from the
 * full image), caches it, shows it, and makes a tap open the full image.
 * Params: thumbnail path, full-size path, remote path, chat type, ImageView, Activity, EMMessage,
 * screen densityDpi.
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

	private String thumbnailPath;
	private String localFullSizePath;
	private String remotePath;
	private EMMessage.ChatType chatType;
	private ImageView iv;
	private Activity activity;
	private EMMessage message;

	@Override
	protected Bitmap doInBackground(Object... args) {
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		chatType = (EMMessage.ChatType) args[3];
		iv = (ImageView) args[4];
		activity = (Activity) args[5];
		message = (EMMessage) args[6];
		// Density defaults to 160 when it is not passed, which makes the target 120 pixels.
		int densityDpi = args.length > 7 ? (Integer) args[7] : 160;
		// Scales a 120dp target to pixels, e.g. 480 dpi gives 120*480/160 = 360 pixels square.
		int size = 120 * densityDpi / 160;
		if (thumbnailPath != null && new File(thumbnailPath).exists()) {
			return ImageUtils.decodeScaleImage(thumbnailPath, size, size);
		}
		if (localFullSizePath != null && new File(localFullSizePath).exists()) {
			return ImageUtils.decodeScaleImage(localFullSizePath, size, size);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap image) {
		// When nothing was decoded, the view and its click behaviour stay as they were.
		if (image == null) {
			return;
		}
		iv.setImageBitmap(image);
		ImageCache.getInstance().put(thumbnailPath, image);
		iv.setClickable(true);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ShowBigImage.class);
				File file = new File(localFullSizePath);
				if (file.exists()) {
					intent.putExtra("uri", Uri.fromFile(file));
				} else {
					intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
					intent.putExtra("remotepath", remotePath);
				}
				if (message.direct == EMMessage.Direct.RECEIVE && !message.isAcked
						&& chatType != EMMessage.ChatType.GroupChat) {
					try {
						EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
						// Setting isAcked keeps later taps from acknowledging again. If the call
						// throws, the flag stays unset, so a later tap tries again.
						message.isAcked = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				activity.startActivity(intent);
			}
		});
	}
}
