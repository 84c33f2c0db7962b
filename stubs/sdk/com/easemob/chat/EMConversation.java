// Stand-in for the Easemob chat SDK (com.easemob.chat.EMConversation): the messages with one user or
// one group, kept in memory in time order. All messages stay stored for the process; the list in
// memory ("loaded") starts with the newest page and grows by the loadMore* calls.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {

    public enum EMConversationType { Chat, GroupChat }

    static final int PAGE_SIZE = 20;

    private final String username;
    private final EMConversationType type;
    /** Every message of the conversation, oldest first (the SDK's local store). */
    private final List<EMMessage> stored = new ArrayList<EMMessage>();
    /** The messages loaded into memory, oldest first; safe to iterate while removing. */
    private final CopyOnWriteArrayList<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();
    private boolean loaded;
    private int unreadMsgCount;

    public EMConversation(String username) {
        this(username, EMConversationType.Chat);
    }

    public EMConversation(String username, EMConversationType type) {
        this.username = username;
        this.type = type;
    }

    public String getUserName() {
        return username;
    }

    public EMConversationType getType() {
        return type;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    public boolean getIsGroup() {
        return isGroup();
    }

    private synchronized void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            messages.clear();
            messages.addAll(stored.subList(Math.max(0, stored.size() - PAGE_SIZE), stored.size()));
        }
    }

    /** Forgets the loaded list (sign-out); the stored messages stay. */
    synchronized void unload() {
        loaded = false;
        messages.clear();
    }

    /** The loaded messages, oldest first. */
    public List<EMMessage> getAllMessages() {
        ensureLoaded();
        return messages;
    }

    public int getMsgCount() {
        ensureLoaded();
        return messages.size();
    }

    public synchronized int getAllMsgCount() {
        return stored.size();
    }

    public EMMessage getLastMessage() {
        ensureLoaded();
        int n = messages.size();
        return n == 0 ? null : messages.get(n - 1);
    }

    public EMMessage getMessage(int position) {
        ensureLoaded();
        return messages.get(position);
    }

    /** A loaded message by id, or null. */
    public EMMessage getMessage(String msgId) {
        ensureLoaded();
        for (EMMessage m : messages) {
            if (m.getMsgId() != null && m.getMsgId().equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    /** A stored message by id, loaded or not, or null. */
    public synchronized EMMessage loadMessage(String msgId) {
        int i = indexOf(stored, msgId);
        return i < 0 ? null : stored.get(i);
    }

    /**
     * Adds a message in time order, to the store and to the loaded list; a message whose id is
     * already there is not added twice. A received unread message counts as unread.
     */
    public synchronized void addMessage(EMMessage message) {
        ensureLoaded();
        if (indexOf(stored, message.getMsgId()) < 0) {
            stored.add(insertionPoint(stored, message), message);
            if (message.direct == EMMessage.Direct.RECEIVE && message.isUnread()) {
                unreadMsgCount++;
            }
        }
        if (indexOf(messages, message.getMsgId()) < 0) {
            messages.add(insertionPoint(messages, message), message);
        }
    }

    public synchronized void removeMessage(String msgId) {
        int i = indexOf(stored, msgId);
        if (i >= 0) {
            EMMessage m = stored.remove(i);
            if (m.direct == EMMessage.Direct.RECEIVE && m.isUnread() && unreadMsgCount > 0) {
                unreadMsgCount--;
            }
        }
        i = indexOf(messages, msgId);
        if (i >= 0) {
            messages.remove(i);
        }
    }

    /**
     * Loads up to pageSize stored messages older than startMsgId in front of the loaded list and
     * returns them, oldest first (empty when there are none).
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        ensureLoaded();
        List<EMMessage> page = new ArrayList<EMMessage>();
        int end = indexOf(stored, startMsgId);
        if (end < 0) {
            return page;
        }
        for (int i = end - 1; i >= 0 && page.size() < pageSize; i--) {
            EMMessage m = stored.get(i);
            if (indexOf(messages, m.getMsgId()) < 0) {
                page.add(0, m);
            }
        }
        messages.addAll(0, page);
        return page;
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return loadMoreMsgFromDB(startMsgId, pageSize);
    }

    public synchronized int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    /** Marks every message read. */
    public synchronized void resetUnreadMsgCount() {
        for (EMMessage m : stored) {
            m.setUnread(false);
        }
        unreadMsgCount = 0;
    }

    /** Empties the loaded list and the unread count; the stored messages stay. */
    public synchronized void clear() {
        loaded = true;
        messages.clear();
        unreadMsgCount = 0;
    }

    /** Deletes every message. */
    synchronized void clearAll() {
        stored.clear();
        clear();
    }

    private static int indexOf(List<EMMessage> list, String msgId) {
        if (msgId != null) {
            for (int i = 0; i < list.size(); i++) {
                if (msgId.equals(list.get(i).getMsgId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int insertionPoint(List<EMMessage> list, EMMessage message) {
        int i = list.size();
        while (i > 0 && list.get(i - 1).getMsgTime() > message.getMsgTime()) {
            i--;
        }
        return i;
    }
}
