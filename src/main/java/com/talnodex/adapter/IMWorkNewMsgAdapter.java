/*
 * Lists new interactions on work posts. Each row shows who acted, whether it was a like or a
 * comment, when it happened, and a preview of the post. The preview is an icon when
 * IMHelper.getCardIcon knows the post's business type, otherwise the post's image if it has one,
 * otherwise its text. Head images and post images load asynchronously through the application's
 * shared image loader.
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
import com.talnodex.dao.IMWorkNewMsg;
import com.talnodex.sales.R;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 工作消息 新消息页面适配器
 */
public class IMWorkNewMsgAdapter extends BaseAdapter {

    private Context context;
    private List<IMWorkNewMsg> messages;
    /**
     * Built once in the constructor and reused for every post image. Head images get their own
     * options built per row.
     */
    private DisplayImageOptions imageOptions;

    public IMWorkNewMsgAdapter(Context context, List<IMWorkNewMsg> messages) {
        this.context = context;
        this.messages = messages;

        imageOptions = ImageOptionsUtil.createDefaultOptions();
    }

    public void setMessages(List<IMWorkNewMsg> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public IMWorkNewMsg getMessage(int position) {
        // Returns null while no list is set; out-of-range positions still throw from List.get.
        return messages == null ? null : messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_im_work_new_msg, parent, false);

            holder = new ViewHolder();
            holder.userIcon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.fabulousIcon = (ImageView) convertView.findViewById(R.id.iv_fabulous);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.msgIcon = (ImageView) convertView.findViewById(R.id.iv_msg_icon);
            holder.msgText = (TextView) convertView.findViewById(R.id.tv_msg_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 填入数据
        IMWorkNewMsg newMsg = messages.get(position);
        // 头像
        String headUrl = ImageUrlHelper.getFullUrl(newMsg.getHead_thumbnail_url());
        // The 48 dp head size is converted to pixels, and the icon from getChatHeadIcon for the
        // user id is passed into the head options.
        SOSApplication.getGlobalImageLoader().displayImage(headUrl, holder.userIcon,
                ImageOptionsUtil.createHeadOptions(DensityUtil.dip2px(context, 48.0f), IMHelper.getChatHeadIcon(newMsg.getUser_id())));
        // 用户姓名
        holder.userName.setText(newMsg.getUser_name());
        // 动作（1：点赞，否则为评论）
        if (newMsg.getAction() == 1) {
            // Each branch sets the visibility of both views, because a recycled row may have shown
            // the other action.
            holder.fabulousIcon.setVisibility(View.VISIBLE);
            holder.commentText.setVisibility(View.GONE);
        } else {
            holder.fabulousIcon.setVisibility(View.GONE);
            holder.commentText.setVisibility(View.VISIBLE);
            holder.commentText.setText(newMsg.getContent());
        }
        // 时间
        holder.timeText.setText(IMHelper.formatConversationTime(Long.valueOf(newMsg.getAction_time())));
        // 消息图标
        int cardIcon = IMHelper.getCardIcon(newMsg.getBus_type());
        // -1 is the value getCardIcon returns for a business type that has no built-in icon.
        if (cardIcon != -1) {
            // 返回图标资源，说明是自带图标的消息类型，显示图标，隐藏文本消息
            holder.msgIcon.setImageResource(cardIcon);
            holder.msgIcon.setVisibility(View.VISIBLE);
            holder.msgText.setVisibility(View.GONE);
        } else {
            // 其他消息类型，判断是否有消息图片
            String imageUrl = newMsg.getIm_work_img();
            // Only null counts as no image; any other string, empty included, goes to the image
            // loader.
            if (imageUrl != null) {
                // 有图片，显示图片，隐藏文本消息
                SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getFullUrl(imageUrl), holder.msgIcon, imageOptions);
                holder.msgIcon.setVisibility(View.VISIBLE);
                holder.msgText.setVisibility(View.GONE);
            } else {
                // 无图片，显示文本消息，隐藏消息图标
                holder.msgText.setText(newMsg.getIm_work_text());
                holder.msgIcon.setVisibility(View.GONE);
                holder.msgText.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Views of one row, found once at inflation and kept in the row's tag.
     */
    public class ViewHolder {
        ImageView userIcon;         // 头像
        TextView userName;          // 用户姓名
        ImageView fabulousIcon;     // 点赞
        TextView commentText;       // 评论
        TextView timeText;          // 时间
        ImageView msgIcon;          // 工作消息带图标的控件
        TextView msgText;           // 工作消息控件
    }
}
