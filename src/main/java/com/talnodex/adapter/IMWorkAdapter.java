/*
 * Binds a list of IMWorkInfo posts to rows built from item_im_work. Each row shows avatar, name,
 * type, message, time, an optional card view, a line of liked-by nicknames, the comment list and a
 * picture grid. Row and comment indexes are stored in view tags at bind time and read back in
 * click handlers, so recycled views report the row they currently show. Clicks go to one
 * OnWorkItemClickListener, which adapterListener can fill by forwarding to an
 * IMWorkAdapterOnclickListener. A post whose user is missing from the application's friend map
 * gets a default head, a fixed name, and no avatar or comment-button listener.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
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
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.IMWorkComment;
import com.talnodex.dao.IMWorkInfo;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.StringUtils;

import java.util.List;

public class IMWorkAdapter extends BaseAdapter {
    private List<IMWorkInfo> items;
    private Context context;
    private OnWorkItemClickListener listener;
    /**
     * Holds the milliseconds at construction or at the latest notifyDataSetChanged.
     */
    private long lastRefreshTime;
    private boolean enabled = true;

    /**
     * Row whose comment button is drawn pressed; -1 matches no row.
     */
    private int selectedPosition = -1;

    public IMWorkAdapter(Context context, List<IMWorkInfo> items) {
        this.context = context;
        this.items = items;
        this.lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Must be set before any row is clicked, because the click handlers call the listener without
     * a null check.
     */
    public void setOnItemActionListener(OnWorkItemClickListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public IMWorkInfo getWorkInfo(int position) {
        // Returns null only when there is no list; an out-of-range position still throws
        // IndexOutOfBoundsException.
        return items == null ? null : items.get(position);
    }

    public Object getItem(int position) {
        return getWorkInfo(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public void notifyDataSetChanged() {
        lastRefreshTime = System.currentTimeMillis();
        super.notifyDataSetChanged();
    }

    /**
     * Does not redraw the list; call notifyDataSetChanged afterwards.
     */
    public void setItems(List<IMWorkInfo> items) {
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // View look-ups happen once per inflated row, and every later bind reuses them from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // Because the parent is null, the root's layout_ attributes in the item layout are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_im_work, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.verticalLine = (TextView) convertView.findViewById(R.id.tv_vertical_line);
            holder.message = (TextView) convertView.findViewById(R.id.tv_message);
            holder.picGrid = (GridView) convertView.findViewById(R.id.gv_pic);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.commentButton = (ImageView) convertView.findViewById(R.id.btn_comment);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.ll_message);
            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment);
            holder.fabulousLayout = (LinearLayout) convertView.findViewById(R.id.ll_fabulous);
            holder.fabulousName = (TextView) convertView.findViewById(R.id.tv_fabulous_name);
            holder.messageLine = (ImageView) convertView.findViewById(R.id.iv_message_line);
            holder.cardLayout = (LinearLayout) convertView.findViewById(R.id.ll_card);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // getCount returns 0 for a null list, so the list is non-null whenever a row is bound.
        IMWorkInfo imWorkInfo = items.get(position);
        // The avatar loads asynchronously, with options built from a 40dp size and the icon
        // IMHelper.getChatHeadIcon picks for this user.
        SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(imWorkInfo.getIconPath()), holder.icon, ImageOptionsUtil.createOptions(DensityUtil.dip2px(context, 40.0F), IMHelper.getChatHeadIcon(imWorkInfo.getUserId())));
        // Every clickable view is re-tagged on each bind, so a recycled view never reports its
        // previous row.
        holder.icon.setTag(position);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                listener.onAvatarClick((Integer) v.getTag(), v);

                UserTrackLogger.recordTitleClick("yhtx");
            }
        });

        holder.name.setText(imWorkInfo.getNickname());
        holder.type.setText(imWorkInfo.getTypeStr());

        // verticalLine shows only when the post has type text.
        if (TextUtils.isEmpty(imWorkInfo.getTypeStr())) {
            holder.verticalLine.setVisibility(View.GONE);
        } else {
            holder.verticalLine.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(imWorkInfo.getMessage())) {
            holder.message.setVisibility(View.GONE);
        } else {
            holder.message.setVisibility(View.VISIBLE);
            holder.message.setText(imWorkInfo.getMessage());
        }

        holder.time.setText(IMHelper.formatConversationTime(imWorkInfo.getCreateon()));

        //卡片相关数据
        holder.cardLayout.removeAllViews();
        // The removeAllViews above is needed because a recycled row may still hold the previous
        // post's card.
        holder.cardLayout.setTag(position);
        View newCard = imWorkInfo.getNewCard(holder.cardLayout);
        // When getNewCard returns no view, the fallback is the post's own title view, which lives
        // on the IMWorkInfo and is reused across binds.
        if (newCard == null) {
            if (imWorkInfo.getllCardTitle() != null) {
                // A View may have only one parent, so the title view is detached from the row that
                // last showed it; adding it while still attached throws IllegalStateException. The
                // cast assumes that parent is a LinearLayout.
                if (imWorkInfo.getllCardTitle().getParent() != null) {
                    ((LinearLayout) imWorkInfo.getllCardTitle().getParent()).removeAllViews();
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.cardLayout.addView(imWorkInfo.getllCardTitle(), params);
            }
        } else {
            holder.cardLayout.addView(newCard);
        }

        //点赞相关数据
        StringBuilder fabulousStr = new StringBuilder();
        List<IMWorkComment> fabulous = imWorkInfo.getFabulous();
        boolean fabulousHas = false;
        if (fabulous == null || fabulous.size() == 0) {
            holder.fabulousLayout.setVisibility(View.GONE);
        } else {
            holder.fabulousLayout.setVisibility(View.VISIBLE);
            fabulousHas = true;
            // Joins nicknames with a full-width comma and no comma after the last one, so A, B and
            // C become "A，B，C".
            for (int i = 0; i < fabulous.size(); i++) {
                if (i == fabulous.size() - 1) {
                    fabulousStr.append(fabulous.get(i).getNickname());
                } else {
                    fabulousStr.append(fabulous.get(i).getNickname()).append("，");

                }
            }
        }
        // Set even when empty, so a recycled row drops the previous post's names.
        holder.fabulousName.setText(fabulousStr.toString());

        //评论相关数据
        holder.commentLayout.removeAllViews();
        // commentLayout was emptied above for the same recycling reason as the card.
        List<IMWorkComment> comment = imWorkInfo.getComment();
        boolean commentHas = false;
        LinearLayout.LayoutParams commentParams = null;
        if (comment != null && comment.size() != 0) {
            // This visibility is provisional; the block further down sets messageLine again from
            // both flags.
            holder.messageLine.setVisibility(View.VISIBLE);
            commentHas = true;

            for (int i = 0; i < comment.size(); i++) {
                View commentTextView = buildCommentView(context, comment, i);
                // The tag holds row and comment index: row 3, comment 1 gives "3,1", which the
                // click handler splits and parses back to integers.
                commentTextView.setTag(position + "," + i);
                commentTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        String[] tag = ((String) view.getTag()).split(",");
                        listener.onCommentClick(Integer.parseInt(tag[0]), Integer.parseInt(tag[1]), view);
                    }
                });
                holder.commentLayout.addView(commentTextView);
            }
            // Takes the layout's own LayoutParams so the margin below can be changed in place. The
            // value stays null when there are no comments.
            commentParams = (LinearLayout.LayoutParams) holder.commentLayout.getLayoutParams();
        }
        if (fabulousHas || commentHas) {
            holder.messageLayout.setVisibility(View.VISIBLE);
        } else {
            holder.messageLayout.setVisibility(View.GONE);
        }
        //控制评论内容偏上的样式
        if (fabulousHas && commentHas) {
            // With both likes and comments, the line shows and comments start flush. With comments
            // only, a -10dp top margin, converted to pixels by DensityUtil, pulls them up.
            holder.messageLine.setVisibility(View.VISIBLE);
            if (commentParams != null) {
                commentParams.topMargin = 0;
                holder.commentLayout.setLayoutParams(commentParams);
            }
        } else {
            holder.messageLine.setVisibility(View.GONE);
            if (commentParams != null) {
                commentParams.topMargin = DensityUtil.dip2px(context, -10.0F);
                holder.commentLayout.setLayoutParams(commentParams);
            }
        }


        holder.commentButton.setTag(position);
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                listener.onCommentButtonClick((Integer) view.getTag(), view);
            }
        });

        // Set on every bind, because a recycled button may keep the pressed state of the row it
        // showed before.
        if (selectedPosition == position) {
            holder.commentButton.setPressed(true);
        } else {
            holder.commentButton.setPressed(false);
        }

        List<String> picPath = imWorkInfo.getPicPath();
        if (picPath == null || picPath.size() == 0) {
            holder.picGrid.setVisibility(View.GONE);
        } else {
            holder.picGrid.setVisibility(View.VISIBLE);
            // A fully transparent selector stops the grid from drawing a highlight on touch.
            holder.picGrid.setSelector(new ColorDrawable(0));
            // A new PicGridAdapter is built on each bind from this post's paths.
            PicGridAdapter adapter = new PicGridAdapter(context, imWorkInfo.getPicPath());
            holder.picGrid.setAdapter(adapter);
            holder.picGrid.setTag(position);
            holder.picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @Instrumented
                public void onItemClick(AdapterView<?> adapterView, View view, int picPosition, long l) {
                    VdsAgent.onItemClick(this, adapterView, view, picPosition, l);
                    // The row index comes from the grid's tag, and picPosition is the picture's
                    // index inside the grid.
                    listener.onPicItemClick((Integer) adapterView.getTag(), adapterView, view, picPosition, l);
                }
            });
        }

        String userId = imWorkInfo.getUserId();
        // An empty userId skips this check, keeping the normal avatar and name.
        if (!TextUtils.isEmpty(userId)) {
            // This block runs last, so it overrides the avatar, listeners and name set above; the
            // picture grid and comments keep their listeners.
            IMFriend friend = SOSApplication.getInstance().getAllFriends().get(userId);
            if (friend == null) {//已经离职了
                // Cancels this row's pending avatar load (also one from a recycled row), so it
                // cannot replace the default head when it finishes.
                SOSApplication.getGlobalImageLoader().cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.delete_user_head);
                holder.icon.setOnClickListener(null);
                holder.commentButton.setOnClickListener(null);
                holder.name.setText("已离职");
            }
        }

        return convertView;
    }

    /**
     * Builds one comment as "name回复reply：message"; for example, A replying to B's comment with
     * "ok" gives "A回复B：ok". The reply name comes from scanning the same list for the first comment
     * whose id equals replyCommentId, so a row of n comments costs up to n² comparisons. If no
     * match is found, or the match has an empty nickname, the reply part is left out.
     */
    public static View buildCommentView(Context context, List<IMWorkComment> comment, int i) {
        IMWorkComment commentInfo = comment.get(i);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString nameSpannableString = new SpannableString(commentInfo.getNickname());
        nameSpannableString.setSpan(new NicknameSpan(), 0, nameSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(nameSpannableString);
        String replyCommentId = commentInfo.getReplyCommentId();
        if (!TextUtils.isEmpty(replyCommentId)) {
            String nick = "";
            for (int j = 0; j < comment.size(); j++) {
                if (replyCommentId.equals(comment.get(j).getId())) {
                    nick = comment.get(j).getNickname();
                    break;
                }
            }
            if (!TextUtils.isEmpty(nick)) {
                SpannableString replyName = new SpannableString(nick);
                replyName.setSpan(new NicknameSpan(), 0, replyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.append("回复");
                spannableStringBuilder.append(replyName);
            }
        }
        spannableStringBuilder.append("：");
        spannableStringBuilder.append(commentInfo.getMessage());
        TextView textView = new TextView(context);
        textView.setText(spannableStringBuilder);
        textView.setPadding(0, 0, 0, DensityUtil.dip2px(context, 2.0F));//控制评论下方间距
        return textView;
    }

    /**
     * Applies the fixed ARGB colour below and removes the underline, after super.updateDrawState
     * has set the default link style.
     */
    public static class NicknameSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xFF5883B5);
            ds.setUnderlineText(false);
        }

        @Override
        @Instrumented
        public void onClick(View widget) {
            // The click only reports to VdsAgent; nothing else happens.
            VdsAgent.onClick(this, widget);
        }
    }

    /**
     * Takes effect on the next bind, since it does not call notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * The listener of the older work-circle screen, fed from the item callbacks above.
     */
    public interface IMWorkAdapterOnclickListener {
        void onItemCommentClick(int position, View v);

        void onItemPicClick(int itemPosition, AdapterView<?> parent, View view, int position, long id);

        void onItemUserClick(int position, View v);

        void onItemDetails(int position);

        void onItemCommentItemClick(int position, int commentPosition, View v);
    }

    /**
     * Replaces any listener set before. Each callback forwards to its counterpart with the same
     * arguments; for example, onCommentClick goes to onItemCommentItemClick with the same row and
     * comment index.
     */
    public void adapterListener(final IMWorkAdapterOnclickListener l) {
        setOnItemActionListener(new OnWorkItemClickListener() {
            public void onCommentClick(int linesIndex, int itemIndex, View view) {
                l.onItemCommentItemClick(linesIndex, itemIndex, view);
            }

            public void onCommentButtonClick(int linesIndex, View view) {
                l.onItemCommentClick(linesIndex, view);
            }

            public void onPicItemClick(int linesIndex, AdapterView<?> parent, View child, int picIndex, long id) {
                l.onItemPicClick(linesIndex, parent, child, picIndex, id);
            }

            public void onAvatarClick(int linesIndex, View view) {
                l.onItemUserClick(linesIndex, view);
            }
        });
    }

    public interface OnWorkItemClickListener {
        void onCommentClick(int linesIndex, int itemIndex, View view);

        void onCommentButtonClick(int linesIndex, View view);

        void onPicItemClick(int linesIndex, AdapterView<?> parent, View child, int picIndex, long id);

        void onAvatarClick(int linesIndex, View view);
    }

    /**
     * Holds each row's looked-up views and is stored as the convertView tag.
     */
    public class ViewHolder {
        ImageView icon;
        TextView name;
        TextView type;
        View verticalLine;
        TextView message;
        GridView picGrid;
        TextView time;
        ImageView commentButton;
        LinearLayout messageLayout;
        LinearLayout commentLayout;
        ImageView messageLine;
        LinearLayout fabulousLayout;
        TextView fabulousName;
        LinearLayout cardLayout;
    }
}
