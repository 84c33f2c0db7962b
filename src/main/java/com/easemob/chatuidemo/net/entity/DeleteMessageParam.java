package com.easemob.chatuidemo.net.entity;

/**
 * Request body for deleting one message of a chat session on the server.
 */
public class DeleteMessageParam {
    private SessionInfo sessionInfo;
    private String msgId;

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
