package com.talnodex.fragment;

import android.support.v4.app.Fragment;

/**
 * The work manager tab; it keeps the count of unread work notices shown on its badge.
 */
public class WorkManagerFragment extends Fragment {

	private static int sBadgeCount;

	public static synchronized void addBadgeCount(int count) {
		sBadgeCount += count;
	}
}
