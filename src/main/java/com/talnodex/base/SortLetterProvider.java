/*
 * Exposes the string an object supplies for sorting.
 */
package com.talnodex.base;

/**
 * 排序字段提供者
 */
public interface SortLetterProvider {
    String getSortLetter();
}
