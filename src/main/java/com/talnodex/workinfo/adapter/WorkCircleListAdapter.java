/*
 * Binds a list of WorkInfo posts to feed rows. Each row shows the author's avatar and name, a type
 * label, optional text and a relative time, plus an optional embedded card view, a likes line,
 * inflated comment rows and a picture grid. getView inflates workcircle_item once per recycled row
 * and caches its child views in a ViewHolder tag, then rebinds every part from the WorkInfo at
 * that position. Taps on the avatar, comment button, pictures and card are forwarded to the
 * IWorkAdapterOnclickListener installed through adapterListener. The avatar, comment and picture
 * handlers call it directly, so it needs to be installed before rows are tapped.
 */
package com.talnodex.workinfo.adapter;

import android.content.Context;
import android.graphics.Color;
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

import com.talnodex.adapter.PicGridAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.CharTools;
import com.talnodex.util.DateTool;
import com.talnodex.workinfo.entity.WorkComment;
import com.talnodex.workinfo.entity.WorkInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class WorkCircleListAdapter extends BaseAdapter {

    private Context mContext;
    private DisplayImageOptions mOptions;
    private List<WorkInfo> mData;
    /**
     * Flag that outside code can read and set; getView does not consult it.
     */
    private boolean isCheck = true;

    private IWorkAdapterOnclickListener mListener;

    public WorkCircleListAdapter(Context context, List<WorkInfo> data) {
        mContext = context;
        mData = data;
        // Display options for avatars come from the application singleton and are shared by every
        // row.
        mOptions = SOSApplication.getInstance().getMessageHeadOption();
    }

    public void adapterListener(IWorkAdapterOnclickListener listener){
        mListener = listener;
    }

    /**
     * Callbacks for row taps. Positions are adapter positions, except in onItemPicClick, where
     * parentId is the row position and position is the picture index inside that row's grid.
     */
    public interface IWorkAdapterOnclickListener{
        public void onItemUserClick(int position, View view);
        public void onItemCommentClick(int position, View view);
        public void onItemPicClick(int parentId, AdapterView<?> parent, View view, int position, long id);
        public void showDetail(int position);
    }

    @Override
    public int getCount() {
        // Treats a missing list as empty, so the list view shows no rows.
        return mData == null || mData.isEmpty() ? 0 : mData.size();
    }

    @Override
    public WorkInfo getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<WorkInfo> getData() {
        return mData;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    /**
     * Clears the held list in place, so the same list object passed to the constructor or setData
     * is emptied too; notifyDataSetChanged is not called here.
     */
    public void clear() {
        if (mData != null) {
            mData.clear();
        }
    }

    /**
     * Replaces the backing list reference without calling notifyDataSetChanged.
     */
    public void setData(List<WorkInfo> data) {
        mData = data;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById. commentView, tvCommentName
     * and tvCommentCon are not filled at inflation; they are overwritten for each comment row
     * built in getView.
     */
    public class ViewHolder {
        View commentView;
        ImageView ivIcon;
        LinearLayout llCard;
        TextView tvName;
        TextView tvType;
        ImageView btnComment;
        TextView tvMessage;
        GridView gvPic;
        TextView tvTime;

        LinearLayout llMessage;
        LinearLayout llComment, llFabulous;
        ImageView ivMessageLine;
        TextView tvFabulousName, tvCommentName, tvCommentCon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the root layout parameters of workcircle_item are
            // not resolved against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.workcircle_item, null);

            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
            viewHolder.gvPic = (GridView) convertView.findViewById(R.id.gv_pic);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.btnComment = (ImageView) convertView.findViewById(R.id.btn_comment);
            viewHolder.llMessage = (LinearLayout) convertView.findViewById(R.id.ll_message);
            viewHolder.llComment = (LinearLayout) convertView.findViewById(R.id.ll_comment);
            viewHolder.llFabulous = (LinearLayout) convertView.findViewById(R.id.ll_fabulous);
            viewHolder.tvFabulousName = (TextView) convertView.findViewById(R.id.tv_fabulous_name);
            viewHolder.ivMessageLine = (ImageView) convertView.findViewById(R.id.iv_message_line);
            viewHolder.llCard=(LinearLayout)convertView.findViewById(R.id.ll_card);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps its holder in the tag. The code below resets visibility, text,
            // child views and listeners so the previous post's content does not show through.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        WorkInfo data = mData.get(position);
        SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(data.avatar),
                viewHolder.ivIcon, mOptions);
        // The position travels in the view's tag and is read back in the click handler.
        viewHolder.ivIcon.setTag(position);
        viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemUserClick((Integer) v.getTag(), v);
            }
        });
        viewHolder.tvName.setText(data.nickname);
        // Concatenating with an empty string turns whatever getType returns into a String before
        // it reaches setText.
        viewHolder.tvType.setText("" + data.getType());
        String message = data.message;
        // Text that CharTools.isNull reports as empty hides the message view entirely instead of
        // leaving a blank line.
        if (CharTools.isNull(message)) {
            viewHolder.tvMessage.setVisibility(View.GONE);
        } else {
            viewHolder.tvMessage.setVisibility(View.VISIBLE);
            viewHolder.tvMessage.setText(message);
        }

        long currenttime = System.currentTimeMillis();
        long timeitem = data.createTime;
        // Elapsed time is measured against the clock at bind time, so the label only changes when
        // the row is rebound.
        String time = getTime(currenttime, timeitem);
        viewHolder.tvTime.setText(time);

        // Clearing first drops any card this recycled row held for another post.
        viewHolder.llCard.removeAllViews();
        if (data.cardView != null) {
            viewHolder.llCard.setVisibility(View.VISIBLE);
            // A view can have only one parent, and addView throws if it already has one, so the
            // card is detached from its previous container first. removeAllViews clears every
            // child of that old container, not only the card.
            if (data.cardView.getParent() != null) {
                ((ViewGroup) data.cardView.getParent()).removeAllViews();
            }
            viewHolder.llCard.addView(data.cardView);
        } else {
            viewHolder.llCard.setVisibility(View.GONE);
        }

        // 点赞
        boolean isFabulous = false;
        boolean isComment = false;
        String fabulousMessage = "";
        List<WorkComment> fabulous = data.fabulous;
        if (fabulous != null && !fabulous.isEmpty()) {
            viewHolder.llFabulous.setVisibility(View.VISIBLE);
            isFabulous = true;

            // Nicknames are joined with a full-width comma and no trailing separator; likers A, B
            // and C give A，B，C.
            int len = fabulous.size();
            for (int i = 0; i < len; i++) {
                if (i == fabulous.size() - 1) {
                    fabulousMessage += fabulous.get(i).getNickname();
                } else {
                    fabulousMessage += fabulous.get(i).getNickname()
                            + "，";
                }
            }
        } else {
            viewHolder.llFabulous.setVisibility(View.GONE);
        }
        viewHolder.tvFabulousName.setText(fabulousMessage);

        // 评论
        viewHolder.llComment.removeAllViews();
        // Comment rows are rebuilt from scratch on every bind: one layout_comment view per
        // comment, inflated with attachToRoot false and then added explicitly. Three comments give
        // three child rows, each showing the nickname, a full-width colon and the message.
        List<WorkComment> comment = data.comment;
        if (comment != null && !comment.isEmpty()) {
            isComment = true;

            int len = comment.size();
            for (int i = 0; i < len; i++) {
                viewHolder.commentView = LayoutInflater.from(mContext).inflate(
                        R.layout.layout_comment, viewHolder.llComment, false);
                viewHolder.tvCommentName = (TextView) viewHolder.commentView
                        .findViewById(R.id.tv_comment_name);
                viewHolder.tvCommentCon = (TextView) viewHolder.commentView
                        .findViewById(R.id.tv_comment_con);

                viewHolder.tvCommentName.setText(comment.get(i)
                        .getNickname() + "：");
                viewHolder.tvCommentCon.setText(comment.get(i)
                        .getMessage());
                viewHolder.llComment.addView(viewHolder.commentView);
            }
        }

        // The shared container shows when either likes or comments exist. The divider shows only
        // when both do, so likes without comments show the container but no line.
        if (isFabulous || isComment) {
            viewHolder.llMessage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.llMessage.setVisibility(View.GONE);
        }

        if (isFabulous && isComment) {
            viewHolder.ivMessageLine.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivMessageLine.setVisibility(View.GONE);
        }

        viewHolder.btnComment.setTag(position);
        viewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the captured position rather than the tag set on the button just above.
                mListener.onItemCommentClick(position, v);
            }

        });

        List<String> paths = data.picPath;
        if (paths == null || paths.size() == 0) {
            viewHolder.gvPic.setVisibility(View.GONE);
        } else {
            viewHolder.gvPic.setVisibility(View.VISIBLE);
            // A transparent selector hides the grid's default pressed highlight.
            viewHolder.gvPic.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // A fresh PicGridAdapter is built on each bind from this post's paths.
            PicGridAdapter adapter = new PicGridAdapter(mContext, data.picPath);
            viewHolder.gvPic.setAdapter(adapter);
            viewHolder.gvPic.setTag(position);
            viewHolder.gvPic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                   // The inner position parameter shadows the row position: here it is the tapped
                   // picture's index, while the row position comes from the grid tag set above.
                   mListener.onItemPicClick((Integer)parent.getTag(), parent, view, position, id);
                }

            });
        }

        // Only posts with startNext make the card tappable. Clearing the listener otherwise stops
        // a recycled row from opening the previous post's detail.
        if(data.startNext){
            viewHolder.llCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mListener!=null)
                        mListener.showDetail(position);
                }
            });

        }else{
            viewHolder.llCard.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Builds a relative label from the minute difference DateTool.differMinute gives between post
     * time and now. 0 gives 刚刚 (just now) and 1 to 59 give N分钟前 (N minutes ago). Under 1440 gives
     * DateTool's hour difference with 小时前 (hours ago), so 150 minutes lands in the hour branch.
     * From 1440 on, a differDay result of 1 gives 昨天 (yesterday) and any other count N gives N天前
     * (N days ago).
     */
    private String getTime(long currenttime, long timeitem) {

        String strTime = "";

        long timereality = DateTool.differMinute(timeitem, currenttime);

        if (timereality < 60) {
            if (timereality == 0) {
                strTime = "刚刚";
            } else {
                strTime = timereality + "分钟前";
            }
        } else if (timereality >= 60 && timereality < 24 * 60) {
            strTime = DateTool.differHours(timeitem, currenttime)
                    + "小时前";
        } else if (timereality >= 24 * 60) {
            int day = DateTool.differDay(timeitem, currenttime);
            if (day == 1) {
                strTime = "昨天";
            } else {
                strTime = day + "天前";
            }
        }
        return strTime;
    }
}
