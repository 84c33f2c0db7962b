/*
 * Treats a null collection, or one with no elements, as empty.
 */
package com.talnodex.util;

import java.util.Collection;

/**
 * 集合工具类。
 */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty() || collection.size() == 0;
    }
}
