/*
 * Null-or-empty check for strings; whitespace-only strings count as non-empty.
 */
package com.talnodex.util;

/**
 * 字符串工具类。
 */
public class StringUtils {
	public static boolean isEmpty(String str) {
		return "".equals(str) || str == null;
	}
}
