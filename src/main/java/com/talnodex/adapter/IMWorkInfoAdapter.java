/*
 * Renders a feed of work posts. For each IMWorkInfo row it fills in the author, type and message
 * text, a day header, an optional card, the likers, the comments and a picture grid. The day
 * header comes from comparing each row's date with the row above and with nowMillis, a reference
 * time taken at construction and again on every notifyDataSetChanged. Clicks on cards, comments,
 * the comment button and pictures go to the OnItemActionListener set through setListener. Each
 * handler reads the row index back from a tag on the clicked view, so it stays correct when rows
 * are recycled.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.sales.R;
import com.talnodex.util.DateUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 工作动态的通用适配器
 */
public class IMWorkInfoAdapter extends BaseAdapter {
    private List<IMWorkInfo> infos;
    private Context context;
    private OnItemActionListener listener;
    private boolean enabled = true;
    /**
     * Reference time for the 今天/昨天 labels. It stays fixed between notifications, so every row
     * bound in one pass is compared against the same moment.
     */
    private long nowMillis;

    public IMWorkInfoAdapter(Context context, List<IMWorkInfo> infos) {
        this.context = context;
        this.infos = infos;
        nowMillis = System.currentTimeMillis();
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return infos == null ? 0 : infos.size();
    }

    @Override
    public Object getItem(int position) {
        return getInfo(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    public IMWorkInfo getInfo(int position) {
        // Returns null while no list is set; an index outside the list still throws from List.get.
        return infos == null ? null : infos.get(position);
    }


    public void setInfos(List<IMWorkInfo> infos) {
        this.infos = infos;
    }


    /**
     * Takes a new reference time before redrawing, so labels shown after the notification are
     * measured against the current day.
     */
    @Override
    public void notifyDataSetChanged() {
        nowMillis = System.currentTimeMillis();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The row's views are looked up once at inflation and cached in a ViewHolder stored as the
        // row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_im_work_personal, null);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
            holder.dayText = (TextView) convertView.findViewById(R.id.tv_day);
            holder.monthText = (TextView) convertView.findViewById(R.id.tv_month);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            holder.verticalLine = (TextView) convertView.findViewById(R.id.tv_vertical_line);
            holder.messageText = (TextView) convertView.findViewById(R.id.tv_message);
            holder.picGrid = (GridView) convertView.findViewById(R.id.gv_pic);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.commentButton = (ImageView) convertView.findViewById(R.id.btn_comment);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.ll_message);
            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment);
            holder.fabulousLayout = (LinearLayout) convertView.findViewById(R.id.ll_fabulous);
            holder.fabulousNamesText = (TextView) convertView.findViewById(R.id.tv_fabulous_name);
            holder.messageLine = (ImageView) convertView.findViewById(R.id.iv_message_line);
            holder.cardLayout = (LinearLayout) convertView.findViewById(R.id.ll_card);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IMWorkInfo info = infos.get(position);
        holder.nameText.setText(info.getNickname());
        holder.typeText.setText(info.getTypeStr());
        // The vertical separator beside the type text is hidden when there is no type, so no lone
        // divider follows the name.
        if (TextUtils.isEmpty(info.getTypeStr())) {
            holder.verticalLine.setVisibility(View.GONE);
        } else {
            holder.verticalLine.setVisibility(View.VISIBLE);
        }

        if (com.talnodex.util.StringUtils.isEmpty(info.getMessage())) {
            holder.messageText.setVisibility(View.GONE);
        } else {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(info.getMessage());
        }

        // Both dates are reduced to yyyy-MM-dd strings, so the day comparisons below ignore the
        // time of day.
        long currentTime = info.getCreateon();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date(nowMillis);
        String currentDateStr = formatter.format(currentDate);
        String showDateStr = formatter.format(new Date(currentTime));

        // dayDiff stays -1 for the first row, which forces a header there. Later rows get the day
        // difference from the row above, and 0 (same day) hides the header.
        int dayDiff = -1;
        if (position > 0) {
            String prevDateStr = formatter.format(new Date(infos.get(position - 1).getCreateon()));
            dayDiff = DateUtil.daysBetween(showDateStr, prevDateStr);
        }
        holder.timeText.setText(IMHelper.formatConversationTime(Long.valueOf(info.getCreateon())));


        // For a row that starts a new day, daysBetween against the reference date picks the label:
        // 0 gives 今天, 1 gives 昨天, and anything else shows day and month separately. For example, a
        // post from 5 March shows 05 and 3月, since Date.getMonth counts from 0.
        if (dayDiff != 0) {
            int daysBetween = DateUtil.daysBetween(currentDateStr, showDateStr);
            if (daysBetween == 0) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText("今天");
                holder.dayText.setVisibility(View.GONE);
                holder.monthText.setVisibility(View.GONE);
            } else if (daysBetween == 1) {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText("昨天");
                holder.dayText.setVisibility(View.GONE);
                holder.monthText.setVisibility(View.GONE);
            } else {
                holder.dateText.setVisibility(View.GONE);
                holder.dayText.setVisibility(View.VISIBLE);
                holder.monthText.setVisibility(View.VISIBLE);
                holder.dayText.setText(String.format("%02d", new Date(currentTime).getDate()));
                holder.monthText.setText(String.valueOf(new Date(currentTime).getMonth() + 1) + "月");
            }

        } else {
            holder.dateText.setVisibility(View.GONE);
            holder.dayText.setVisibility(View.GONE);
            holder.monthText.setVisibility(View.GONE);
        }

