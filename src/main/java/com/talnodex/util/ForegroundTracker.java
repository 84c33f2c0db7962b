package com.talnodex.util;

/**
 * Which page is in front: a page marks itself on resume and clears the mark on pause.
 */
public class ForegroundTracker {

	private static String currentPage;

	public static synchronized void onPageStart(String pageName) {
		currentPage = pageName;
	}

	public static synchronized void onPageEnd(String pageName) {
		if (pageName != null && pageName.equals(currentPage)) {
			currentPage = null;
		}
	}
}
