/*
 * Builds the conversation lists shown to the user from the chat SDK's local conversations and from
 * state the application holds: friends, drafts, joined group ids and customer conversations. It
 * also keeps those conversations in step with a list held on the server. The two network methods
 * build a param from the current user's account and enterprise code, then launch a request with
 * the caller's callback. syncRemoteConversationList prunes local conversations against the list
 * RemoteConversationManager holds for the current user, so that list should be saved before
 * pruning. Both list builders filter single chats and groups the same way;
 * loadLocalConversationListDatas adds drafts, customer conversations and pinned ordering.
 */
package com.easemob.chatuidemo.roam.model.chat.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chatuidemo.net.entity.ChatInfo;
import com.easemob.chatuidemo.net.entity.GetConversationListParam;
import com.easemob.chatuidemo.net.entity.GetConversationListResult;
import com.easemob.chatuidemo.net.entity.ModifyConversationParam;
import com.easemob.chatuidemo.net.entity.ModifyConversationResult;
import com.easemob.chatuidemo.net.task.GetConversationListRequest;
import com.easemob.chatuidemo.net.task.ModifyConversationNetRequest;
import com.easemob.chatuidemo.roam.utils.CollectionUtil;
import com.easemob.chatuidemo.utils.LogEx;
import com.talnodex.application.SOSApplication;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.im.dao.Draft;
import com.talnodex.im.dao.GroupSettings;
import com.talnodex.user.UserInfo;
import com.talnodex.util.CollectionUtils;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ConversationDataManager {

    private static final String TAG = "ChatListDataManager";
    /**
     * Used to build the current user's UserInfo and to clear group delete flags.
     */
    private Context mContext;

    public ConversationDataManager(Context context) {
        this.mContext = context;
    }

    /**
     * 加载远端会话列表
     */
    public synchronized void loadRemoteConversationListDatas(RequestCallback<GetConversationListResult> callback) {
        // The server's list reaches the caller only through the callback given to launch; nothing
        // is stored here. A fresh UserInfo is built from the current user key on each call.
        GetConversationListRequest request = new GetConversationListRequest();
        GetConversationListParam param = new GetConversationListParam();
        UserInfo info = new UserInfo.UserInfoBuilder(mContext).build(UserSession.getCurrentUserKey(mContext));
        param.setAccount(info.getAccount());
        param.setEntCode(info.getEntCode());
        request.launch(param, callback);
    }

    // 此处的会话ID先以groupid为主
    public synchronized void uploadConversationListDatas(RequestCallback<ModifyConversationResult> callback) {
        LogEx.enter();
        // The upload covers the filtered local list (friends' chats with messages, plus
        // displayable groups), not every conversation the SDK holds.
        List<EMConversation> conversations = getLocalConversationListDatas();
        // With no local conversations nothing is sent and the callback is not invoked, so callers
        // should not wait on it.
        if (conversations != null && conversations.size() > 0) {
            List<ChatInfo> list = new ArrayList<>();
            for (EMConversation emc : conversations) {
                ChatInfo ci = new ChatInfo();
                // Each entry pairs the conversation's user name with its group or single type, the
                // same pair RemoteConversationManager later matches on.
                ci.setChatId(emc.getUserName());
                ci.setType(emc.isGroup() ? ChatInfo.TYPE_GROUP : ChatInfo.TYPE_SINGLE);
                list.add(ci);
            }
            LogEx.d(TAG, list.toString());
            ModifyConversationNetRequest request = new ModifyConversationNetRequest();
            ModifyConversationParam param = new ModifyConversationParam();
            UserInfo info = new UserInfo.UserInfoBuilder(mContext).build(UserSession.getCurrentUserKey(mContext));
            param.setAccount(info.getAccount());
            param.setEntCode(info.getEntCode());
            param.setcData(list);
            request.launch(param, callback);
        }
        LogEx.leave();
    }

    /**
     * A null or empty server list deletes every local conversation. Otherwise each displayable
     * local conversation whose chat id and group flag are missing from the saved remote list is
     * deleted. Membership is tested against RemoteConversationManager's saved data, not against
     * cis, whose contents only choose the branch. Conversations that getLocalConversationListDatas
     * filters out (non-friends, empty chats) are not examined.
     */
    public void syncRemoteConversationList(List<ChatInfo> cis) {
        EMChatManager cm = EMChatManager.getInstance();
        RemoteConversationManager rcm = RemoteConversationManager.getInstance();
        if (CollectionUtil.isEmpty(cis)) {
            if (cm != null) {
                cm.deleteAllConversation();
            }
        } else {
            List<EMConversation> emcs = getLocalConversationListDatas();
            if (!CollectionUtils.isEmpty(emcs)) {
                for (EMConversation emc : emcs) {
                    String chatId = emc.getUserName();
                    // Conversations with an empty user name are left in place.
                    if (!TextUtils.isEmpty(chatId)) {
                        boolean isGroup = emc.getIsGroup();
                        if (!rcm.isContainConversation(mContext, chatId, isGroup)) {
                            EMChatManager.getInstance().deleteConversation(chatId, isGroup);
                        }
                    }
                }
            }
        }
    }

    // 删除本地对应的会话
    private void deleteLocalConversation(ChatInfo chatInfo) {
        // The ChatInfo type is mapped to the SDK's group flag; an empty chat id deletes nothing.
        String userName = chatInfo.getChatId();
        if (!TextUtils.isEmpty(userName)) {
            boolean isGroup = chatInfo.getType() == ChatInfo.TYPE_GROUP;
            EMChatManager.getInstance().deleteConversation(userName, isGroup);
        }
    }

    // 本地存在该会话且有消息时返回true
    private boolean isLocalConversationListContains(ChatInfo chatInfo) {
        // False for null input, an empty id, no local conversation, or one with zero messages; for
        // example, an existing group conversation with no messages gives false.
        boolean result = false;
        if (chatInfo != null) {
            final String chatId = chatInfo.getChatId();
            if (!TextUtils.isEmpty(chatId)) {
                boolean isGroup = chatInfo.getType() == ChatInfo.TYPE_GROUP;
                EMConversation emc = EMChatManager.getInstance().getConversation(chatId, isGroup);
                if (emc != null) {
                    result = emc.getAllMsgCount() > 0;
                }
            }
        }
        return result;
    }

    // 加载本地会话列表，包括群组，包括最近联系人（所有人员）
    public synchronized List<EMConversation> getLocalConversationListDatas() {
        LogEx.enter();
        List<EMConversation> conversations = new ArrayList<EMConversation>();
        // Any exception is logged and the list built so far is returned, so callers get a possibly
        // partial list rather than an error.
        try {
            // 获取所有会话
            Hashtable<String, EMConversation> emConversations = EMChatManager.getInstance().getAllConversations();
            Map contacts = SOSApplication.getInstance().getAllFriends();
            Logger.info("IM", "load conversation size: " + emConversations.size() + " Friend size: " + contacts.size());
            // 过滤掉messages size为0和非好友的conversation
            synchronized (emConversations) {
                Collection<EMConversation> values = emConversations.values();
                for (EMConversation conversation : values) {
                    String key = conversation.getUserName();
                    if (!conversation.isGroup()) {
                        // A single chat passes only if the peer is in the friend map and the
                        // conversation holds at least one message.
                        if (contacts.containsKey(key)) { // 只有好友的单聊会话显示
                            if (conversation.getAllMessages().size() != 0) {
                                conversations.add(conversation);
                            }
                        }
                    } else {
                        // 如果群被标记删除，取消该群的删除标记
                        GroupSettings groupSettings = IMHelper.getGroupSettings(key);
                        // Group conversations from the SDK table are not added in this loop; it
                        // only clears a set delete flag. Groups are added from the group id list
                        // below.
                        if (groupSettings != null && groupSettings.isDelete()) {
                            groupSettings.switchDelete(mContext, false);
                        }
                    }
                }
            }

            // Groups come from the application's group ids rather than the SDK table, and no
            // message count is checked, so a group can appear without messages, unlike single
            // chats.
            for (String key : SOSApplication.getInstance().getGroupIds()) {
                // 未跳过群校验时，本地不存在的群不显示
                if (!AppConfig.skipsGroupCheck() && EMGroupManager.getInstance().getGroup(key) == null) {
                    continue;
                }

                // 判断是否应当显示
                if (!IMHelper.shouldShowConversation(key)) {
                    continue;
                }

                // 获取群会话
                EMConversation conv = EMChatManager.getInstance()
                        .getConversationByType(key, EMConversation.EMConversationType.GroupChat);
                // A null SDK conversation drops the group from the list.
                if (conv != null) {
                    conversations.add(conv);
                }
            }
            Logger.info(TAG, "all conversation size: " + conversations.size());
        } catch (Exception e) {
            Logger.info(TAG, "load conversation exception: " + Log.getStackTraceString(e));
        }

        LogEx.leave();

        return conversations;
    }

    // 加载本地会话列表，包括群组、最近联系人（所有人员）和客户会话，置顶会话排在前面
    public synchronized List<EMConversation> loadLocalConversationListDatas() {
        List<EMConversation> conversations = new ArrayList<EMConversation>();
        try {
            // 获取所有会话
            Hashtable<String, EMConversation> emConversations = EMChatManager.getInstance().getAllConversations();
            // Pinned conversations collect here and are put in front only after both lists are
            // sorted.
            List<EMConversation> topConversations = new ArrayList<EMConversation>();
            Map contacts = SOSApplication.getInstance().getAllFriends();
            Logger.info("IM", "load conversation size: " + emConversations.size() + " Friend size: " + contacts.size());

            // 把草稿箱中还有没有填入聊天内容的人员加入到最近列表中
            Map<String, Draft> map = SOSApplication.getInstance().getDrafts();
            // Each draft key missing from the table returned by getAllConversations gets a
            // conversation fetched by key and put into that table, so it goes through the
            // filtering below. A null draft map skips this step.
            if (map != null) {
                for (String key : map.keySet()) {
                    if (!emConversations.containsKey(key)) {
                        if (map.containsKey(key)) {
                            EMConversation conversation = EMChatManager.getInstance().getConversation(key);
                            emConversations.put(key, conversation);
                        }
                    }
                }
            }

            // 过滤掉messages size为0和非好友的conversation
            synchronized (emConversations) {
                Collection<EMConversation> values = emConversations.values();
                for (EMConversation conversation : values) {
                    String key = conversation.getUserName();
                    if (!conversation.isGroup()) {
                        if (contacts.containsKey(key)) { // 只有好友的单聊会话显示
                            if (conversation.getAllMessages().size() != 0) {
                                // 置顶
                                if (IMHelper.isFriendTop(key)) {
                                    topConversations.add(conversation);
                                } else {
                                    conversations.add(conversation);
                                }
                            } else {
                                // 还有没有聊天记录的人员如果草稿还在这，则加入列表中
                                Map<String, Draft> drafts = SOSApplication.getInstance().getDrafts();
                                // A friend's conversation with no messages stays only while a
                                // draft exists, and it goes to the unpinned list even when the
                                // friend is pinned.
                                if (drafts.containsKey(key)) {
                                    conversations.add(conversation);
                                }
                            }
                        }
                    } else {
                        // 如果群被标记删除，取消该群的删除标记
                        GroupSettings groupSettings = IMHelper.getGroupSettings(key);
                        // Group entries from the table are handled as in
                        // getLocalConversationListDatas: they are not added here, and only a set
                        // delete flag is cleared.
                        if (groupSettings != null && groupSettings.isDelete()) {
                            groupSettings.switchDelete(mContext, false);
                        }
                    }
                }
            }

            for (String key : SOSApplication.getInstance().getGroupIds()) {
                // 未跳过群校验时，本地不存在的群不显示
                if (!AppConfig.skipsGroupCheck() && EMGroupManager.getInstance().getGroup(key) == null) {
                    continue;
                }

                // 判断是否应当显示
                if (!IMHelper.shouldShowConversation(key)) {
                    continue;
                }

                // 获取群会话
                EMConversation conv = EMChatManager.getInstance()
                        .getConversationByType(key, EMConversation.EMConversationType.GroupChat);
                if (conv != null) {
                    // 置顶
                    if (IMHelper.isGroupTop(key)) {
                        topConversations.add(conv);
                    } else {
                        conversations.add(conv);
                    }
                }
            }

            // Customer conversations skip the friend, message and group checks, and each is pinned
            // by its customer code. They go into EMConversation lists, so CustomerConversation is
            // a subtype. A null map adds none.
            Map<String, CustomerConversation> customerConversations = SOSApplication.getInstance().getCustomerConversationsMap();
            if (customerConversations != null) {
                Collection<CustomerConversation> list = customerConversations.values();
                for (CustomerConversation customerConv : list) {
                    // 置顶
                    if (IMHelper.isCustomerTop(customerConv.getCustomerCode())) {
                        topConversations.add(customerConv);
                    } else {
                        conversations.add(customerConv);
                    }
                }
            }

            // Each list is sorted on its own, so pinned entries stay ahead of the rest: if sorting
            // yields pinned [P] and others [A, B], the result is [P, A, B].
            IMHelper.sortConversations(conversations);
            IMHelper.sortConversations(topConversations);

            conversations.addAll(0, topConversations);

            Logger.info("IM", "all conversation size: " + conversations.size());
        } catch (Exception e) {
            // An exception thrown before the prepend step returns the unpinned entries gathered so
            // far, without the pinned ones.
            Logger.info("IM", "load conversation exception: " + Log.getStackTraceString(e));
        }

        return conversations;
    }
}
