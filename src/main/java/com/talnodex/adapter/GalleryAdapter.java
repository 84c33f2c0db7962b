/*
 * Supplies a fixed set of three drawables to a Gallery, one ImageView per position; the count
 * comes from the image array's length.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talnodex.sales.R;
import com.talnodex.util.DisplayUtil;

public class GalleryAdapter extends BaseAdapter {

	public Integer[] imageIds = { 
			R.drawable.report_location, 
			R.drawable.report_customer,
			R.drawable.report_visit
		};	
	private Context context;
	
	public GalleryAdapter(Context context) {
		this.context = context;
	}
	
	public int getImageCount() {
		return imageIds.length;
	}
	
	@Override
	public int getCount() {
		return imageIds.length;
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
		// A fresh ImageView is built on every call, and convertView is not reused.
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(imageIds[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Each image is stretched (FIT_XY) into a 250 by 182 dp frame; DisplayUtil converts both
		// sizes to pixels for the device's density.
		imageView.setLayoutParams(new Gallery.LayoutParams(DisplayUtil.dip2px(context, 250.0F), DisplayUtil.dip2px(context, 182.0F)));
		return imageView;
	}

}
