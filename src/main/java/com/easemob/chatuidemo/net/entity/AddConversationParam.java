/*
 * Request body for adding conversations. It carries the user account, the enterprise code and, in
 * cData, the chats to add. It is passed as the param of AddConversationNetRequest.launch, and
 * toString prints it under the label ConversationAddParam.
 */
package com.easemob.chatuidemo.net.entity;

import java.util.List;

public class AddConversationParam {

    /**
     * account : 用户code
     * entCode : 企业编码
     */

    private String account;
    private String entCode;

    /**
     * Chats to add, each given by chat id and single or group type; this stays null until setcData
     * is called.
     */
    private List<ChatInfo> cData;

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

    public List<ChatInfo> getcData() {
        return cData;
    }

    public void setcData(List<ChatInfo> cData) {
        this.cData = cData;
    }

    @Override
    public String toString() {
        return "ConversationAddParam{" +
                "account='" + account + '\'' +
                ", entCode='" + entCode + '\'' +
                ", cData=" + cData +
                '}';
    }
}
