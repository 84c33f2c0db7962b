/*
 * Contract for loading pages of one chat's history and reporting whether more remain.
 */
package com.easemob.chatuidemo.roam.presenter;

public interface MessagePresenter {
    public void loadRemoteChatMessages(String chatId, boolean isGroup, long timeGap,boolean isLoadMore);

    public boolean isExistMoreMessages();
}
