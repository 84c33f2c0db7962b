package com.easemob.chatuidemo.net.entity;

import java.util.List;

/**
 * One chat's messages in a multi-chat reply: the chat and its messages as JSON text.
 */
public class ChatMessageInfo {
    private SessionInfo sessionInfo;
    private List<String> messages;

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public List<String> getMessages() {
        return messages;
    }
}
