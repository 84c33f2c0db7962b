/*
 * Result callback: a typed success value, or an integer error code with a reason.
 */
package com.talnodex.handler;

public interface Callback<RESULT> {
	public void onSuccess(RESULT result);

	public void onError(int errorCode, String reason);

}
