/*
 * Flattens a map of search results, keyed by section title, into one list of header rows and
 * result rows. buildItems walks three fixed keys in a set order and adds a header and then that
 * key's results for each key the map holds. Keys other than these three are ignored. getView
 * inflates a header or item layout by row type and fills in the name, description and avatar.
 * setGroups replaces the map, rebuilds the rows and refreshes the view.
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
import com.talnodex.entity.SearchResult2;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactSearchAdapter extends BaseAdapter {

	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_ITEM = 1;

	/**
	 * Two view types let the list recycle header rows and result rows in separate pools, and
	 * getViewTypeCount reports this length of 2.
	 */
	public static final int[] viewTypes = { TYPE_SECTION_HEADER, TYPE_ITEM };

	private ArrayList<SearchResult2> items;

	private Context context;

	private LayoutInflater inflater;

	private HashMap<String, ArrayList<SearchResult2>> groups;

	public ContactSearchAdapter(Context context,
			HashMap<String, ArrayList<SearchResult2>> groups) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		// items has to exist before the list first calls getCount.
		buildItems();
	}

	private void buildItems() {

		items = new ArrayList<SearchResult2>();

		// 按通讯录、群聊、客户的顺序分组
		addSection(items, "通讯录");
		addSection(items, "群聊");
		addSection(items, "客户");

	}

	private void addSection(ArrayList<SearchResult2> items, String key) {
		// A key that is absent adds no header, so its section disappears. A key mapped to an empty
		// list still adds a header with nothing under it.
		if (groups.containsKey(key)) {
			items.add(new SearchResult2(TYPE_SECTION_HEADER, key));
			items.addAll(groups.get(key));
		}
	}

	@Override
	public int getViewTypeCount() {
		return viewTypes.length;
	}

	@Override
	public int getItemViewType(int position) {
		// Only type 0 is a header. Any other value, such as 5, is treated as an item.
		return items.get(position).getType() == 0 ? TYPE_SECTION_HEADER : TYPE_ITEM;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ContactViewHolder {
		TextView sectionText;

		ImageView iconView;

		TextView nameText;

		TextView descText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResult2 result = this.items.get(position);
		ContactViewHolder holder = null;
		// Since view types are reported separately, a recycled convertView always comes from a row
		// of the same type, so the holder it carries has the fields this branch uses.
		if (convertView == null) {
			holder = new ContactViewHolder();
			if (result.getType() == TYPE_SECTION_HEADER) {
				convertView = inflater.inflate(R.layout.search_list_type,
						parent, false);
				holder.sectionText = (TextView) convertView
						.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				convertView = inflater.inflate(R.layout.search_list_item,
						parent, false);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_title);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.descText = (TextView) convertView
						.findViewById(R.id.tv_desc);
				convertView.setTag(holder);
			}
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		if (result.getType() == TYPE_SECTION_HEADER) {
			holder.sectionText.setText(result.getName());
		} else {

			// The display name wins when present, and the raw name is the fallback.
			if (result.getDisplayName() != null) {
				holder.nameText.setText(result.getDisplayName());
			} else {
				holder.nameText.setText(result.getName());
			}

			// The matched description takes priority over the plain description. With neither, the
			// text is set to GONE so the row shrinks, and each branch sets visibility because rows
			// are recycled.
			if (result.getMatchedDescription() != null) {
				holder.descText.setText(result.getMatchedDescription());
				holder.descText.setVisibility(View.VISIBLE);
			} else if (result.getDescription() != null) {
				holder.descText.setText(result.getDescription());
				holder.descText.setVisibility(View.VISIBLE);
			} else {
				holder.descText.setVisibility(View.GONE);
			}

			// Picks the placeholder avatar style by data kind: groups use the last chat head icon,
			// customer conversations look one up by customer code, and everything else looks one
			// up by the result name.
			int chatHeadType = 0;
			Object object = result.getData();
			if (object instanceof IMGroup)
				chatHeadType = IMHelper.getLastChatHeadIcon();
			else if (object instanceof CustomerConversation) {
				String code = ((CustomerConversation) object).getCustomerCode();
				chatHeadType = IMHelper.getCustomerHeadIcon(code);
			} else {
				String member = result.getName();
				chatHeadType = IMHelper.getChatHeadIcon(member);
			}
			
			// The avatar size is 40dp converted to pixels for this device, so for example 80px at
			// density 2.
			SOSApplication.getGlobalImageLoader().displayImage(result.getImageUrl(), holder.iconView,
					ImageOptionsUtil.getHeadOptions(DensityUtil.dip2px(context, 40f),
							chatHeadType));
		}

		return convertView;
	}

	/**
	 * buildItems must run before notifyDataSetChanged so the view re-reads the new rows.
	 */
	public void setGroups(HashMap<String, ArrayList<SearchResult2>> groups) {
		this.groups = groups;
		buildItems();
		notifyDataSetChanged();
	}

}