        // The card container is emptied on every bind because a recycled row still holds the
        // previous item's card. Its tag carries the row index for the card click handler.
        holder.cardLayout.removeAllViews();
        holder.cardLayout.setTag(position);
        View newCard = info.getNewCard(holder.cardLayout);
        // When getNewCard returns null, the row falls back to the item's card title view and the
        // whole container becomes clickable.
        if (newCard == null) {
            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Handlers call the listener without a check, so setListener must have been
                    // called before rows can be clicked.
                    listener.onCardClick((Integer) v.getTag(), v);
                }
            });

            if (info.getllCardTitle() != null) {
                // A View can have only one parent, and addView throws if it already has one. The
                // title view may still be inside the container of an earlier bind, so that
                // container is emptied first.
                if (info.getllCardTitle().getParent() != null) {
                    ((LinearLayout) info.getllCardTitle().getParent()).removeAllViews();
                }
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                holder.cardLayout.addView(info.getllCardTitle(), params);
            }

        } else {
            holder.cardLayout.addView(newCard);
        }

        // 点赞
        String fabulousName = "";
        boolean haveFabulous = false;
        List<IMWorkComment> fabulous = info.getFabulous();
        if (fabulous != null && fabulous.size() != 0) {
            haveFabulous = true;
            holder.fabulousLayout.setVisibility(View.VISIBLE);
            // Likers' nicknames are joined with a full-width comma between them and none after the
            // last, so A, B, C gives A，B，C.
            for (int i = 0; i < fabulous.size(); i++) {
                if (i == fabulous.size() - 1) {
                    fabulousName += fabulous.get(i).getNickname();
                } else {
                    fabulousName += fabulous.get(i).getNickname() + "，";
                }
            }
        } else {
            holder.fabulousLayout.setVisibility(View.GONE);
        }
        // The text is set even when there are no likes, which clears names left over from a
        // recycled row.
        holder.fabulousNamesText.setText(fabulousName);

        // 评论
        holder.commentLayout.removeAllViews();
        boolean haveComment = false;
        List<IMWorkComment> comment = info.getComment();
        LinearLayout.LayoutParams layoutParams = null;
        if (comment != null && comment.size() != 0) {
            holder.messageLine.setVisibility(View.VISIBLE);
            haveComment = true;
            // Each comment view is tagged with the row index and comment index as text. For
            // example, 3,1 marks the second comment of row 3, and the click handler splits it back
            // into two ints for onReplyClick.
            for (int i = 0; i < comment.size(); i++) {
                View commentView = IMWorkAdapter.buildCommentView(context, comment, i);
                commentView.setTag(position + "," + i);
                commentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        String tag = (String) v.getTag();
                        String[] split = tag.split(",");
                        listener.onReplyClick(Integer.parseInt(split[0]), Integer.parseInt(split[1]), v);
                    }
                });
                holder.commentLayout.addView(commentView);
            }
            // The layout params are fetched only when comments exist, so the margin change below
            // applies to the comment block only in that case.
            layoutParams = (LinearLayout.LayoutParams) holder.commentLayout.getLayoutParams();
        }

        // The like-and-comment box is hidden only when the post has neither.
        if (!haveFabulous && !haveComment) {
            holder.messageLayout.setVisibility(View.GONE);
        } else {
            holder.messageLayout.setVisibility(View.VISIBLE);
        }

        // When a post has both likes and comments, the divider shows and the comments sit flush
        // below it. Otherwise the divider is hidden and a -10 dp top margin pulls the comments up.
        // This overrides the VISIBLE set while the comments were built.
        if (haveFabulous && haveComment) {
            holder.messageLine.setVisibility(View.VISIBLE);
            if (layoutParams != null) {
                layoutParams.topMargin = 0;
                holder.commentLayout.setLayoutParams(layoutParams);
            }
        } else {
            holder.messageLine.setVisibility(View.GONE);
            if (layoutParams != null) {
                layoutParams.topMargin = DensityUtil.dip2px(context, -10.0f);
                holder.commentLayout.setLayoutParams(layoutParams);
            }
        }


        // The comment button carries its row index in its tag, and each bind replaces the button's
        // previous listener.
        holder.commentButton.setTag(position);
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                listener.onCommentClick((Integer) v.getTag(), v);
            }
        });


        List<String> picPath = info.getPicPath();
        // 图片
        if (picPath == null || picPath.size() == 0) {
            holder.picGrid.setVisibility(View.GONE);
        } else {
            holder.picGrid.setVisibility(View.VISIBLE);
            // A transparent selector removes the grid's default press highlight.
            holder.picGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // A new PicGridAdapter is built from this item's picture paths on every bind.
            PicGridAdapter picAdapter = new PicGridAdapter(context, info.getPicPath());
            holder.picGrid.setAdapter(picAdapter);
            // Inside onItemClick, position is the picture's index in the grid; the row index comes
            // from the grid tag set here.
            holder.picGrid.setTag(position);
            holder.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    VdsAgent.onItemClick(this, parent, view, position, id);
                    listener.onPicClick((Integer) parent.getTag(), parent, view, position, id);
                }
            });
        }

        return convertView;
    }

    /**
     * Callbacks for taps inside a row. Each position argument is the row's index in the list, read
     * back from a view tag.
     */
    public interface OnItemActionListener {
        /**
         * 回复别人的评论
         */
        void onReplyClick(int position, int commentIndex, View comment);

        /**
         * 点击评论
         */
        void onCommentClick(int position, View v);

        /**
         * 点击图片
         */
        void onPicClick(int position, AdapterView<?> parent, View view, int index, long id);

        /**
         * 点击卡片
         */
        void onCardClick(int position, View view);

    }

    /**
     * Views of one row, found once at inflation and stored as the row's tag.
     */
    public class ViewHolder {
        TextView dateText;
        TextView dayText;
        TextView monthText;
        TextView nameText;
        TextView typeText;
        TextView verticalLine;
        TextView messageText;
        GridView picGrid;
        TextView timeText;
        ImageView commentButton;
        LinearLayout messageLayout;
        LinearLayout fabulousLayout;        // 点赞的容器
        TextView fabulousNamesText;            // 点赞的人员名字
        LinearLayout commentLayout;            // 评论
        ImageView messageLine;                // 点赞和评论的分割线
        LinearLayout cardLayout;            // 卡片显示
    }

}
