/*
 * Supplies three fixed drawables to a Gallery, creating a new ImageView for each position that is
 * stretched with FIT_XY to 250×182 dp, with no view reuse. getItem returns null, so callers work
 * from the position or imgs. getScale gives a size factor that halves with each step away from the
 * centre.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talnodex.sales.R;
import com.talnodex.util.DeviceTools;

public class ImageAdapter extends BaseAdapter {

	public ImageAdapter(Context c) {
		 this.mContext = c;
	}

	public int getImageLength() {
		return imgs.length;
	}

	public Integer[] imgs = { R.drawable.report_location, R.drawable.report_customer, R.drawable.report_visit };

	private Context mContext;


	@Override
	public int getCount() {
		return imgs.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = new ImageView(mContext);
		i.setImageResource(imgs[position]);

		  i.setScaleType(ImageView.ScaleType.FIT_XY);
		 
		i.setLayoutParams(new Gallery.LayoutParams(DeviceTools.dip2px(mContext,250), DeviceTools.dip2px(mContext,182)));

		return i;

	}

	/**
	 * Returns 1 / 2^|offset|, for example 1 for offset 0, 0.5 for ±1 and 0.25 for ±2. The focused
	 * flag is ignored.
	 */
	public float getScale(boolean focused, int offset) {
		/* Formula: 1 / (2 ^ offset) */
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

}
