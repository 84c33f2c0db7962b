/*
 * Sends one HTTP request on a new thread for each send call: the constructor sets url and method,
 * setData and setResultListener are optional, then send starts the thread. For method 0 the thread
 * posts the data as JSON, then reads the status, message and body and hands them to the listener,
 * if one is set, from that background thread. Status stays -1 when the failure comes before a
 * response code is read.
 */
package com.ixnofen.push.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request on its own thread and reports the HTTP status and body to its listener.
 */
public class HttpSender {

	public interface HttpResultListener {
		void onResult(int status, String resultMsg, String result);
	}

	/** Method 0 posts the data; any other value sends a GET. */
	public static final int METHOD_POST = 0;

	private final String url;
	private final int method;
	private byte[] data;
	private HttpResultListener listener;

	public HttpSender(String url, int method) {
		this.url = url;
		this.method = method;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setResultListener(HttpResultListener listener) {
		this.listener = listener;
	}

	public void send() {
		new Thread("HttpSender") {
			@Override
			public void run() {
				int status = -1;
				String message = null;
				String body = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (method == METHOD_POST) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = conn.getOutputStream();
						if (data != null) {
							out.write(data);
						}
						out.close();
					}
					status = conn.getResponseCode();
					message = conn.getResponseMessage();
					// Statuses of 400 and above carry their body in the error stream, which may be
					// null.
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					if (in != null) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						int n;
						while ((n = in.read(buf)) > 0) {
							bytes.write(buf, 0, n);
						}
						in.close();
						body = bytes.toString("UTF-8");
					}
				} catch (Exception e) {
					// The exception message replaces the HTTP message; status keeps the code if
					// one was already read.
					message = String.valueOf(e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Called on the sender thread, not on the thread that called send.
				if (listener != null) {
					listener.onResult(status, message, body);
				}
			}
		}.start();
	}
}
