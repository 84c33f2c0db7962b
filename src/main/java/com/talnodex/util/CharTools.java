package com.talnodex.util;

/**
 * Text checks for the list adapters.
 */
public class CharTools {

	/** True for null, empty, blank or the text "null". */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
	}
}
