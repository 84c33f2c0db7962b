/*
 * Gives a pager one page per fragment in the list it was built with; a null list becomes an empty
 * one, so getCount is then 0.
 */
package com.talnodex.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = null;

	public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fs) {
		super(fm);
		if (fs != null) {
			this.fragments = fs;
		} else {
			this.fragments = new ArrayList<Fragment>();
		}
	}

	@Override
	public Fragment getItem(int position) {
		// A position past the end yields null rather than an exception.
		if (position < fragments.size()) {
			return fragments.get(position);
		}
		return null;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
