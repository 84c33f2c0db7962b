// Stand-in for the Easemob chat SDK (com.easemob.chat.EMMessage): one chat message with its body,
// extension attributes, direction and send status. Parcelable so screens can pass it in intents.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a chat message with a random UUID id and the current time; createSendMessage fills from
 * with the signed-in user, while createReceiveMessage fills to and marks the message unread and
 * SUCCESS. Attributes keep insertion order; the int getter parses a stored string and throws
 * EaseMobException when that fails, while the getters with a default fall back instead. Equality
 * and hash follow msgId only. Parceling writes the enums by name, packs unread, acked and
 * delivered into one int as bits 1, 2 and 4, serializes the body, and writes each attribute as
 * key, kind letter and string value; reading rebuilds each value by its kind, keeping the plain
 * string when JSON parsing fails.
 */
public class EMMessage implements Parcelable {

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum ChatType { Chat, GroupChat }

    public enum Direct { SEND, RECEIVE }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public Direct direct;
    public Status status = Status.CREATE;
    public boolean isAcked;
    public boolean isDelivered;
    public int progress;

    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    private boolean unread;
    private MessageBody body;
    private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = UUID.randomUUID().toString();
        this.msgTime = System.currentTimeMillis();
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMChatManager.getInstance().getCurrentUser();
        message.unread = true;
        message.status = Status.SUCCESS;
        return message;
    }

    /** The extension attributes, for sending. */
    synchronized Map<String, Object> attributes() {
        return new LinkedHashMap<String, Object>(attributes);
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** Names the receiver: a user id, or a group id for a group message. */
    public void setReceipt(String receiver) {
        this.to = receiver;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setAcked(boolean acked) {
        this.isAcked = acked;
    }

    /** A message carries one body; adding another replaces it. */
    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, JSONObject value) {
        attributes.put(key, value);
    }

    public synchronized void setAttribute(String key, JSONArray value) {
        attributes.put(key, value);
    }

    public synchronized String getStringAttribute(String key) throws EaseMobException {
        Object value = attributes.get(key);
        if (value == null) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return value.toString();
    }

    public synchronized String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public synchronized int getIntAttribute(String key) throws EaseMobException {
        Object value = attributes.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw new EaseMobException("attribute " + key + " is not an int");
        }
    }

    public synchronized int getIntAttribute(String key, int defaultValue) {
        try {
            return attributes.containsKey(key) ? getIntAttribute(key) : defaultValue;
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    public synchronized boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = attributes.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public synchronized JSONObject getJSONObjectAttribute(String key) throws EaseMobException {
        Object value = attributes.get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return new JSONObject(String.valueOf(value));
        } catch (JSONException e) {
            throw new EaseMobException("attribute " + key + " is not a JSON object");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof EMMessage && msgId != null && msgId.equals(((EMMessage) o).msgId);
    }

    @Override
    public int hashCode() {
        return msgId == null ? 0 : msgId.hashCode();
    }

    @Override
    public String toString() {
        return "msg{id:" + msgId + ", from:" + from + ", to:" + to + ", body:" + body + "}";
    }

    // Attribute kinds in a parcel: S string, I int, B boolean, O JSON object, A JSON array.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(chatType.name());
        dest.writeString(direct.name());
        dest.writeString(status.name());
        dest.writeString(msgId);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeLong(msgTime);
        dest.writeInt((unread ? 1 : 0) | (isAcked ? 2 : 0) | (isDelivered ? 4 : 0));
        dest.writeInt(progress);
        dest.writeSerializable(body);
        dest.writeInt(attributes.size());
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            Object v = e.getValue();
            String kind = v instanceof Integer ? "I" : v instanceof Boolean ? "B"
                    : v instanceof JSONObject ? "O" : v instanceof JSONArray ? "A" : "S";
            dest.writeString(e.getKey());
            dest.writeString(kind);
            dest.writeString(String.valueOf(v));
        }
    }

    public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel in) {
            EMMessage m = new EMMessage(Type.valueOf(in.readString()), null);
            m.chatType = ChatType.valueOf(in.readString());
            m.direct = Direct.valueOf(in.readString());
            m.status = Status.valueOf(in.readString());
            m.msgId = in.readString();
            m.from = in.readString();
            m.to = in.readString();
            m.msgTime = in.readLong();
            int bits = in.readInt();
            m.unread = (bits & 1) != 0;
            m.isAcked = (bits & 2) != 0;
            m.isDelivered = (bits & 4) != 0;
            m.progress = in.readInt();
            m.body = (MessageBody) in.readSerializable();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String key = in.readString();
                String kind = in.readString();
                String value = in.readString();
                try {
                    if ("I".equals(kind)) {
                        m.attributes.put(key, Integer.valueOf(value));
                    } else if ("B".equals(kind)) {
                        m.attributes.put(key, Boolean.valueOf(value));
                    } else if ("O".equals(kind)) {
                        m.attributes.put(key, new JSONObject(value));
                    } else if ("A".equals(kind)) {
                        m.attributes.put(key, new JSONArray(value));
                    } else {
                        m.attributes.put(key, value);
                    }
                } catch (JSONException e) {
                    m.attributes.put(key, value);
                }
            }
            return m;
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
