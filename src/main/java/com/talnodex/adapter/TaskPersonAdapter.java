package com.talnodex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.TaskPerson;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The report persons of a work task in a grid: head picture and name. While editable (the
 * default), the last entry is the add tile, whose head url is a drawable id.
 */
public class TaskPersonAdapter extends BaseAdapter {

	private final Context context;
	private List<TaskPerson> persons = new ArrayList<TaskPerson>();
	private boolean editable = true;

	public TaskPersonAdapter(Context context) {
		this.context = context;
	}

	public void setPersons(List<TaskPerson> persons) {
		this.persons = persons == null ? new ArrayList<TaskPerson>() : persons;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public int getCount() {
		return persons.size();
	}

	@Override
	public Object getItem(int position) {
		return persons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.apply_persons_item, null);
		}
		ImageView head = (ImageView) convertView.findViewById(R.id.persons_header);
		TextView name = (TextView) convertView.findViewById(R.id.persons_name);
		TaskPerson person = persons.get(position);
		if (editable && position == persons.size() - 1) {
			head.setImageResource(Integer.parseInt(person.getHeadUrl()));
			name.setVisibility(View.GONE);
		} else {
			name.setVisibility(View.VISIBLE);
			name.setText(person.getName());
			String url = TextUtils.isEmpty(person.getHeadUrl()) ? null : ImageUrlHelper.getImageUrl(person.getHeadUrl());
			SOSApplication.getGlobalImageLoader().displayImage(url, head,
					ImageOptionsUtil.getHeadOptions(DensityUtil.dip2px(context, 48f),
							IMHelper.getChatHeadIcon(person.getLoginId())));
		}
		return convertView;
	}
}
