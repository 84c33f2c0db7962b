/*
 * Brings chat history from the server into the local chat database and pages through the messages
 * already stored there. loadSingleChatMessages and loadMultChatMessages only build request
 * parameters and launch network requests, and their results come back through the caller's
 * callback. The caller then passes the JSON message strings from those results to
 * mergeMultChatMessages or mergeSingleChatMessages. Each string is parsed into an HXMessageBody
 * and checked against the local conversation by message id. If it is not there yet, it is
 * converted with the shared ChatMessageFactory and imported. loadLocalMessages pulls older pages
 * from the database into the in-memory conversation.
 */
package com.easemob.chatuidemo.roam.model.chat.message;

import android.content.Context;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.chatuidemo.net.entity.ChatInfo;
import com.easemob.chatuidemo.net.entity.ChatMessageInfo;
import com.easemob.chatuidemo.net.entity.GetMultChatMessagesParam;
import com.easemob.chatuidemo.net.entity.GetMultChatMessagesResult;
import com.easemob.chatuidemo.net.entity.GetSingleChatMessagesParam;
import com.easemob.chatuidemo.net.entity.GetSingleChatMessagesResult;
import com.easemob.chatuidemo.net.entity.HXMessageBody;
import com.easemob.chatuidemo.net.entity.SessionInfo;
import com.easemob.chatuidemo.net.task.GetMultChatMessagesNetRequest;
import com.easemob.chatuidemo.net.task.GetSingleChatMessagesNetRequest;
import com.easemob.chatuidemo.roam.utils.CollectionUtil;
import com.easemob.chatuidemo.roam.utils.MessageDownloadHelper;
import com.easemob.chatuidemo.utils.ImageUtils;
import com.easemob.chatuidemo.utils.LogEx;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.logutil.DebugLog;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息
 *
 * 读取网络消息并转换成本地格式，导入本地数据库
 */

public class MessageDataManager {

    private static final String TAG = "ChatMessageDataManager";

    /**
     * Kept only for the attachment download helper.
     */
    private Context mContext;

    /**
     * One factory serves every import: importMessageToDb replaces its adapter before converting
     * each message.
     */
    private ChatMessageFactory mChatMessageFactory;

    /**
     * Page size shared by the remote history request and the local database paging.
     */
    public static final int PAGE_SIZE = 20;

    public MessageDataManager(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        mChatMessageFactory = new ChatMessageFactory();
    }


    /**
     * 获取单个聊天消息
     *
     * @param chatId          会话ID
     * @param isGroup         是否是群聊
     * @param timeStamp       咨询历史消息时的当前时间
     * @param requestCallback 请求回调
     */
    public void loadSingleChatMessages(String chatId, boolean isGroup, long timeStamp, RequestCallback<GetSingleChatMessagesResult> requestCallback) {
        LogEx.enter();
        final String loginName = UserSession.getUserId();
        GetSingleChatMessagesNetRequest request = new GetSingleChatMessagesNetRequest();
        GetSingleChatMessagesParam param = new GetSingleChatMessagesParam();
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setGroup(isGroup);
        // Group sessions are keyed by the group id as receiver with no sender. In one-to-one
        // sessions the peer is the sender and the logged-in user is the receiver.
        if (isGroup) {
            sessionInfo.setSender(null);
            sessionInfo.setReceiver(chatId);
        } else {
            sessionInfo.setReceiver(loginName);
            sessionInfo.setSender(chatId);
        }
        param.setSessionInfo(sessionInfo);
        param.setTimestamp(timeStamp);
        // Asks for 21 records, one more than PAGE_SIZE, going backward from timeStamp.
        param.setLimit(PAGE_SIZE + 1);
        param.setDirection("backward");
        request.launch(param, requestCallback);
        LogEx.leave();
    }

