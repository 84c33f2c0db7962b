/*
 * Callback pair reporting whether a table download succeeded or failed.
 */
package com.talnodex.sync;

public interface SynchronizedListener {
	public void syncSuccess();
	public void syncFailure();
}
