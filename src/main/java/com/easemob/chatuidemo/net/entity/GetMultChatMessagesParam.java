package com.easemob.chatuidemo.net.entity;

import java.util.List;

/**
 * Request body for the messages of several chats: the sessions, paged as one chat's history is (the
 * page size counts per chat).
 */
public class GetMultChatMessagesParam extends GetSingleChatMessagesParam {
    private List<SessionInfo> sessionInfos;

    public List<SessionInfo> getSessionInfos() {
        return sessionInfos;
    }

    public void setSessionInfos(List<SessionInfo> sessionInfos) {
        this.sessionInfos = sessionInfos;
    }
}
