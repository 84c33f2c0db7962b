package com.talnodex.logutil;

import android.util.Log;

/**
 * Usage:
 * 
 * <pre>
 * DebugLog.debug(&quot;Someting&quot;);
 * </pre>
 * 
 * or
 * 
 * <pre>
 * DebugLog.logWithLocation(&quot;Some error Infomation&quot;);
 * </pre>
 * 
 */
public class DebugLog {

	/**
	 * Disabled by default
	 */
	private static boolean enabled = false;

	/**
	 * Use it on your responsibility
	 */
	public static void debug(Object msg) {

		// Nothing in this class sets enabled, so it stays false and this call logs nothing.
		if (enabled) {
			Log.d(callerTag(), msg + "");
		}
	}

	/**
	 * Returns the simple class name of the frame object itself. A null frame gives an empty
	 * string.
	 */
	private static String callerTag() {

		String clsName = null;
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		StackTraceElement stackTraceElement = ste[2];
		if (stackTraceElement != null) {
			Class<? extends StackTraceElement> currentCls = stackTraceElement.getClass();
			clsName = currentCls.getSimpleName();
		}
		clsName = clsName == null ? "" : clsName;
		return clsName;
	}

	/**
	 * Debug message with information at where the error occurs.
	 * 
	 * @see #debug(Object)
	 */
	public static void logWithLocation(Object msg) {

		final String message = msg + "";
		// Index 0 is this method, so index 1 is the direct caller. The file name may be null and
		// the line number negative when unavailable.
		StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
		String tag = "at " + stackTraceElement.getClassName() + "(" + stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber() + ") @ "
				+ stackTraceElement.getMethodName();
		// Passes through debug, so the same enabled flag applies.
		debug(tag + "\n###############\n" + message + "\n---------------");
	}

}
