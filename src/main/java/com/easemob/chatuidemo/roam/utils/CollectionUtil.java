/*
 * Null counts as empty, so callers need only one check.
 */
package com.easemob.chatuidemo.roam.utils;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
