package com.talnodex.util;

/**
 * Reads the content of a command message, which the server sends Base64-encoded.
 */
public class ContentDecoder {

	/** The content's bytes; null when it is not valid Base64. */
	public static byte[] decode(String content) {
		return Base64.decode(content);
	}
}
