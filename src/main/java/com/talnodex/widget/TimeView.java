/*
 * Shows a clock that ticks each second from a given base time. It keeps the base with the
 * monotonic clock reading taken at that moment, and shows base plus the time elapsed since, in the
 * default time zone. Ticking restarts on attach once a base exists and stops on detach.
 */
package com.talnodex.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A running clock (HH:mm:ss) that starts from a given time, e.g. the server time, and goes on
 * with the device's monotonic clock while attached.
 */
public class TimeView extends TextView {

	private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	private long baseTime;
	private long baseElapsed;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			showTime();
			// Waits until the next whole second of the shown time, e.g. at 12:00:05.300 it waits
			// 700 ms, so the seconds change on the boundary.
			postDelayed(this, 1000 - (currentTime() % 1000));
		}
	};

	public TimeView(Context context) {
		super(context);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTimeMillis(long timeMillis) {
		baseTime = timeMillis;
		baseElapsed = SystemClock.elapsedRealtime();
		// Drops any pending tick, so repeated calls never leave two tickers running.
		removeCallbacks(ticker);
		ticker.run();
	}

	private long currentTime() {
		return baseTime + SystemClock.elapsedRealtime() - baseElapsed;
	}

	private void showTime() {
		setText(format.format(new Date(currentTime())));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// baseElapsed is still 0 until setTimeMillis runs, so a view with no base time does not
		// start ticking.
		if (baseElapsed != 0) {
			removeCallbacks(ticker);
			ticker.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(ticker);
		super.onDetachedFromWindow();
	}
}
