/*
 * Caches the server's conversation list as a set of ChatInfo entries and stores it as JSON in
 * settings, under a key built from the current user id. saveConversationListToLocal replaces both
 * the in-memory set and the stored value. isContainConversation answers membership and reloads the
 * set from settings when nothing is cached or the current user id has changed since the set was
 * filled. One shared instance is created lazily with double-checked locking on a volatile field.
 */
package com.easemob.chatuidemo.roam.model.chat.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.ChatInfo;
import com.easemob.chatuidemo.net.entity.GetConversationListResult;
import com.easemob.chatuidemo.roam.utils.CollectionUtil;
import com.easemob.chatuidemo.roam.utils.SettingManager;
import com.google.gson.Gson;
import com.talnodex.util.UserSession;

import java.util.HashSet;

public class RemoteConversationManager {

    /**
     * Membership uses ChatInfo's equals and hashCode, so a lookup matches on whatever fields those
     * compare.
     */
    private HashSet<ChatInfo> mConversationDatas;

    /**
     * Settings key the cached set was filled for; if it differs from the current user's key, the
     * set is reloaded.
     */
    private String mConversationKey;

    private static volatile RemoteConversationManager sInstance = null;

    private RemoteConversationManager() {
    }

    public static RemoteConversationManager getInstance() {
        if (sInstance == null) {
            synchronized (RemoteConversationManager.class) {
                if (sInstance == null)
                    sInstance = new RemoteConversationManager();
            }
        }
        return sInstance;
    }

    public void saveConversationListToLocal(Context context, GetConversationListResult result) {
        if (mConversationDatas == null) {
            mConversationDatas = new HashSet<ChatInfo>();
        } else {
            mConversationDatas.clear();
        }
        // Recording the key here stops isContainConversation from reloading for the same user.
        mConversationKey = getConversationShareKey();
        if (result != null && !CollectionUtil.isEmpty(result.getData())) {
            SettingManager.save(context, getConversationShareKey(), new Gson().toJson(result));
            for (ChatInfo info : result.getData()) {
                mConversationDatas.add(info);
            }
        } else {
            // A null or empty result stores an empty string, which getConversationDatas reads back
            // as an empty set.
            SettingManager.save(context, getConversationShareKey(), "");
        }
    }

    private String getConversationShareKey() {
        return "local_conversations_" + UserSession.getCurrentUserId();
    }

    private HashSet<ChatInfo> getConversationDatas(Context context) {
        HashSet<ChatInfo> result = new HashSet<ChatInfo>();
        // Unparseable JSON is caught, its stack trace printed, and an empty set returned.
        try {
            String value = SettingManager.getValue(context, getConversationShareKey(), "");
            if (!TextUtils.isEmpty(value)) {
                Gson gson = new Gson();
                GetConversationListResult r = gson.fromJson(value, GetConversationListResult.class);
                if (r != null && !CollectionUtil.isEmpty(r.getData())) {
                    for (ChatInfo info : r.getData()) {
                        result.add(info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isContainConversation(Context context, String chatId, boolean isGroup) {
        boolean result = false;
        if (!TextUtils.isEmpty(chatId)) {
            ChatInfo info = new ChatInfo();
            info.setChatId(chatId);
            info.setType(isGroup ? ChatInfo.TYPE_GROUP : ChatInfo.TYPE_SINGLE);

            // Loaded lazily from settings when nothing is cached for the current user.
            String key = getConversationShareKey();
            // For example, after the user id changes, the key "local_conversations_" plus the new
            // id no longer matches, so the new user's stored list is read.
            if (mConversationDatas == null || !key.equals(mConversationKey)) {
                mConversationDatas = getConversationDatas(context);
                mConversationKey = key;
            }
            result = mConversationDatas.contains(info);
        }
        return result;
    }
}
