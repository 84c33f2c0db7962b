/*
 * Shows a grid of images from a list of path strings, each loaded through the global image loader
 * with the default display options. The layout's name label is hidden once, when a cell is first
 * inflated.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;
import com.talnodex.util.ImageOptionsUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class PicGridAdapter extends BaseAdapter {

	private Context context;
	private List<String> paths;
	private DisplayImageOptions displayOptions;
	
	public PicGridAdapter(Context context, List<String> paths){
		this.context=context;
		this.paths=paths;
		displayOptions=ImageOptionsUtil.getDefaultOptions();
	}
	
	public int getCount() {
		// A null list yields zero cells and a null path from getPathAt, but getView indexes paths
		// directly.
		return paths==null?0:paths.size();
	}

	public Object getItem(int position) {
		return getPathAt(position);
	}

	public String getPathAt(int position){
		return paths==null?null:paths.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		ImageView image;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_grid_pic,null);
			holder.image=(ImageView) convertView.findViewById(R.id.iv_pic);
			TextView view=(TextView) convertView.findViewById(R.id.tv_name);
			// Hidden only at inflation; nothing else touches the label, so recycled cells stay
			// hidden.
			view.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String path=paths.get(position);
		// Called on every bind, so a recycled ImageView is pointed at the new path each time.
		SOSApplication.getGlobalImageLoader().displayImage(path,holder.image,displayOptions);
		return convertView;
	}
}
