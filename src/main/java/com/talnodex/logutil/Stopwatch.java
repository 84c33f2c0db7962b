/*
 * Measures elapsed time for named events, logging each lap at error level with the time since the
 * previous lap and since start.
 */
package com.talnodex.logutil;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class Stopwatch {

	private long startNanos;

	private long lastNanos;

	private final String tag;

	public Stopwatch(String tag) {

		if (TextUtils.isEmpty(tag)) {
			tag = Stopwatch.class.getSimpleName();
		}
		this.tag = tag;
		start();
	}

	public void lap(String event) {

		lapIn(event, TimeUnit.MILLISECONDS);

	}

	public void lapIn(String event, TimeUnit unit) {

		if (TextUtils.isEmpty(event)) {
			event = "未知";
		}
		final long now = System.nanoTime();
		long fromStart = now - startNanos;
		long fromLast = now - lastNanos;
		// convert truncates, so 1,999,999 ns reports as 1 ms.
		fromStart = unit.convert(fromStart, TimeUnit.NANOSECONDS);
		fromLast = unit.convert(fromLast, TimeUnit.NANOSECONDS);

		final String text = "{事件:" + event + ", 距上次:" + fromLast + ", 距开始:" + fromStart + "}";
		logError(tag, text);
		// Updated only after logging, so the next lap measures from this one.
		lastNanos = now;
	}

	public void start() {

		startNanos = System.nanoTime();
		lastNanos = startNanos;
		logError(tag, "记时开始");
	}

	private void logError(String tag, String text) {

		Log.e(tag, text);
	}
}
