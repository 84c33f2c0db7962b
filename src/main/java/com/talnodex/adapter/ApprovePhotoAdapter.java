/*
 * Shows a semicolon-separated string of photo paths as one image cell per path, and opens
 * ImageActivity with a photo's raw path when it is tapped. The constructor splits the string once
 * into the urls list, which getCount, getItem and getView then read. The loader options are built
 * once and shared by every cell. Paths go through ImageUrlHelper for display but are passed
 * unchanged to the full-screen view.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ImageActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 审批详情显示图片的Adapter
 */

public class ApprovePhotoAdapter extends BaseAdapter {
	/**
	 * Filled once by parseUrls in the constructor and not changed afterwards; it is empty when the
	 * input string is null or empty.
	 */
	private List<String> urls;
	private Context context;
	private DisplayImageOptions options;

	public ApprovePhotoAdapter(Context context, String photoUrls) {
		super();
		this.context = context;
		parseUrls(photoUrls);
		options = buildDisplayOptions();
	}

	/**
	 * 获取图片加载显示相关配置
	 */
	private DisplayImageOptions buildDisplayOptions() {
		// A radius of 0 makes the RoundedBitmapDisplayer draw square corners; the same defaultimg
		// drawable is shown while loading, for an empty URI and on failure.
		int default_round_corner = 0;
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defaultimg).showImageForEmptyUri(R.drawable.defaultimg)
				.showImageOnFail(R.drawable.defaultimg).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(default_round_corner)).build();
	}

	/**
	 * 解析数据分解图片路径
	 */
	private void parseUrls(String photoUrls) {
		urls = new ArrayList<String>();
		if (!TextUtils.isEmpty(photoUrls)) {
			String reg = ";";
			// The semicolon is escaped because split takes a regular expression. For "a.jpg;b.jpg"
			// this gives two paths. Java's split drops trailing empty strings, so "a.jpg;" gives
			// one, while "a.jpg;;b.jpg" keeps an empty middle entry.
			String[] array = photoUrls.split("\\" + reg);
			for (int i = 0; i < array.length; i++) {
				urls.add(array[i]);
			}
		}
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ApprovePhotoViewHolder holder = null;
		if (convertView == null) {
			holder = new ApprovePhotoViewHolder();
			convertView = View.inflate(context, R.layout.approve_detail_photo_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.approve_img_item);
			convertView.setTag(holder);
		} else {
			holder = (ApprovePhotoViewHolder) convertView.getTag();
		}
		final String url = urls.get(position);
		SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(url), holder.imageView, options);
		// The listener is replaced on every bind, so a recycled view opens the path of its current
		// row and not the one it showed before.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				// Reports the click to the GrowingIO agent before the activity is started.
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(context, ImageActivity.class);
				intent.putExtra("img_url", urls.get(position));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	public static class ApprovePhotoViewHolder {
		ImageView imageView;
	}

}
