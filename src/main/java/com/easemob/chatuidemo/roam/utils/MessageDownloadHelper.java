package com.easemob.chatuidemo.roam.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chatuidemo.utils.ThreadPools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a message attachment (voice, image, thumbnail) to its local path in the background;
 * a file that is already there is kept.
 */
public class MessageDownloadHelper {

	private static final String TAG = "MessageDownloadHelper";

	public static void download(Context context, final String remoteUrl, final String localPath) {
		if (TextUtils.isEmpty(remoteUrl) || TextUtils.isEmpty(localPath)
				|| !remoteUrl.startsWith("http") || new File(localPath).exists()) {
			return;
		}
		ThreadPools.getDefault().submit(new Runnable() {
			@Override
			public void run() {
				File target = new File(localPath);
				File temp = new File(localPath + ".tmp");
				HttpURLConnection conn = null;
				try {
					if (target.getParentFile() != null) {
						target.getParentFile().mkdirs();
					}
					conn = (HttpURLConnection) new URL(remoteUrl).openConnection();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(temp);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
						in.close();
					}
					temp.renameTo(target);
				} catch (Exception e) {
					Log.w(TAG, "download " + remoteUrl + " failed: " + e);
					temp.delete();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}
}
