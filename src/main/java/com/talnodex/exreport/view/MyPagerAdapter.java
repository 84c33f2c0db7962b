/*
 * Pager adapter that looks endless by reporting Integer.MAX_VALUE pages while cycling three
 * pre-inflated page views by position % 3. Each instantiateItem rebinds the chosen view with the
 * name, location time and geo of the point at position % list size. destroyItem does nothing, so
 * the three views stay attached to the pager once added.
 */
package com.talnodex.exreport.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnodex.exreport.dao.LocationInfo;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	private List<LocationInfo> mPoints;
	private LayoutInflater mInflater;
	private List<View> mAllViews;

	public MyPagerAdapter(List<LocationInfo> points, LayoutInflater inflater) {
		this.mPoints = points;
		this.mInflater = inflater;
		mAllViews = new ArrayList<View>();
		// Three views are enough because a ViewPager keeps the current page and its two
		// neighbours, and positions 0, 1 and 2 modulo 3 never collide among three adjacent pages.
		mAllViews.add(mInflater.inflate(R.layout.location_pager_item, null));
		mAllViews.add(mInflater.inflate(R.layout.location_pager_item, null));
		mAllViews.add(mInflater.inflate(R.layout.location_pager_item, null));
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try {
			// A view is added only when it has no parent, because the empty destroyItem never
			// removes it.
			if (mAllViews.get(position % 3).getParent() == null) {
				((ViewPager) container).addView(mAllViews.get(position % 3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		View v = mAllViews.get(position % 3);
		TextView tvName = (TextView) v.findViewById(R.id.textview_name);
		TextView tvTime = (TextView) v.findViewById(R.id.textview_time);
		TextView tvAddress = (TextView) v.findViewById(R.id.textview_address);
		// With five points, position 12 binds point 12 % 5 = 2 into view 12 % 3 = 0.
		tvName.setText(mPoints.get(position % mPoints.size()).getName());
		tvTime.setText(mPoints.get(position % mPoints.size()).getLocationTime());
		tvAddress.setText(mPoints.get(position % mPoints.size()).getGeo());
		return v;
	}
}
