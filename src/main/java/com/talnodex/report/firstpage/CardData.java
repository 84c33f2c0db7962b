package com.talnodex.report.firstpage;

import java.util.List;

/**
 * What a generic or rank card shows: figures (label and value pairs), a line of detail text and,
 * for rank cards, ranked rows (name and value).
 */
public interface CardData {
	/** Label/value pairs, each a String[2]. */
	List<String[]> getFigures();

	String getDetail();

	/** Ranked rows, each a String[2] of name and value; empty when there are none. */
	List<String[]> getRows();
}
