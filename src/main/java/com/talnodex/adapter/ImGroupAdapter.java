/*
 * Lists IM groups for selection, each row with a fixed group icon, a display name and a badge for
 * groups IMHelper reports as special. setGroups swaps the list without a refresh, while
 * updateGroups swaps it and calls notifyDataSetChanged.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.util.IMHelper;

import java.util.ArrayList;
import java.util.List;

public class ImGroupAdapter extends BaseAdapter{
	
	private Context context;
	private List<IMGroup> groups;

	public ImGroupAdapter(Context context){
		this.context = context;
		// Empty until groups are supplied, so getCount returns 0.
		groups = new ArrayList<IMGroup>();
	}
	
	public void setGroups(List<IMGroup> groups) {
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return getGroup(position);
	}

	public IMGroup getGroup(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ViewHolder can improve the performance of adapter view.
		GroupViewHolder holder = null;
		if(convertView==null){
			holder = new GroupViewHolder();
			// Inflating against parent without attaching keeps the root layout parameters the list
			// needs.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_group, parent, false);
			holder.iconView = (ImageView) convertView.findViewById(R.id.select_group_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.select_group_name);
			holder.businessIcon = (ImageView) convertView.findViewById(R.id.iv_business);
			convertView.setTag(holder);
		}else{
			holder = (GroupViewHolder) convertView.getTag();
		}
		IMGroup group = getGroup(position);
		holder.iconView.setImageResource(R.drawable.contact_head_group);
		// A group whose name equals the fixed generic label shows its default name instead. Any
		// other name is trimmed, so "  Sales " shows as "Sales".
		holder.nameText.setText(group.getGroupName().equals("群聊") ? group.getDefaultName() : group.getGroupName().trim());
		// The badge is set both ways on each bind because a recycled row may still show it from
		// another group.
		if(IMHelper.isSpecialGroup(group.getImGroupId())){
			holder.businessIcon.setVisibility(View.VISIBLE);
		}else{
			holder.businessIcon.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public class GroupViewHolder{
		ImageView iconView;
		TextView nameText;
		ImageView businessIcon;
	}
	
	/**
	 * 更新群组列表并刷新界面
	 */
	public void updateGroups(List<IMGroup> groups){
		this.groups = groups;
		notifyDataSetChanged();
	}
}
