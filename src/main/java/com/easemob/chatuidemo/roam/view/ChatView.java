package com.easemob.chatuidemo.roam.view;

/**
 * The screen that shows one chat's messages.
 */
public interface ChatView {
	/** Redraws the whole message list. */
	void refreshChatViews();

	/** Redraws after older messages were added and keeps position in view. */
	void refreshSeekTo(int position);
}
