/*
 * Supplies a 1000-page calendar pager, where each page is a CalendarFragment built from its
 * position, the mode and the week flag. The fragment created for position 500 is kept in
 * currentFragment. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged drops
 * and recreates all pages.
 */
package com.talnodex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talnodex.activity.CalendarFragment;

public class CalendarPagerAdapter extends FragmentStatePagerAdapter

{
	private boolean weekMode;
	private int mode = 0;
	private CalendarFragment currentFragment;

	public CalendarPagerAdapter(FragmentManager fm, int mode, boolean weekMode) {
		super(fm);
		this.mode = mode;
		this.weekMode = weekMode;
	}

	@Override
	public Fragment getItem(int position) {
		CalendarFragment f = (CalendarFragment) CalendarFragment.newInstance(
				position, this.mode, this.weekMode);
		// Position 500 is the middle of the 1000 pages, which leaves 500 pages on one side and 499
		// on the other.
		if (position == 500) {
			currentFragment = f;
		}
		return f;
	}

	/** Back to today: every page is rebuilt, which clears the day selected on the pages. */
	public void setToday() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 1000;
	}

	@Override
	public int getItemPosition(Object item) {
		return POSITION_NONE;
	}

}
