/*
 * Binds a list of IMUser contacts to rows of a letter-grouped contact list, with name, summary,
 * avatar, a section header and a dial button per row. getView drives each row: it reuses a
 * ViewHolder cached in the row's tag and uses the section methods to decide whether this row is
 * the first with its first character. It picks the avatar source and the phone click behavior from
 * the user's type and classification. updateListView swaps the backing list and asks for a redraw.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.sales.R;
import com.talnodex.user.IMUser;
import com.talnodex.user.register.ImageUrlHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class IMContactAdapter extends BaseAdapter implements SectionIndexer {
	private Context mContext;
	private List<IMUser> list = null;
    private DisplayImageOptions mOptions;
    /**
     * When true, the phone icon is hidden in each row this adapter binds.
     */
    private boolean mIsGroupAt;

	public IMContactAdapter(Context mContext, List<IMUser> list,DisplayImageOptions diOptions,boolean isGroupAt) {
		this.mContext = mContext;
		this.list = list;
        mOptions = diOptions;
        mIsGroupAt = isGroupAt;
        SOSApplication.getInstance().getGroupMap();
    }

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 *
	 * @param list
	 */
	public void updateListView(List<IMUser> list) {
		// Only the reference is stored, so later changes the caller makes to this list show after
		// a redraw is requested.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// Row ids are positions, so they do not stay with a user when the list changes.
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
        final IMUser user = list.get(position);
        if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.contact_member_with_letter_item, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.contact_name);
			viewHolder.tvDepartment = (TextView) view.findViewById(R.id.contact_department);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.ivPhone = (ImageView) view.findViewById(R.id.contact_telephone_img);
            viewHolder.ivHeadImg = (ImageView) view.findViewById(R.id.contact_head_img);
			view.setTag(viewHolder);
        } else {
			viewHolder = (ViewHolder) view.getTag();
		}
        if(mIsGroupAt){
            viewHolder.ivPhone.setVisibility(View.INVISIBLE);
        }

		// The section is the first character's code. For example, with rows 'A', 'B', 'B', row 1
		// gets section 66. getPositionForSection(66) returns 1, so row 1 shows the header and row
		// 2 hides it.
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
            String sortStr=list.get(position).getSortLetter();
            // An empty sort letter falls back to a fixed group label.
            if(TextUtils.isEmpty(sortStr)){
                sortStr="群聊";
            }
			viewHolder.tvLetter.setText(sortStr);
        } else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvTitle.setText(this.list.get(position).getName());
		viewHolder.tvDepartment.setText(this.list.get(position).getSummary());
		// Groups show a bundled drawable through the image loader, and other users load their icon
		// URL from ImageUrlHelper.
		if(user instanceof IMGroup){
			SOSApplication.getGlobalImageLoader().displayImage("drawable://" + R.drawable.contact_head_group, viewHolder.ivHeadImg, mOptions);
		}else{
			SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(user.getIcon()), viewHolder.ivHeadImg, mOptions);
		}
		// Only classification 0 gets a dial listener. Other rows clear the listener so a recycled
		// view does not keep the handler of an earlier user.
		if(user.getClassification()== 0) {
			viewHolder.ivPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the dialer with the number filled in rather than placing the call.
					// NEW_TASK lets this start from a non-Activity context.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((IMFriend) user).getTelephone()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
		} else {
			viewHolder.ivPhone.setOnClickListener(null);
			viewHolder.ivPhone.setClickable(false);
		}
		return view;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		TextView tvDepartment;
        ImageView ivPhone;
        ImageView ivHeadImg;
	}

	@Override
	public int getSectionForPosition(int i) {
        // The char widens to int, so a section number is the character's code.
        char first = list.get(i).getFirstChar();
        return first;
    }

	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
            char first = list.get(i).getFirstChar();
            if (first == section) {
				return i;
			}
		}

		// Returns -1 when no row starts with that character; no row position equals it, so no
		// header is shown.
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
