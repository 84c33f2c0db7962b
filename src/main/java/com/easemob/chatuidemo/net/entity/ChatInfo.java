/*
 * Identifies one chat by its id and its type, TYPE_SINGLE (0) or TYPE_GROUP (1). equals and
 * hashCode both use the id and the type, so instances can be compared and used as hash keys.
 */
package com.easemob.chatuidemo.net.entity;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChatInfo {
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_GROUP = 1;
    private String chatId;

    @Retention(RetentionPolicy.SOURCE)
    @interface TYPE{}

    private int type;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ChatInfo{" +
                "chatId='" + chatId + '\'' +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChatInfo)) {
            return false;
        }
        ChatInfo peer = ((ChatInfo) obj);
        // TextUtils.equals treats two null ids as equal, so two instances with no id and the same
        // type match.
        return TextUtils.equals(chatId, peer.getChatId())
                && type == peer.getType();
    }

    @Override
    public int hashCode() {
        int result = 31;
        // A null id adds 0, which stays consistent with equals. For example, id "a" (hash 97) with
        // type 0 gives 31 + 97*31 = 3038, and a null id with type 1 gives 31 + 31 = 62.
        result += (chatId == null ? 0 : chatId.hashCode()) * result;
        result += type * 31;
        return result;
    }
}
