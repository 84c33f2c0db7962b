package com.easemob.chatuidemo.net.entity;

import java.util.List;

/**
 * Request body for the messages of several chats: the sessions, the time to page from, the page
 * size per chat and the direction ("backward" = older).
 */
public class GetMultChatMessagesParam {
    private List<SessionInfo> sessionInfos;
    private long timestamp;
    private int limit;
    private String direction;

    public List<SessionInfo> getSessionInfos() {
        return sessionInfos;
    }

    public void setSessionInfos(List<SessionInfo> sessionInfos) {
        this.sessionInfos = sessionInfos;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
