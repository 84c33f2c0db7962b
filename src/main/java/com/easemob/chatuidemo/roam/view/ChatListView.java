package com.easemob.chatuidemo.roam.view;

import com.easemob.chat.EMConversation;

import java.util.List;

/**
 * The screen that shows the conversation list.
 */
public interface ChatListView {
	void refreshChatListViews(List<EMConversation> conversations);
}
