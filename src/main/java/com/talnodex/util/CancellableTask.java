/*
 * Runnable base with a volatile cancelled flag; cancel sets it and calls NetClient.cancelRequests
 * with this task.
 */
package com.talnodex.util;

import com.talnodex.util.cache.NetClient;

public abstract class CancellableTask implements Runnable {

	public volatile boolean cancelled;
	
	public boolean getCancelled() {
		return cancelled;
	}

	public void cancel(boolean cancel) {
		this.cancelled = cancel;
		NetClient.cancelRequests(this);
	}

}
