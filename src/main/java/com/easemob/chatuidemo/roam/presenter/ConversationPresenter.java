/*
 * Contract for a presenter that loads the conversation list from the server and from the device,
 * pushes it to a ChatListView, and uploads the list to the server when a conversation is added or
 * deleted.
 */
package com.easemob.chatuidemo.roam.presenter;

import com.easemob.chatuidemo.net.entity.ModifyConversationResult;
import com.easemob.chatuidemo.roam.view.ChatListView;
import com.talnodex.base.http.callback.RequestCallback;

public interface ConversationPresenter {
    //加载远程消息
    public void loadRemoteConversations();

    //加载本地消息
    public void loadLocalConversations();

    public void setChatListView(ChatListView chatListView);

    public void uploadConversationListDatas(RequestCallback<ModifyConversationResult> listener);

    public void deleteConversation(final String conversationId, final boolean isGroup);

    public void addConversation(final String conversationId, final boolean isGroup);
}
