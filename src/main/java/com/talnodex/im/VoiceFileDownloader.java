/*
 * Fetches url as raw bytes through the application's shared HTTP client and writes them to
 * dir/fileName. If a listener is set, it then gets the file path and a saved flag. Each download
 * call starts one request, and the listener gets the same target path whether or not the write
 * worked.
 */
package com.talnodex.im;

import android.content.Context;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads one voice file from url into dir/fileName with the app's HTTP client; the listener
 * (may be null) hears the outcome.
 */
public class VoiceFileDownloader {

	private static final String TAG = "VoiceFileDownloader";

	/** Told when the download ended: the local file's path and whether it was saved. */
	public interface OnDownloadListener {
		void onDownloaded(String filePath, boolean success);
	}

	private final OnDownloadListener listener;
	private final Context context;
	private final String url;
	private final String dir;
	private final String fileName;

	public VoiceFileDownloader(OnDownloadListener listener, Context context, String url, String dir, String fileName) {
		this.listener = listener;
		this.context = context;
		this.url = url;
		this.dir = dir;
		this.fileName = fileName;
	}

	public void download() {
		final File target = new File(dir, fileName);
		SOSApplication.getAppDataHolder().get(context, url, new BinaryHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				boolean saved = false;
				try {
					// Creates any missing parent directories. The result of mkdirs is not checked,
					// so a failure shows up as an IOException from the FileOutputStream.
					target.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(target);
					try {
						// A null body is written as an empty file and still counts as saved.
						out.write(responseBody == null ? new byte[0] : responseBody);
						saved = true;
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log.w(TAG, "save " + target + ": " + e);
					// On a write error the partial file is deleted, so the reported path does not
					// point to truncated data, and saved stays false.
					target.delete();
				}
				if (listener != null) {
					listener.onDownloaded(target.getPath(), saved);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only the status code is logged; the listener still gets the target path, with
				// false.
				Log.w(TAG, "download " + url + " failed: " + statusCode);
				if (listener != null) {
					listener.onDownloaded(target.getPath(), false);
				}
			}
		});
	}
}
