package com.talnodex.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A Callback for network answers that hands the result to the main thread, so the screens may
 * touch their views in handleSuccess / handleError.
 */
public abstract class HttpCallback<RESULT> implements Callback<RESULT> {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onSuccess(final RESULT result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleSuccess(result);
			}
		});
	}

	@Override
	public void onError(final int errorCode, final String reason) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handleError(errorCode, reason);
			}
		});
	}

	protected abstract void handleSuccess(RESULT result);

	protected abstract void handleError(int errorCode, String reason);
}