    /**
     * 加载多个聊天消息，每个会话取最新一条
     *
     * @param chatList        获取会话列表
     * @param requestCallback 请求回调
     */
    public void loadMultChatMessages(List<ChatInfo> chatList, RequestCallback<GetMultChatMessagesResult> requestCallback) {
        DebugLog.logWithLocation(chatList);
        LogEx.enter();
        // A null or empty list returns before any request, so requestCallback is never called.
        if (chatList == null || chatList.size() == 0) {
            return;
        }
        GetMultChatMessagesNetRequest request = new GetMultChatMessagesNetRequest();
        GetMultChatMessagesParam param = new GetMultChatMessagesParam();
        List<SessionInfo> sessionInfos = new ArrayList<SessionInfo>();
        for (ChatInfo chatInfo : chatList) {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.setGroup(chatInfo.getType() == ChatInfo.TYPE_GROUP);
            // Unlike the single-chat request, every session here names the logged-in user as
            // sender and the chat id as receiver, for groups as well.
            sessionInfo.setSender(UserSession.getUserId());
            sessionInfo.setReceiver(chatInfo.getChatId());
            sessionInfos.add(sessionInfo);
        }
        // Starting from the current time with a limit of 1 makes the request return each session's
        // newest message.
        param.setTimestamp(System.currentTimeMillis());
        param.setLimit(1);
        param.setSessionInfos(sessionInfos);
        param.setDirection("backward");
        request.launch(param, requestCallback);
        LogEx.leave();
    }

    /**
     * 从本地数据库加载更多聊天消息
     *
     * @return 返回当前加载了几条
     */
    public int loadLocalMessages(String chatId, boolean isGroup) {
        EMConversation conversation = null;
        if (!isGroup) {
            conversation = EMChatManager.getInstance().getConversationByType(chatId, EMConversation.EMConversationType.Chat);
        } else {
            conversation = EMChatManager.getInstance().getConversationByType(chatId, EMConversation.EMConversationType.GroupChat);
        }
        // The first message in memory is the anchor for loading older messages; none, none older.
        if (conversation.getAllMessages().isEmpty()) {
            return 0;
        }
        // The oldest message in memory is the anchor. The database load returns up to PAGE_SIZE
        // messages older than it.
        EMMessage emMessage = conversation.getAllMessages().get(0);
        List<EMMessage> messages = null;
        if (isGroup) {
            messages = conversation.loadMoreGroupMsgFromDB(emMessage.getMsgId(), PAGE_SIZE);
        } else {
            messages = conversation.loadMoreMsgFromDB(emMessage.getMsgId(), PAGE_SIZE);
        }
        // A null result counts as zero loaded, the same as an empty conversation.
        return messages == null ? 0 : messages.size();
    }


    /**
     * 合并多个会话的聊天消息
     */
    public synchronized boolean mergeMultChatMessages(List<ChatMessageInfo> chatMultiChatList) {
        if (CollectionUtil.isEmpty(chatMultiChatList)) {
            DebugLog.logWithLocation("mergeMultChatMessages-->>size:" + 0);
            return false;
        }
        // Each session's messages are merged in turn. The per-session import counts are dropped,
        // so the result only says whether the list was non-empty.
        for (ChatMessageInfo info : chatMultiChatList) {
            mergeSingleChatMessages(info.getMessages());
        }
        return true;
    }

    /**
     * 合并单个聊天消息
     *
     * @param messages JSON 格式的消息列表
     * @return 导入成功的消息数
     */
    public int mergeSingleChatMessages(List<String> messages) {
        if (CollectionUtil.isEmpty(messages)) {
            DebugLog.logWithLocation("mergeSingleChatMessages-->>size:" + 0);
            return 0;
        }
        int importedCount = 0;
        for (String messageItem : messages) {
            HXMessageBody messageParseToJavaBean = null;
            if (!TextUtils.isEmpty(messageItem)) {
                try {
                    // A new Gson instance is made per string. A parse failure leaves the bean
                    // null, and importMessageToDb then returns false, so the string is not
                    // counted.
                    messageParseToJavaBean = new Gson().fromJson(messageItem, HXMessageBody.class);
                } catch (Exception exMessage) {
                    DebugLog.logWithLocation(exMessage.getMessage() + exMessage.getStackTrace());
                }
                // The count includes messages already in the database. For example, strings {"",
                // already-stored, new-and-converted} skip the empty one and count the other two,
                // returning 2.
                if (importMessageToDb(messageParseToJavaBean)) {
                	importedCount++;
                }
            }
        }
        return importedCount;
    }

