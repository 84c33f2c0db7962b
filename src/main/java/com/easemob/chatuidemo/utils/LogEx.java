package com.easemob.chatuidemo.utils;

import android.util.Log;

/**
 * Debug log helper: enter()/leave() log the calling method, d() a tagged message.
 */
public class LogEx {

	private static final String TAG = "LogEx";

	public static void enter() {
		Log.d(TAG, "enter " + caller());
	}

	public static void leave() {
		Log.d(TAG, "leave " + caller());
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** The method that called enter() or leave(), as Class.method. */
	private static String caller() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if (trace.length > 2) {
			StackTraceElement e = trace[2];
			String cls = e.getClassName();
			return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
		}
		return "";
	}
}
