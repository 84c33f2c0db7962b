/*
 * Request body for modifying conversations. It carries the user account, the enterprise code and,
 * in cData, the chats concerned. It is passed as the param of ModifyConversationNetRequest.launch,
 * and toString prints it under the label ConversationModifyParam.
 */
package com.easemob.chatuidemo.net.entity;

import java.util.List;

public class ModifyConversationParam {
    /**
     * account : 用户code
     * entCode : 企业编码
     */

    private String account;
    private String entCode;

    /**
     * Chats to modify, each given by chat id and type; this stays null until setcData is called.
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
        return "ConversationModifyParam{" +
                "account='" + account + '\'' +
                ", entCode='" + entCode + '\'' +
                ", cData=" + cData +
                '}';
    }
}
