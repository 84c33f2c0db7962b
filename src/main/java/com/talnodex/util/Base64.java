package com.talnodex.util;

/**
 * Base64 of the command messages' content (standard alphabet).
 */
public class Base64 {

	/** The bytes that text encodes; null when it is not valid Base64. */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
