package com.easemob.chatuidemo.net.entity;

/**
 * One chat session in a message request: sender, receiver, and whether it is a group chat.
 */
public class SessionInfo {
    private String sender;
    private String receiver;
    private boolean group;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
