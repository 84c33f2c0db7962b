// Stand-in for the Easemob chat SDK (com.easemob.chat.EMChatManager). Sign-in is not rebuilt: login
// accepts the account it is given. Messages and conversations are real and kept in memory for the
// process, per account. A sent message is stored in its conversation with its status and goes to
// the chat service (ChatService: the stand-in server); while an account is signed in, a receiving
// thread takes its messages from the service every second and stores each in that account's
// conversation, or, for a command message to the current account, broadcasts it with
// getCmdMessageBroadcastAction(); it also learns the account's groups from the service.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {
    public static final int ERROR_INVALID_USER = -1005;
    public static final int ERROR_NOT_LOGGED_IN = -1001;
    public static final int ERROR_NO_RECEIVER = -1002;

    static final int ERROR_SEND_FAILED = -2;
    private static final long RECEIVE_MS = 1000;
    private static final String CMD_ACTION = "com.easemob.chat.CMD_MESSAGE";
    private static final EMChatManager INSTANCE = new EMChatManager();

    /** Each account's conversations, keyed by the other user's id or the group id. */
    private final Map<String, Hashtable<String, EMConversation>> stores =
            new HashMap<String, Hashtable<String, EMConversation>>();
    private final Set<String> signedIn = new LinkedHashSet<String>();
    private final Map<String, String> nicks = new HashMap<String, String>();
    private String currentUser;
    private EMChatOptions chatOptions = new EMChatOptions();
    private Context context;
    private volatile Thread receiver;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized String getCurrentUser() {
        return currentUser;
    }

    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.length() == 0) {
            if (callback != null) {
                callback.onError(ERROR_INVALID_USER, "empty user name");
            }
            return;
        }
        synchronized (this) {
            currentUser = username;
            signedIn.add(username);
            storeOf(username);
        }
        startReceiving(username);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Signs the current account out; its messages stay stored for a later sign-in. */
    public void logout() {
        synchronized (this) {
            if (currentUser == null) {
                return;
            }
            for (EMConversation c : storeOf(currentUser).values()) {
                c.unload();
            }
            signedIn.remove(currentUser);
            currentUser = null;
            if (receiver != null) {
                receiver.interrupt();
                receiver = null;
            }
        }
    }

    public synchronized boolean isConnected() {
        return currentUser != null;
    }

    public synchronized boolean updateCurrentUserNick(String nick) {
        if (currentUser == null) {
            return false;
        }
        nicks.put(currentUser, nick);
        return true;
    }

    public synchronized EMChatOptions getChatOptions() {
        return chatOptions;
    }

    public synchronized void setChatOptions(EMChatOptions options) {
        this.chatOptions = options;
    }

    public String getCmdMessageBroadcastAction() {
        return CMD_ACTION;
    }

    private Hashtable<String, EMConversation> storeOf(String user) {
        Hashtable<String, EMConversation> store = stores.get(user);
        if (store == null) {
            store = new Hashtable<String, EMConversation>();
            stores.put(user, store);
        }
        return store;
    }

    private synchronized EMConversation conversationOf(String user, String id, EMConversation.EMConversationType type) {
        if (user == null) {
            return new EMConversation(id, type);
        }
        Hashtable<String, EMConversation> store = storeOf(user);
        EMConversation c = store.get(id);
        if (c == null) {
            c = new EMConversation(id, type);
            store.put(id, c);
        }
        return c;
    }

    /** The current account's conversations (the live table). */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return currentUser == null ? new Hashtable<String, EMConversation>() : storeOf(currentUser);
    }

    /** The conversation with a user or group; a new one is a group chat when the id is a known group. */
    public EMConversation getConversation(String username) {
        boolean group = EMGroupManager.getInstance().isGroup(username);
        return getConversation(username, group);
    }

    public EMConversation getConversation(String username, boolean isGroup) {
        return getConversationByType(username, isGroup
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
    }

    public EMConversation getConversationByType(String username, EMConversation.EMConversationType type) {
        return conversationOf(getCurrentUser(), username, type);
    }

    /** Loads the newest page of every conversation of the current account into memory. */
    public synchronized void loadAllConversations() {
        for (EMConversation c : getAllConversations().values()) {
            c.getAllMessages();
        }
    }

    public synchronized boolean deleteConversation(String username) {
        return currentUser != null && storeOf(currentUser).remove(username) != null;
    }

    public boolean deleteConversation(String username, boolean isGroup) {
        return deleteConversation(username);
    }

    public synchronized void deleteAllConversation() {
        if (currentUser != null) {
            storeOf(currentUser).clear();
        }
    }

    public synchronized boolean clearConversation(String username) {
        EMConversation c = currentUser == null ? null : storeOf(currentUser).get(username);
        if (c == null) {
            return false;
        }
        c.clearAll();
        return true;
    }

    /** A message of the current account by id, or null. */
    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation c : getAllConversations().values()) {
            EMMessage m = c.loadMessage(msgId);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private static String conversationId(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.GroupChat || message.direct == EMMessage.Direct.SEND) {
            return message.getTo();
        }
        return message.getFrom();
    }

    private static EMConversation.EMConversationType conversationType(EMMessage message) {
        return message.getChatType() == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat;
    }

    /**
     * Stores a message (e.g. history from the server) in the current account's conversation, keyed
     * by the group, or by the other party of a one-to-one message. A sent one is history already
     * delivered, so no screen sends it again.
     */
    public void importMessage(EMMessage message, boolean addToConversation) {
        String user = getCurrentUser();
        if (user == null) {
            return;
        }
        if (message.direct == EMMessage.Direct.SEND) {
            message.status = EMMessage.Status.SUCCESS;
        }
        conversationOf(user, conversationId(message), conversationType(message)).addMessage(message);
    }

    public void sendMessage(EMMessage message) throws EaseMobException {
        final EaseMobException[] failure = new EaseMobException[1];
        sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
                failure[0] = new EaseMobException(code, error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Sends from the current account; the callback may be null. */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        String user = getCurrentUser();
        int error = user == null ? ERROR_NOT_LOGGED_IN : message.getTo() == null ? ERROR_NO_RECEIVER : 0;
        message.direct = EMMessage.Direct.SEND;
        if (error != 0) {
            message.status = EMMessage.Status.FAIL;
            if (callback != null) {
                callback.onError(error, error == ERROR_NOT_LOGGED_IN ? "not logged in" : "no receiver");
            }
            return;
        }
        message.setFrom(user);
        message.status = EMMessage.Status.INPROGRESS;
        if (message.getType() != EMMessage.Type.CMD) {
            conversationOf(user, message.getTo(), conversationType(message)).addMessage(message);
        }
        String failure = ChatService.send(message);
        if (failure != null) {
            message.status = EMMessage.Status.FAIL;
            if (callback != null) {
                callback.onError(ERROR_SEND_FAILED, failure);
            }
            return;
        }
        message.isDelivered = true;
        message.progress = 100;
        message.status = EMMessage.Status.SUCCESS;
        if (callback != null) {
            callback.onProgress(100, null);
            callback.onSuccess();
        }
    }

    /** Takes the user's messages from the chat service now and then every RECEIVE_MS, until sign-out. */
    private void startReceiving(final String user) {
        Thread t = new Thread("chat-receive") {
            @Override
            public void run() {
                while (receiver == this) {
                    try {
                        for (EMMessage m : ChatService.receive(user)) {
                            received(user, m);
                        }
                        EMGroupManager.getInstance().learnGroups(user);
                        Thread.sleep(RECEIVE_MS);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        com.easemob.util.EMLog.d("chat", "receive: " + e);
                    }
                }
            }
        };
        t.setDaemon(true);
        synchronized (this) {
            if (receiver != null) {
                receiver.interrupt();
            }
            receiver = t;
        }
        t.start();
    }

    private void received(String user, EMMessage m) {
        if (m.getType() != EMMessage.Type.CMD) {
            conversationOf(user, conversationId(m), conversationType(m)).addMessage(m);
        } else if (user.equals(getCurrentUser()) && context != null) {
            final Intent intent = new Intent(CMD_ACTION);
            intent.setPackage(context.getPackageName());
            intent.putExtra("msgid", m.getMsgId());
            intent.putExtra("message", m);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.sendBroadcast(intent);
                }
            });
        }
    }

    /** Tells the sender that the current account has read the message: the sender's copy is acked. */
    public void ackMessageRead(String from, String msgId) throws EaseMobException {
        String user = getCurrentUser();
        if (user == null) {
            throw new EaseMobException(ERROR_NOT_LOGGED_IN, "not logged in");
        }
        EMConversation c;
        synchronized (this) {
            Hashtable<String, EMConversation> store = stores.get(from);
            c = store == null ? null : store.get(user);
        }
        EMMessage sent = c == null ? null : c.loadMessage(msgId);
        if (sent != null) {
            sent.isAcked = true;
        }
    }

    /** Accounts signed in in this process. */
    synchronized List<String> signedInUsers() {
        return new ArrayList<String>(signedIn);
    }
}
