package com.talnodex.userdefined.workdaily;

import com.talnodex.entity.DailyEntry;

import java.util.List;

/**
 * The dailies shown by the daily screen (mine and my subordinates'), kept while the app runs so
 * the detail pager can page through the same lists.
 */
public class WorkDailyCache {

	private static WorkDailyCache instance;

	public List<DailyEntry> mineEntries;
	public List<DailyEntry> subordinateEntries;

	public static synchronized WorkDailyCache getInstance() {
		if (instance == null) {
			instance = new WorkDailyCache();
		}
		return instance;
	}

	/** Forgets both lists. */
	public static synchronized void clear() {
		instance = null;
	}
}
