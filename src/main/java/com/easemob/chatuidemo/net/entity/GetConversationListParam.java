package com.easemob.chatuidemo.net.entity;

/**
 * Request body for a user's conversation list: the user's account and the enterprise code.
 */
public class GetConversationListParam {
    private String account;
    private String entCode;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getEntCode() {
        return entCode;
    }

    public void setEntCode(String entCode) {
        this.entCode = entCode;
    }
}
