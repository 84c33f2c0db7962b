package com.talnodex.im.session;

/**
 * Answer to a request made to an {@link ImSessionHost}: a result (an {@link ImSessionInfo}) or a
 * cancel. Hosts report through onSuccess/onFailure, listeners receive onResult/onCancel.
 */
public abstract class ImCallback {

	public abstract void onResult(Object result);

	public abstract void onCancel();

	public void onSuccess(Object result) {
		onResult(result);
	}

	public void onFailure() {
		onCancel();
	}
}
