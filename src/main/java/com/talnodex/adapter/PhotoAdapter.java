/*
 * Shows PicInfo entries as thumbnails in an adapter view, reusing rows through a ViewHolder. State
 * 0 shows the fixed add-photo background. State 1 loads the path either through the app-wide
 * ImageLoader or by building a local preview bitmap. Other state values set no image on the row.
 */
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
import com.talnodex.userdefined.photomessage.PictureUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	private List<PicInfo> mData;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	public PhotoAdapter(Context c, List<PicInfo> data) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mData = data;
		imageLoader = SOSApplication.getInstance().getImageLoader();
	}

	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	public Object getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.item_tsctrl_tscamera_photo, null);
			vh.mIv = (ImageView) convertView
					.findViewById(R.id.item_iv_tsctrl_tscamera);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		PicInfo data = mData.get(position);
		if (data.getState() == 0) {
			vh.mIv.setImageResource(R.drawable.btn_background_photo);
		} else if (data.getState() == 1) {
			if (data.getPath().contains("http://")//判断是服务器图片还是本地文件
					|| data.getPath().contains("file://")) {
				DisplayImageOptions option = SOSApplication.getInstance()
						.getPicBitmapOption(0);
				imageLoader.displayImage(data.getPath(), vh.mIv, option);
			} else {
				// Builds the preview bitmap directly from the raw path and sets it on the view.
				Bitmap preview = PictureUtils.getPreview(mContext,
						data.getPath(), 50);
				vh.mIv.setImageBitmap(preview);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView mIv;
	}
}
