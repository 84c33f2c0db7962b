package com.talnodex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.PicInfo;
import com.talnodex.sales.R;
import com.talnodex.userdefined.photomessage.PictureSampler;
import com.talnodex.util.ImageOptionsUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
	private Context context;
	private List<PicInfo> pics;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public PhotoGridAdapter(Context context, List<PicInfo> pics) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.pics = pics;
		// Taken once from the application object and reused for every cell.
		imageLoader = SOSApplication.getInstance().getImageLoader();
	}

	public int getCount() {
		// Count and getItem tolerate a null list, but getView indexes pics without a check.
		return pics == null ? 0 : pics.size();
	}

	public Object getItem(int position) {
		return pics == null ? null : pics.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_tsctrl_tscamera_photo,
					null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_iv_tsctrl_tscamera);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PicInfo info = pics.get(position);
		// A state other than 0 or 1 sets no image, so a recycled cell keeps whatever it showed
		// before.
		if (info.getState() == 0) {
			holder.image.setImageResource(R.drawable.btn_background_photo);
		} else if (info.getState() == 1) {
			// contains is used rather than startsWith, so the scheme text may appear anywhere in
			// the path.
			if (info.getPath().contains("http://")
					|| info.getPath().contains("file://")) {
				DisplayImageOptions options = ImageOptionsUtil.getPhotoOptions(0);
				imageLoader.displayImage(info.getPath(), holder.image, options);
			} else {
				// Local paths are decoded straight into a bitmap for this cell, with no loader
				// caching step in between.
				Bitmap bitmap = PictureSampler.decodeSampledBitmap(context,
						info.getPath(), 80);
				holder.image.setImageBitmap(bitmap);
			}

		}
		return convertView;
	}

	private class ViewHolder {
		ImageView image;
	}
}
