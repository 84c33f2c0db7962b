/*
 * Runs one resumable download on a background thread started by startDownload: an HTTP request,
 * with a Range header when bytes were already saved, is written into the temp file, and progress
 * and outcome go back through the callback and state setter. cancel and setCallback may be called
 * from other threads; the volatile fields make the loop see them.
 */
package com.talnodex.userdefined.upgrade;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the upgrade package on its own thread into apkDir/tempFileName, going on from the
 * bytes already there (HTTP Range). Reports progress (0-1) to the callback and the outcome to the
 * state setter: STATE_TO_INSTALL_UPDATE when complete, STATE_DOWNLOAD_ERROR on failure.
 */
public class ServiceUpgrade {

	/** Receives the outcome of the download (implemented by UpgradeService). */
	public interface IStateSetter {
		void threadCallbacksetState(int state);
	}

	private volatile UpgradeService.DownloadCallback callback;
	private final IStateSetter stateSetter;
	private final String downloadUrl;
	private final File tempFile;
	private final long downloadedSize;
	private final long contentSize;
	private volatile boolean canceled;

	public ServiceUpgrade(UpgradeService.DownloadCallback callback, IStateSetter stateSetter, Context context,
			String downloadUrl, String apkDir, String tempFileName, long downloadedSize, long contentSize) {
		this.callback = callback;
		this.stateSetter = stateSetter;
		this.downloadUrl = downloadUrl;
		this.tempFile = new File(apkDir, tempFileName);
		this.downloadedSize = downloadedSize;
		this.contentSize = contentSize;
	}

	public void setCallback(UpgradeService.DownloadCallback callback) {
		this.callback = callback;
	}

	public void cancel() {
		canceled = true;
	}

	public void startDownload() {
		new Thread("ServiceUpgrade") {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	private void download() {
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			long done = downloadedSize;
			conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (done > 0) {
				// Asks only for the missing bytes; e.g. 4096 saved gives bytes=4096-.
				conn.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				stateSetter.threadCallbacksetState(UpgradeService.STATE_DOWNLOAD_ERROR);
				return;
			}
			if (code == HttpURLConnection.HTTP_OK) {
				// The server sent the whole file: start again from the beginning.
				done = 0;
			}
			// Without a known full size, the saved bytes plus this response's length give the
			// total; a missing length (-1) counts as 0, and a total of 0 means no progress is
			// reported.
			long total = contentSize > 0 ? contentSize : done + Math.max(conn.getContentLength(), 0);
			tempFile.getParentFile().mkdirs();
			out = new RandomAccessFile(tempFile, "rw");
			// Cuts the file to the bytes kept, so a restart from 0 drops the old content before
			// writing.
			out.setLength(done);
			out.seek(done);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while (!canceled && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				done += n;
				// Read once per chunk so a callback cleared by another thread can't become null
				// between the check and the call; e.g. 4096 of 8192 bytes reports 0.5.
				UpgradeService.DownloadCallback cb = callback;
				if (cb != null && total > 0) {
					cb.onProgress(Math.min(1f, (float) done / total));
				}
			}
			in.close();
			// A canceled download reports no state; the bytes written so far stay in the file.
			if (!canceled) {
				stateSetter.threadCallbacksetState(UpgradeService.STATE_TO_INSTALL_UPDATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!canceled) {
				stateSetter.threadCallbacksetState(UpgradeService.STATE_DOWNLOAD_ERROR);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// nothing more to do
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
