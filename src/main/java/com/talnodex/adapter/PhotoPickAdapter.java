/*
 * Shows a grid of picked photos, each with a delete button, and passes taps on a photo or its
 * delete button to a PhotoActionListener by position. In local mode, the default, photos are
 * decoded from file paths. In that mode, a last entry whose path is the add-photo drawable id as a
 * string shows that drawable without a delete button. In remote mode, paths go through
 * ImageUrlHelper to the global image loader with rounded corners, and delete buttons are hidden.
 */
package com.talnodex.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.PicInfo;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class PhotoPickAdapter extends BaseAdapter {

	public interface PhotoActionListener {
		public void onPhotoClick(int index);
		public void onDeleteClick(int index);
	}

	private List<PicInfo> pics;
	private LayoutInflater inflater;
	private PhotoActionListener listener;

	@Override
	public Object getItem(int position) {
		return getPic(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public PhotoPickAdapter(LayoutInflater inflater, List<PicInfo> pics, PhotoActionListener listener) {
		this.inflater = inflater;
		this.pics = pics;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	public PicInfo getPic(int position) {
		return pics.get(position);
	}
	
	/**
	 * The decimal string of this id is the path that marks the add-photo entry in pics.
	 */
	private int addPhotoResId = R.drawable.work_approval_photo_selector;
	
	//判断是否为本地图片类型
	private boolean local = true;
	
	public void setLocal(boolean isLocal) {
		this.local = isLocal;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PhotoViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_data_view, null);
			holder = new PhotoViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.apply_photo);
			holder.deleteView = (ImageView) convertView.findViewById(R.id.apply_photo_delete);
			convertView.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
		}
		
		if (local) {
			String objStr = String.valueOf(addPhotoResId);
			boolean equal = false;
			// The whole list is scanned for the marker path, but only the last position can be
			// drawn as the drawable. For example, with three pics whose last path is the marker,
			// positions 0 and 1 are decoded as files and position 2 shows the drawable.
			for (PicInfo s : pics) {
				if (objStr.equals(s.getPath())) {
					equal = true;
				}
			}
			if ((pics.size() - 1 == position) && equal) {
				// The marker path is parsed back into the resource id it was made from.
				holder.imageView.setImageResource(Integer.parseInt(pics.get(position).getPath()));
				holder.deleteView.setVisibility(View.GONE);
			} else {
				// BitmapFactory.decodeFile returns null when the file cannot be decoded, which
				// leaves the image empty.
				holder.imageView.setImageBitmap(BitmapFactory.decodeFile(pics.get(position).getPath()));
				holder.deleteView.setVisibility(View.VISIBLE);
			}
		} else {
			// A new set of display options, with a corner radius of 10, is built on every bind.
			SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(pics.get(position).getPath()), holder.imageView, buildDisplayOptions());
			holder.deleteView.setVisibility(View.GONE);
		}

		// Both listeners are reset on each bind so they report the current position. The listener
		// given to the constructor is called without a null check.
		holder.deleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				listener.onDeleteClick(position);
			}
		});
		
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				listener.onPhotoClick(position);
			}
		});
		return convertView;
	}

	public static class PhotoViewHolder {
		ImageView imageView;
		ImageView deleteView;
	}
	
	/**
	 * 获取图片加载显示相关配置
	 */
	private DisplayImageOptions buildDisplayOptions() {
		int default_round_corner = 10;
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defaultimg).showImageForEmptyUri(R.drawable.defaultimg)
				.showImageOnFail(R.drawable.defaultimg).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(default_round_corner)).build();
	}

}
