/*
 * Shows work messages of kinds 1, 2 and 3, each with its own icon, type title and title
 * background; kinds 2 and 3 also show the sender's name. Every bind first calls
 * ViewHolder.resetViews to return a recycled row to its plain state. The branch for the message's
 * kind then turns on only what that kind needs. For senders who are no longer friends,
 * showDefaultHeadIfNeeded swaps the head image for a deleted-user picture.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.util.DateUtils;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;

import java.util.Date;
import java.util.List;

/**
 * 工作消息适配器
 */
public class IMWorkMessageAdapter extends BaseAdapter {
    private List<IMWorkMessage> messages;
    private LayoutInflater inflater;
    private Context context;

    public IMWorkMessageAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setMessages(List<IMWorkMessage> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a missing list or for a position past the end, instead of throwing.
        return messages == null || position >= messages.size() ? null : messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final IMWorkMessage message = (IMWorkMessage) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with the parent and attach set to false applies the parent's layout params
            // without adding the row to it.
            convertView = inflater.inflate(R.layout.im_work_message_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.typeTitleBg = (LinearLayout) convertView.findViewById(R.id.type_title_bg);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_content);
            holder.unreadIcon = (ImageView) convertView.findViewById(R.id.iv_unread);
            holder.typeTitle = (TextView) convertView.findViewById(R.id.type_title);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Must run before the kind branches, which only switch things on. Without it, a recycled
        // row would keep the name, title or unread background of the message it showed before.
        holder.resetViews();

        if (message.getType() == 1) {
            holder.icon.setImageResource(R.drawable.workmessage_notice);
            holder.typeTitle.setText(R.string.app_publize_name);
            holder.typeTitleBg.setBackgroundResource(R.drawable.hongquansec_visit_bg);
            // Only kind 1 marks unread messages, by swapping in the unread content background.
            if (!message.isRead()) {
                holder.contentLayout.setBackgroundResource(R.drawable.hongquansec_down_bg_unread);
            }
        } else if (message.getType() == 2) {
            holder.icon.setImageResource(R.drawable.workmessage_daily);
            holder.typeTitle.setText(R.string.app_work_daily2);
            holder.typeTitleBg.setBackgroundResource(R.drawable.hongquansec_approval_bg);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(IMHelper.getFriendName(message.getUserCode()));
            showDefaultHeadIfNeeded(holder.icon,message.getUserCode());
        } else if (message.getType() == 3) {
            // The sender's head loads from their full URL through the shared image loader. The
            // options get a 40 dp size converted to pixels and the icon from
            // IMHelper.getChatHeadIcon.
            String userUrl = ImageUrlHelper.getFullUrl(IMHelper.getFriendHeadUrl(message.getUserCode()));
            SOSApplication.getGlobalImageLoader().displayImage(userUrl, holder.icon, ImageOptionsUtil.createHeadOptions(DensityUtil.dip2px(context, 40.0f), IMHelper.getChatHeadIcon(message.getUserCode())));
            holder.typeTitle.setText(R.string.app_work_task);
            holder.typeTitleBg.setBackgroundResource(R.drawable.hongquansec_visit_bg);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(IMHelper.getFriendName(message.getUserCode()));
            // Called after displayImage, so for a removed contact the pending load is cancelled
            // and cannot overwrite the replacement picture.
            showDefaultHeadIfNeeded(holder.icon,message.getUserCode());
        }

        if (!TextUtils.isEmpty(message.getTitle())) {
            holder.title.setText(message.getTitle());
            holder.title.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(message.getContent())) {//去掉html
            // toString keeps only the text of the parsed HTML, so styling and links are dropped.
            holder.content.setText(Html.fromHtml(message.getContent()).toString());
        } else {
            // Cleared explicitly so a recycled row does not show the previous message's content.
            holder.content.setText("");
        }
        holder.time.setText(DateUtils.getTimestampString(new Date(message.getTime())));

        return convertView;
    }

    /**
     * Acts only on a single user code that is not a friend; codes containing a comma and friends'
     * codes are left alone. It cancels any pending image load on the view before setting the
     * deleted-user head, so a late load cannot replace it. Any exception is logged under
     * delete_imwork and swallowed, so binding the row carries on.
     */
    public void showDefaultHeadIfNeeded(ImageView imageView,String userCode){
        try {
            if(userCode!=null&&!userCode.contains(",")&&!IMHelper.isFriend(userCode)){
                SOSApplication.getGlobalImageLoader().cancelDisplayTask(imageView);
                imageView.setImageResource(R.drawable.delete_user_head);
            }
        }catch (Exception e){
            Logger.print("delete_imwork", Log.getStackTraceString(e));
        }
    }


    public static class ViewHolder {
        ImageView icon;
        LinearLayout typeTitleBg;
        LinearLayout contentLayout;
        ImageView unreadIcon;
        TextView typeTitle;
        TextView title;
        TextView content;
        TextView time;
        TextView name;

        /**
         * Returns a row to its default state: name, title and unread icon hidden, with the
         * read-style content background.
         */
        public void resetViews() {
            name.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            unreadIcon.setVisibility(View.GONE);
            contentLayout.setBackgroundResource(R.drawable.hongquansec_down_bg);
        }
    }
}
