package com.easemob.chatuidemo.net.entity;

/**
 * Request body for one chat's history: the session, the time to page from, the page size and
 * the direction ("backward" = older).
 */
public class GetSingleChatMessagesParam {
    private SessionInfo sessionInfo;
    private long timestamp;
    private int limit;
    private String direction;

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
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
