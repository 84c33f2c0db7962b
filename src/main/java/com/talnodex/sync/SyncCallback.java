/*
 * Reports whether a named sync request succeeded or failed.
 */
package com.talnodex.sync;

public interface SyncCallback {
	/**
	 * 同步结果
	 */
	public void SyncResult(boolean result, String syncName);
}
