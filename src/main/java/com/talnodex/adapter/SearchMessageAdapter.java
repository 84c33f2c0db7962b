/*
 * Shows the messages of an EMConversation, reading getAllMessages on each call, so the count and
 * items follow the conversation's current list. Rows use a received or a sent layout chosen by
 * message direction. Each shows a timestamp, the sender's friend name or raw id, and the text with
 * smileys or a bracketed type name. A long press on the content opens a pop menu only once
 * setMenuListener has created it.
 */
package com.talnodex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.easemob.util.DateUtils;
import com.talnodex.application.SOSApplication;
import com.talnodex.convertible.MessagePopMenu;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.sales.R;

import java.util.Date;

/**
 * The messages of one conversation (in the search-record screen): sender, time and text, with a
 * long press opening the forward / copy / delete menu.
 */
public class SearchMessageAdapter extends BaseAdapter {

	private final Activity activity;
	private final String chatId;
	private final int chatType;
	private EMConversation conversation;
	private MessagePopMenu popMenu;

	public SearchMessageAdapter(Activity activity, String chatId, int chatType, EMConversation conversation) {
		this.activity = activity;
		this.chatId = chatId;
		this.chatType = chatType;
		this.conversation = conversation;
	}

	public void setMenuListener(MessagePopMenu.onMenuClickListener listener) {
		// The menu is created here, so until this is called long presses are consumed but show
		// nothing.
		popMenu = new MessagePopMenu(activity.getWindowManager(), activity.getLayoutInflater(),
				R.layout.message_pop_menu, listener);
	}

	/** Shows conversation's messages (after a change to it). */
	public void refresh(EMConversation conversation) {
		this.conversation = conversation;
		notifyDataSetChanged();
	}

	public int getPosition(EMMessage message) {
		// Returns -1 when the message is not in the list, matching by the list's equals.
		return conversation.getAllMessages().indexOf(message);
	}

	@Override
	public int getCount() {
		return conversation == null ? 0 : conversation.getAllMessages().size();
	}

	@Override
	public EMMessage getItem(int position) {
		return conversation.getAllMessages().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list recycle received and sent rows apart, so a reused
		// convertView has the layout its message needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).direct == EMMessage.Direct.RECEIVE ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EMMessage message = getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(message.direct == EMMessage.Direct.RECEIVE
					? R.layout.row_received_message : R.layout.row_sent_message, parent, false);
		}
		TextView time = (TextView) convertView.findViewById(R.id.timestamp);
		time.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
		TextView name = (TextView) convertView.findViewById(R.id.tv_userid);
		// The sender id is looked up in the application's friend map; an unknown sender shows its
		// id.
		IMFriend friend = SOSApplication.getInstance().getAllFriends().get(message.getFrom());
		name.setText(friend != null ? friend.getName() : message.getFrom());
		TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		if (message.getBody() instanceof TextMessageBody) {
			content.setText(SmileUtils.getSmiledText(activity, ((TextMessageBody) message.getBody()).getMessage()));
		} else {
			// Non-text messages show their type in brackets, for example an IMAGE message shows
			// "[image]".
			content.setText("[" + message.getType().name().toLowerCase() + "]");
		}
		content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (popMenu != null) {
					// Passes the row position so the menu's handler can find the message;
					// returning true marks the long press as handled.
					popMenu.Show(v, position, 1);
				}
				return true;
			}
		});
		return convertView;
	}
}
