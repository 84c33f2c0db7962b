/*
 * Hands out one shared two-thread pool, making a new one on first use or after the current one is
 * shut down.
 */
package com.easemob.chatuidemo.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The process-wide pool for the chat's background work.
 */
public class ThreadPools {

	private static ExecutorService sDefault;

	public static synchronized ExecutorService getDefault() {
		if (sDefault == null || sDefault.isShutdown()) {
			sDefault = Executors.newFixedThreadPool(2);
		}
		return sDefault;
	}
}
