package com.talnodex.report.sync;

/**
 * Told when a background sync of one kind of data (e.g. "report") has finished.
 */
public interface SyncResultListener {
	void SyncResult(boolean success, String syncType);
}
