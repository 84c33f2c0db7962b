package com.talnodex.widget.visitlistview;

/**
 * CURRENT makes getRelativeMonth return the same year and month.
 */
public enum MonthDirection {
	/** 前一个月 */
	PRE,
	/** 现在 */
	CURRENT,
	/** 下一个月 */
	NEXT
}