    /**
     * 添加消息到本地数据库
     *
     * @param hxMessage 网络消息
     * @return 消息已在本地或导入成功时返回 true
     */
    private boolean importMessageToDb(HXMessageBody hxMessage) {
        boolean isSuccess = true;
        if (hxMessage != null) {
            // The duplicate check runs before conversion, so a message whose id is already stored
            // returns true without touching the database.
            if (!isLocalDbContainMessage(hxMessage)) {
                LogEx.d(TAG, "message-->>" + hxMessage);
                EMMessageAdapter adapter = new EMMessageAdapter(hxMessage);
                // setAdapter returns the factory, allowing the chain. If the conversion yields no
                // messages, the import is reported as failed.
                List<EMMessage> emMessages = mChatMessageFactory.setAdapter(adapter).getMessages();
                if (CollectionUtil.isEmpty(emMessages)) {
                    isSuccess = false;
                    return isSuccess;
                }
                LogEx.d(TAG, "isLocalDbContainMessage-->>false,message size:" + emMessages);
                for (EMMessage emMessagesItem : emMessages) {
                    // Every message the adapter produced is imported, so one server record can add
                    // several local messages.
                    EMChatManager.getInstance().importMessage(emMessagesItem, true);
                }
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 下载消息附带的语音、视频缩略图和图片文件
     *
     * @param emMessage 本地消息
     */
    @Deprecated
    private void handleMessageAttachDatas(EMMessage emMessage) {
        if (emMessage == null) {
            return;
        }
        MessageBody body = emMessage.getBody();
        if (body == null) {
            return;
        }
        EMMessage.Type type = emMessage.getType();
        switch (type) {
            case VOICE:
                if (body instanceof VoiceMessageBody) {
                    VoiceMessageBody emVoiceBody = (VoiceMessageBody) body;
                    MessageDownloadHelper.download(mContext, emVoiceBody.getRemoteUrl(), emVoiceBody.getLocalUrl());
                }
                break;
            case VIDEO:
                if (body instanceof VideoMessageBody) {
                    VideoMessageBody emVideoBody = (VideoMessageBody) body;
                    MessageDownloadHelper.download(mContext, emVideoBody.getThumbnailUrl(), emVideoBody.getLocalThumb());
                }
                break;
            case IMAGE:
                if (body instanceof ImageMessageBody) {
                    ImageMessageBody emImageBody = (ImageMessageBody) body;
                    // For received images the full-size file goes to a path derived from the
                    // body's local URL by ImageUtils. Sent images reuse the local URL itself.
                    String localUrl = emMessage.direct == EMMessage.Direct.RECEIVE
                            ? ImageUtils.getImagePath(emImageBody.getLocalUrl()) : emImageBody.getLocalUrl();
                    MessageDownloadHelper.download(mContext, emImageBody.getRemoteUrl(), localUrl);
                    // The thumbnail path is always derived from the body's local URL, whatever the
                    // direction.
                    String thumbLocalPath = ImageUtils.getThumbnailImagePath(emImageBody.getLocalUrl());
                    MessageDownloadHelper.download(mContext, emImageBody.getThumbnailUrl(), thumbLocalPath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断当前消息是否存在本地db中
     *
     * @param hxMessage 网络消息
     * @return true 存在本地
     */
    private boolean isLocalDbContainMessage(HXMessageBody hxMessage) {
        String msgId = hxMessage.getMsg_id();
        // A message with no id is always reported as not stored, so it is always imported.
        if (!TextUtils.isEmpty(msgId)) {
            // In a one-to-one chat the conversation is named after the peer. If "to" is the
            // logged-in user, the sender is used instead: from "alice" to the current user gives
            // conversation "alice".
            String conversationId = hxMessage.getTo();
            EMConversation emConversation = null;
            if (TextUtils.equals("chat", hxMessage.getChat_type())) {
                String loginUser = UserSession.getUserId();
                if (loginUser.equals(conversationId)) {
                    conversationId = hxMessage.getFrom();
                }
                emConversation = EMChatManager.getInstance().getConversationByType(conversationId, EMConversation.EMConversationType.Chat);
            } else {
                emConversation = EMChatManager.getInstance().getConversationByType(conversationId, EMConversation.EMConversationType.GroupChat);
            }
            // The message counts as stored only if the conversation can load it by id.
            EMMessage localMessage = emConversation.loadMessage(msgId);
            if (localMessage != null) {
                return true;
            }
        }
        return false;
    }

}
