/*
 * Builds each row as a plain TextView rather than from a layout: 12 dp padding, a title chosen by
 * conversation kind, the unread count in brackets when above zero, and the formatted time of the
 * last message. Group rows take the group's name from EMGroupManager, customer conversations their
 * customer name, and the rest a name IMHelper looks up from the id.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.util.IMHelper;

import java.util.List;

/**
 * Recent chats to pick from (e.g. to share to): the friend's, group's or customer's name, the count
 * of unread messages and the time of the last message. Shows nothing until setConversations is
 * called.
 */
public class ConversationListAdapter extends BaseAdapter {

    private final Context context;
    private List<EMConversation> conversations;

    public ConversationListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list as is and redraws at once; null is allowed and shows an empty list.
     */
    public void setConversations(List<EMConversation> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations == null ? 0 : conversations.size();
    }

    @Override
    public EMConversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; anything else is replaced by a new
        // one.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        EMConversation conversation = getItem(position);
        String id = conversation.getUserName();
        String name = id;
        // The id stays as the title if the group is unknown or has no name.
        if (conversation.isGroup()) {
            EMGroup group = EMGroupManager.getInstance().getGroup(id);
            if (group != null && group.getGroupName() != null) {
                name = group.getGroupName();
            }
        } else if (conversation instanceof CustomerConversation) {
            name = ((CustomerConversation) conversation).getCustomerName();
        } else {
            name = IMHelper.lookupCachedName(id);
        }
        // With no last message the time part is empty; otherwise four spaces separate it from the
        // name.
        String time = conversation.getLastMessage() == null ? ""
                : "    " + IMHelper.formatConversationTime(conversation.getLastMessage().getMsgTime());
        int unread = conversation.getUnreadMsgCount();
        // For example a name Sales with 3 unread gives "Sales (3)" followed by the time; with 0
        // unread the brackets are left out.
        row.setText(name + (unread > 0 ? " (" + unread + ")" : "") + time);
        return row;
    }
}
