/*
 * Binds a list of work posts (IMWorkInfo) to list rows that show the author, type, message, a
 * relative age, a date header, attached card views, a likers line, comment rows and a picture
 * grid. getView reuses a ViewHolder kept in the row's tag, but rebuilds cards and comments from
 * scratch on each bind because a recycled row may still hold another post's children. Every row's
 * age and date header is measured against one shared instant, currentTime, which is set in the
 * constructor and refreshed by notifyDataSetChanged. Clicks on the details button, comment button,
 * single comments and picture cells are passed, with the row position, to the listener set through
 * adapterListener, so it must be registered before any row can be clicked.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.application.SOSApplication;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.util.Tools;
import com.talnodex.sales.R;
import com.talnodex.util.CharTools;
import com.talnodex.util.DateTool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IMWorkPersonalAdapter extends BaseAdapter {

	private Context mContext;
	private List<IMWorkInfo> mData;
	private boolean isCheck = true;
	private DisplayImageOptions mOptions;
	/**
	 * Reference instant for all "ago" texts and today/yesterday headers, so rows drawn in one pass
	 * agree with each other.
	 */
	private long currentTime;
	private IMWorkPersonalAdapterOnclickListener mListener;
	/**
	 * Registers the callback that all four click handlers in getView call directly.
	 */
	public void  adapterListener(IMWorkPersonalAdapterOnclickListener listener){
		mListener = listener;
	}

	public IMWorkPersonalAdapter(Context context, List<IMWorkInfo> data) {
		this.mContext = context;
		this.mData = data;
		this.mOptions = SOSApplication.getInstance().getMessageHeadOption();
		currentTime = System.currentTimeMillis();
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public IMWorkInfo getItem(int position) {
		return mData == null ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public List<IMWorkInfo> getData() {
		return mData;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	/**
	 * Empties the list the caller passed in, because the adapter keeps that same reference; it
	 * does not refresh the view by itself.
	 */
	public void clear() {
		if (mData != null) {
			mData.clear();
		}
	}

	/**
	 * Only swaps the reference; rows are redrawn after notifyDataSetChanged.
	 */
	public void setData(List<IMWorkInfo> data) {
		this.mData = data;
	}
	/**
	 * The clock is refreshed before the superclass triggers redraws, so the redrawn rows compute
	 * their ages against the current time.
	 */
	public void notifyDataSetChanged() {
		currentTime = System.currentTimeMillis();
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Standard holder pattern: child views are looked up once per inflated row and then reused
		// from the tag.
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_im_work_personal, null);
			vh.ivDate = (TextView) convertView.findViewById(R.id.tv_date);
			vh.ivDay = (TextView) convertView.findViewById(R.id.tv_day);
			vh.ivMonth = (TextView) convertView.findViewById(R.id.tv_month);
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			vh.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
			vh.gvPic = (GridView) convertView.findViewById(R.id.gv_pic);
			vh.btnDetails = (TextView) convertView
					.findViewById(R.id.tv_details);
			vh.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			vh.btnComment = (ImageView) convertView
					.findViewById(R.id.btn_comment);
			vh.llMessage = (LinearLayout) convertView
					.findViewById(R.id.ll_message);
			vh.llComment = (LinearLayout) convertView
					.findViewById(R.id.ll_comment);
			vh.llFabulous = (LinearLayout) convertView
					.findViewById(R.id.ll_fabulous);
			vh.tvFabulousName = (TextView) convertView
					.findViewById(R.id.tv_fabulous_name);
			vh.ivMessageLine = (ImageView) convertView
					.findViewById(R.id.iv_message_line);
			vh.llCard = (LinearLayout) convertView.findViewById(R.id.ll_card);
			vh.llCardDetails = (LinearLayout) convertView
					.findViewById(R.id.ll_card_details);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final IMWorkInfo data = mData.get(position);

		vh.tvName.setText(data.getNickname());
		vh.tvType.setText(data.getTypeStr() + "");
		if (CharTools.isNull(data.getMessage())) {
			vh.tvMessage.setVisibility(View.GONE);
		} else {
			vh.tvMessage.setVisibility(View.VISIBLE);
			vh.tvMessage.setText(data.getMessage());
		}

		// Both instants are reduced to yyyy-MM-dd strings, so the day difference counts calendar
		// dates rather than 24-hour spans.
		long time = data.getCreateon();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = sdf.format(new Date(currentTime));
		String posDate = sdf.format(new Date(time));

		String strTime = "";
		// Under 60 minutes shows minutes, 60 to 1439 shows hours, and 1440 or more shows calendar
		// days, with a difference of 1 shown as "昨天". For example, 23:00 yesterday seen at 01:00
		// is 120 minutes, so it shows hours even though the date changed.
		long minute = DateTool.differMinute(time, currentTime);
		if (minute < 60) {
			strTime = minute + "分钟前";
		} else if (minute >= 60 && minute < 24 * 60) {// 小于24小时显示小时

			strTime = DateTool.differHours(time, currentTime) + "小时前";
		} else if (minute >= 24 * 60) {// 大于24小时 显示天数

			int day = DateTool.differDate(currentDate,
					posDate);
			if (day == 1) {
				strTime = "昨天";
			} else {
				strTime = day + "天前";
			}
		} 
		vh.tvTime.setText(strTime);

		// -1 makes the first row always get a header, because there is no previous row to compare
		// with.
		int lastOff = -1;

		// A row shows a header only when its date differs from the previous row's date, so a run
		// of same-day posts gets one header at the top.
		if (position > 0) {
			String lastDate = sdf.format(new Date(mData.get(position - 1)
					.getCreateon()));

			lastOff = DateTool.differDate(posDate,
					lastDate);
		}
		if (lastOff != 0) {
			int off = DateTool.differDate(currentDate,
					posDate);

			// Offset 0 shows "今天" and offset 1 shows "昨天". Older posts show a two-digit day and a
			// month, for example "05" and "3月" for 5 March, where getMonth is zero-based and needs
			// +1.
			if (off == 0) {// 今天
				vh.ivDate.setVisibility(View.VISIBLE);
				vh.ivDate.setText("今天");
				vh.ivDay.setVisibility(View.GONE);
				vh.ivMonth.setVisibility(View.GONE);
			} else if (off == 1) {// 昨天
				vh.ivDate.setVisibility(View.VISIBLE);
				vh.ivDate.setText("昨天");
				vh.ivDay.setVisibility(View.GONE);
				vh.ivMonth.setVisibility(View.GONE);
			} else {
				vh.ivDate.setVisibility(View.GONE);
				vh.ivDay.setVisibility(View.VISIBLE);
				vh.ivMonth.setVisibility(View.VISIBLE);
				vh.ivDay.setText(String.format("%02d", new Date(time).getDate()));
				vh.ivMonth.setText((new Date(time).getMonth() + 1) + "月");
			}

		} else {
			vh.ivDate.setVisibility(View.GONE);
			vh.ivDay.setVisibility(View.GONE);
			vh.ivMonth.setVisibility(View.GONE);
		}

		// The position is stored in the tag and read at click time, so the handler reports this
		// row's position after the view is reused.
		vh.btnDetails.setTag(position);
		vh.btnDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onItemDetails((Integer)v.getTag());
			}
		});

		// Cleared first because a recycled row may still hold the previous post's cards.
		vh.llCard.removeAllViews();
		vh.llCardDetails.removeAllViews();
		if (data.getCard() != null) {

			// Only the first card goes into llCard and the rest go into the collapsible
			// llCardDetails, so the toggle is only useful when there are two or more cards.
			if (data.getCard().length > 1) {
				vh.btnDetails.setVisibility(View.VISIBLE);
			} else {
				vh.btnDetails.setVisibility(View.GONE);
			}

			for (int i = 0; i < data.getCard().length; i++) {
				if (data.getCard()[i] != null) {
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// Each card except the last gets a 10dp bottom gap.
					if (i != data.getCard().length - 1) {
						layoutParams.setMargins(0, 0, 0,
								Tools.dip2px(mContext, 10));
					}

					// A view can have only one parent, so a card still attached to an earlier row
					// is detached before addView; this also empties that old container of its
					// other children.
					if (((LinearLayout) data.getCard()[i].getParent()) != null) {
						((LinearLayout) data.getCard()[i].getParent())
								.removeAllViews();
					}
					if (i == 0) {
						vh.llCard.addView(data.getCard()[i], layoutParams);
					} else {
						vh.llCardDetails.addView(data.getCard()[i],
								layoutParams);
					}

				}
			}

			// The post's isDetails flag decides whether the extra cards are expanded, and the
			// button text ("收起" or "详情") follows that state.
			if (data.isDetails()) {
				vh.btnDetails.setText("收起");
				vh.llCardDetails.setVisibility(View.VISIBLE);
			} else {
				vh.btnDetails.setText("详情");
				vh.llCardDetails.setVisibility(View.GONE);
			}
		} else {
			vh.btnDetails.setVisibility(View.GONE);

		}

		// 点赞人
		String commentCon = "";
		List<IMWorkComment> fabulous = data.getFabulous();
		boolean isFabulous = false;
		boolean isComment = false;
		// The likes row is shown only for a non-null, non-empty list.
		if (fabulous != null
				&& (fabulous == null || fabulous.size() != 0)) {
			vh.llFabulous.setVisibility(View.VISIBLE);
			isFabulous = true;
		} else {
			vh.llFabulous.setVisibility(View.GONE);
		}
		// Nicknames are joined with a full-width comma and no trailing separator, for example A,
		// B, C becomes "A，B，C".
		for (int i = 0; (fabulous != null && i < fabulous.size()); i++) {
			if (i == fabulous.size() - 1) {
				commentCon += fabulous.get(i).getNickname();
			} else {
				commentCon += fabulous.get(i).getNickname() + "，";
			}
		}
		vh.tvFabulousName.setText(commentCon);

		// 评论人
		vh.llComment.removeAllViews();
		// Each comment row is built again on every bind. The holder's comment fields end up
		// pointing at the last comment only.
		List<IMWorkComment> comment = data.getComment();
		LinearLayout.LayoutParams llMessageParams = null;
		if (comment != null && (comment == null || comment.size() != 0)) {
			vh.ivMessageLine.setVisibility(View.VISIBLE);
			isComment = true;

			for (int i = 0; (comment != null && i < comment.size()); i++) {
				IMWorkComment commentData = comment.get(i);
				vh.commentView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_comment, null);
				// The tag "row,comment" is split back into two ints in onClick, for example "3,1"
				// becomes the second comment of row 3.
				vh.commentView.setTag(position + "," + i);
				vh.tvCommentName = (TextView) vh.commentView
						.findViewById(R.id.tv_comment_name);
				vh.tvCommentReplyName = (TextView) vh.commentView
						.findViewById(R.id.tv_comment_reply_name);
				vh.llCommentReply = (LinearLayout) vh.commentView
						.findViewById(R.id.ll_comment_reply);
				vh.tvCommentCon = (TextView) vh.commentView
						.findViewById(R.id.tv_comment_con);

				// An empty reply id hides the "reply to" part. Otherwise the target's nickname is
				// found by matching ids within the same comment list, and the name stays blank if
				// no match is found.
				if ("".equals(commentData.getReplyCommentId())) {
					vh.llCommentReply.setVisibility(View.GONE);
				} else {
					vh.llCommentReply.setVisibility(View.VISIBLE);
				}
				String commentReplyNick = "";
				for (int j = 0; j < comment.size(); j++) {
					if (commentData.getReplyCommentId().equals(
							comment.get(j).getId())) {
						commentReplyNick = comment.get(j).getNickname();
						break;
					}
				}
				vh.tvCommentReplyName.setText(commentReplyNick);
				vh.tvCommentName.setText(commentData.getNickname());
				vh.tvCommentCon.setText(commentData.getMessage());

				vh.commentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String[] str = v.getTag().toString().split(",");
						mListener.onItemCommentItemClick(Integer.parseInt(str[0]),Integer.parseInt(str[1]), v);
					}
				});

				vh.llComment.addView(vh.commentView);
			}
			// Layout params are read only when comments exist; while null, the margin changes
			// below are skipped.
			llMessageParams = (LinearLayout.LayoutParams) vh.llComment
					.getLayoutParams();
		}
		// The whole likes-and-comments block is hidden only when both parts are empty.
		if (!isFabulous && !isComment) {
			vh.llMessage.setVisibility(View.GONE);
		} else {
			vh.llMessage.setVisibility(View.VISIBLE);
		}
		// The divider and a zero top margin are used only when likes and comments are both shown.
		// With comments alone, a -10dp top margin pulls the comments up into the space of the
		// hidden likes row.
		if (isFabulous && isComment) {
			vh.ivMessageLine.setVisibility(View.VISIBLE);
			if (llMessageParams != null) {
				llMessageParams.topMargin = 0;
				vh.llComment.setLayoutParams(llMessageParams);
			}
		} else {
			vh.ivMessageLine.setVisibility(View.GONE);
			if (llMessageParams != null) {
				llMessageParams.topMargin = Tools.dip2px(mContext, -10);
				vh.llComment.setLayoutParams(llMessageParams);
			}
		}

		vh.btnComment.setTag(position);
		vh.btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.onItemCommentClick((Integer)v.getTag(),v);

			}
		});

		// A new PicGridAdapter is made per bind, and a ColorDrawable of 0 gives a transparent
		// selector with no press highlight.
		List<String> paths = data.getPicPath();
		if (paths != null && paths.size() != 0) {
			vh.gvPic.setVisibility(View.VISIBLE);

			vh.gvPic.setSelector(new ColorDrawable(0));
			PicGridAdapter adapter = new PicGridAdapter(mContext, data.getPicPath());
			vh.gvPic.setAdapter(adapter);
			vh.gvPic.setTag(position);
			vh.gvPic
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// The grid's tag holds the outer row position, because this callback's
							// own position is the picture index inside the grid.
							int viewPos = (Integer) parent.getTag();
							mListener.onItemPicClick(viewPos,parent,view,position,id);
						}
					});
		} else {
			vh.gvPic.setVisibility(View.GONE);
		}

		return convertView;

	}

	/**
	 * Holds one row's child views. The comment fields are overwritten for each comment inflated in
	 * getView.
	 */
	public class ViewHolder {
		TextView ivDate, ivDay, ivMonth, tvName, tvType, tvMessage, btnDetails,
				tvTime, tvFabulousName;
		GridView gvPic;
		ImageView btnComment, ivMessageLine;
		LinearLayout llMessage, llComment, llFabulous, llCard, llCardDetails,
				llCommentReply;

		View commentView;
		TextView tvCommentName, tvCommentReplyName, tvCommentCon;
	}
	
	/**
	 * Callbacks for the row's clickable parts. In each one the first int is the row position in
	 * the adapter's list.
	 */
	public interface IMWorkPersonalAdapterOnclickListener{
		void onItemDetails(int position);
		void onItemCommentClick(int position,View v);
		void onItemCommentItemClick(int position, int pos,View v);
		void onItemPicClick(int viewPos,AdapterView<?> parent,
				View view, int position, long id);
	}

}
