/*
 * Receives chat-service command messages and applies each one to local state, and also sends group
 * read acknowledgements back to message senders. dispatchCmd wraps an incoming command in a
 * CmdTask and posts it to one background HandlerThread, so commands run one at a time in the order
 * they were posted. Each task reads the type, id and content attributes, then changes the friend,
 * group or work data in memory and in the database, and announces the change on EventBus.
 * sendGroupMsgAck builds a reply command and hands it to AckRetryTask, which keeps resending it
 * through AckCallback until the send succeeds or fails with a code that is not retried. The static
 * handler is shared by every task, and any posting path must call ensureHandler before it is used.
 */
package com.talnodex.cmd;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.receiver.WorkCmdHandler;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnodex.DataCenter.DataCenter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.dao.IMWorkNewMsg;
import com.talnodex.dao.WorkTaskModle;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.fragment.WorkManagerFragment;
import com.talnodex.handler.ApplyDataCleaner;
import com.talnodex.handler.WorkTaskManagerHandler;
import com.talnodex.im.dao.GroupMsgState;
import com.talnodex.im.dao.GroupOperationHandler;
import com.talnodex.im.dao.GroupSettings;
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.log.Logger;
import com.talnodex.messages.DestroyGroupMessage;
import com.talnodex.messages.EventBusObject;
import com.talnodex.messages.GroupMsgAck;
import com.talnodex.messages.ImRefresh;
import com.talnodex.messages.ImWorkMsgEvent;
import com.talnodex.messages.NewGroupMemberMessage;
import com.talnodex.messages.NewGroupMessage;
import com.talnodex.messages.NewGroupNameMessage;
import com.talnodex.messages.RMGroupMemberMessage;
import com.talnodex.plugin.PluginManager;
import com.talnodex.sales.R;
import com.talnodex.user.LogoutUtil;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.util.ContentDecoder;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.NoProguard;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class CmdMessageProcessor {

    /**
     * Attribute keys read from every command message; content holds an encoded payload that
     * readContent or ContentDecoder turns back into text.
     */
    private static final String IM = "IM";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String CONTENT = "content";
    /**
     * Table that IM_CUSTOMER_CREATE inserts new customer rows into.
     */
    private static final String CUSTOMER_TABLE = "v30_md_customer";

    // cmd message types
    private static final int WORK = 1;
    /**
     * These codes, with WORK = 1 above, are compared with the integer parsed from the type
     * attribute in executeCmd; a code without a case in the switch is read and then ignored.
     */
    private static final int COMMENT = 2;
    private static final int ADD_FRIEND = 3;
    private static final int DELETE_FRIEND = 4;
    private static final int MODIFY_HEAD_IMG = 6;
    private static final int MODIFY_GROUP_NAME = 8;
    private static final int ADD_GROUP_MEMBER = 9;
    private static final int REMOVE_GROUP_MEMBER = 10;
    private static final int DELETE_GROUP = 11;
    private static final int ADD_TO_GROUP = 12;
    private static final int GROUP_MSG_ACK = 13;
    private static final int IM_CUSTOMER_RECORD = 14;
    private static final int COMMAND_FOR_IM = 15;
    private static final int ROUTINE_CHECK_IN_NOTIFY = 19;
    private static final int WORK_TASK_NOTIFY = 20;
    private static final int APPLICATION_NOTIFY = 21;
    private static final int WORK_TASK_NOTIFY_LEGACY = 22;
    private static final int IM_CUSTOMER_CREATE = 23;
    private static final int COMMAND_FOR_DEPART_IM = 24;
    private static final int FILE_MESSAGE = 80;
    private static final int COLLEAGUE_MESSAGE = 82;
    private static final int NOTICE_MESSAGE = 83;
    private static final int EDIT_PHONESTATE_MESSAGE = 85;

    /**
     * Handler bound to handlerThread's looper; CmdTask, AckRetryTask and AckCallback all post
     * through it, so it must be set by ensureHandler before any of them runs.
     */
    private static Handler handler;

    /**
     * Single worker thread for command processing and ack retries; it is created on first use and
     * never stopped here.
     */
    private static HandlerThread handlerThread;

    /**
     * Starts the worker thread only once, but builds a new Handler on its looper on every call;
     * all handlers share that looper, so posted work still runs on the same single thread.
     */
    private static synchronized void ensureHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("CmdMessageProcessor");
            handlerThread.start();
        }

        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Acknowledges that a received group message has been read. When acks are disabled in
     * AppConfig it does nothing. For the special group case below it acks directly. Otherwise it
     * sends a GROUP_MSG_ACK command back to the sender, and the original message is marked acked
     * only after that send succeeds.
     */
    public static void sendGroupMsgAck(EMMessage message, String content) {
        if (!AppConfig.isGroupAckDisabled()) {
            // For a group message the recipient field is the group id, which is the key into the
            // cached group map.
            final String groupId = message.getTo();
                final IMGroup group =
                        SOSApplication.getInstance().getGroups().get(groupId);
                // The sender is not told about reads only when all four hold: the group is known
                // locally, its type is positive, its name equals this fixed name, and the
                // hide-read-state setting is on. The receiving side checks the same condition in
                // the GROUP_MSG_ACK case.
                if (group != null && group.getType() > 0&&"全体群".equals(group.getGroupName())&&ConfigConstant.getHideRdState()) {
                    try {
                        // A failed direct ack is only logged; the message is still marked acked
                        // and no reply command is sent.
                        EMChatManager.getInstance().ackMessageRead(message.getFrom(),message.getMsgId());
                    } catch (EaseMobException e) {
                        Logger.info(IM, "ack msg cause exception: " + Log.getStackTraceString(e));
                    }
                    message.setAcked(true);
                    return;
                }
            // Must run before handler.post below, because the handler field may not have been set
            // yet.
            ensureHandler();
            EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmdMessage.setChatType(EMMessage.ChatType.Chat);


// 添加被叫用户 目前暂时加一个
            CmdMessageBody body = new CmdMessageBody("com.sales.cmd.groupmsgack");
            // The reply goes straight to the original sender as a one-to-one chat, not to the
            // group.
            cmdMessage.setReceipt(message.getFrom());
            cmdMessage.setAttribute(TYPE, String.valueOf(GROUP_MSG_ACK));//设置消息类型
            // On the receiving side id is read as the id of the message being acked and content as
            // the user who read it, so the GROUP_MSG_ACK case looks up that message and marks this
            // user as a reader.
            cmdMessage.setAttribute("id", message.getMsgId());
            cmdMessage.setAttribute("content", content);
            cmdMessage.addBody(body);
            Logger.info(IM, content + " to sendGroupMsgAck: " + message.getMsgId() + " to " + message.getFrom());
            // Sending is left to the worker thread so this caller does not wait on the network or
            // on retries.
            handler.post(new AckRetryTask(cmdMessage, message));
        }
    }

    /**
     * Entry point for incoming command messages; the work runs later on the worker thread and
     * failures are only logged, never returned to the caller.
     */
    public static void dispatchCmd(Context context, EMMessage message) {
        ensureHandler();
        CmdTask task = new CmdTask(context, message);
        handler.post(task);
    }

    /**
     * Checks whether a comma-terminated id run appears in a comma-separated member list, starting
     * on an entry boundary. With members "ab,c," and ids "b,", the plain contains is true, but
     * ",ab,c," does not contain ",b,", so the result is false. With members "a,b," it finds ",b,"
     * and returns true.
     */
    private static boolean hasMember(String members, String ids) {
        return members.contains(ids) && ("," + members).contains("," + ids);
    }

    /**
     * Drops one id from a comma-terminated member list by wrapping it with a leading comma,
     * replacing ",id," with "," and cutting the added comma off again. For example "a,b,c," minus
     * "b" becomes ",a,b,c,", then ",a,c,", then "a,c,". An id in the last place is removed only
     * when the list ends with a comma.
     */
    private static String removeMember(String members, String id) {
        return ("," + members).replace("," + id + ",", ",").substring(1);
    }

    /**
     * Shape of the customer JSON parsed by Gson in IM_CUSTOMER_CREATE; the field names must match
     * the JSON keys, which is why they keep their underscores.
     */
    @NoProguard
    class Customer2 {

        String address;
        String code;
        String id;
        String name;
        String name_py;
        String poi_type;

        public String getAddress() {
            return address;
        }

        public String getCode() {
            return code;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNamePy() {
            return name_py;
        }

        public String getPoiType() {
            return poi_type;
        }

        @Override
        public String toString() {
            return "Customer{" +
                    "address='" + address + '\'' +
                    ", code='" + code + '\'' +
                    ", id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", name_py='" + name_py + '\'' +
                    ", poi_type='" + poi_type + '\'' +
                    '}';
        }
    }

    /**
     * Processes one command message on the worker thread. The same instance can be posted again by
     * scheduleRetry, and each run parses the attributes again from the message.
     */
    private static class CmdTask implements Runnable {

        private Context context;
        private EMMessage message;

        /**
         * Set by run from the message attributes before executeCmd reads them; executeCmd relies
         * on run having filled them.
         */
        private int cmdType;
        private String targetId;
        private String content;

        /**
         * Counts retries for this message across repeated runs, because scheduleRetry reposts the
         * same instance rather than a new task.
         */
        private int retryCount;

        public CmdTask(Context context, EMMessage message) {
            this.context = context;
            this.message = message;
        }

        /**
         * Any exception from parsing or from executeCmd is caught and logged here, so one bad
         * command ends only its own task and the worker thread keeps running.
         */
        @Override
        public void run() {
            try {
                Logger.info(IM, "action: " + ((CmdMessageBody) message.getBody()).action);
                // Integer.valueOf throws on a missing or non-numeric type, so such a message goes
                // straight to the catch below.
                cmdType = Integer.valueOf(message.getStringAttribute(TYPE));
                targetId = message.getStringAttribute(ID);
                content = message.getStringAttribute(CONTENT);
                Logger.info(IM, "cmd msg: (type: " + cmdType + "), (id: " + targetId + ")");
                executeCmd();
            } catch (Exception e) {
                Logger.info(IM, "transCmd exception: " + Log.getStackTraceString(e));
            }
        }

        /**
         * Handles one command type per case; most cases change local state first and then post
         * EventBus events so that screens refresh.
         */
        public void executeCmd() {
            switch (cmdType) {
                // Work messages are only logged; no state is changed.
                case WORK:
                    Logger.info(IM, "has work message");
                    break;
                case COMMENT:
                    Logger.info(IM, "has commemt message");
                    // readContent gives null for empty or undecodable content, and then nothing is
                    // saved.
                    String jsonNewMsg = readContent();
                    if (jsonNewMsg != null) {
                        IMWorkNewMsg.IMWorkNewMsgDao dao = new IMWorkNewMsg.IMWorkNewMsgDao(context);
                        IMWorkNewMsg newMsg = dao.json2NewMsg(jsonNewMsg);
                        if (newMsg != null) {
                            dao.save(newMsg);
                            // The unread count is read after saving, so it already includes this
                            // message.
                            newMsg.setNewMsgCount(dao.getUnReadCount());
                            EventBus.getDefault().post(new ImWorkMsgEvent.NewMsgCount(newMsg));
                        }
                    }
                    break;

                // 添加好友
                case ADD_FRIEND:
                    Logger.info(IM, "to add friend");
                    try {
                        // Content is decoded by hand here, unlike readContent; JSON parse failures
                        // are logged and the refresh event is not posted.
                        if (!TextUtils.isEmpty(content)) {
                            byte[] decodedStreamByte = ContentDecoder.decode(content);
                            if (decodedStreamByte != null) {
                                String decodedStr = new String(decodedStreamByte);
                                if (!TextUtils.isEmpty(decodedStr)) {
                                    JsonObject2 IMFriendJson = new JsonObject2(decodedStr);
                                    IMFriend.IMFriendDao dao = new IMFriend.IMFriendDao(context);
                                    // The DAO both stores the friend and returns it; a null result
                                    // means it was not saved, and the in-memory map is left
                                    // unchanged.
                                    IMFriend friend = dao.saveFriendJson(IMFriendJson);
                                    if (friend != null) {
                                        // The friend cache is keyed by login id, the same key
                                        // DELETE_FRIEND and MODIFY_HEAD_IMG use.
                                        SOSApplication.getInstance().getAllFriends().put(friend.getLoginId(), friend);
                                        Logger.info(IM, "save friend: " + content + " success");
                                    } else {
                                        Logger.info(IM, "save friend: " + content + " fail");
                                    }
                                    // Posted whether or not the save worked, so the list refreshes
                                    // either way.
                                    EventBus.getDefault().post(new ImRefresh());
                                }
                            }
                        }
                    } catch (JsonException e) {
                        Logger.info(IM, "parse cmd content " + content + " exception: " + Log.getStackTraceString(e));
                    }
                    break;

                // 删除好友
                case DELETE_FRIEND:
                    Logger.info(IM, "to delete friend");
                    // targetId may hold several comma-separated login ids, and each one is deleted
                    // on its own.
                    String ids[] = targetId.split(",");
                    boolean flag = false;
                    for (String tempId : ids) {
                        IMFriend.IMFriendDao dao = new IMFriend.IMFriendDao(context);
                        if (dao.deleteFriendById(tempId)) {
                            Logger.info(IM, "delete friend: " + targetId + " success");
                        } else {
                            Logger.info(IM, "delete friend: " + targetId + " fail");
                        }
                        // If the current user is one of the deleted ids, the account is treated as
                        // invalid and the login screen opens in place of the list refresh.
                        if (tempId.equals(UserSession.getLoginId())) {
                            flag = true;
                        }
                    }

                    if (flag) {
                        LogoutUtil.startLoginActivity(context, context.getResources().getText(R.string.invalid_account).toString());
                    } else {
                        // 刷新好友列表
                        EventBus.getDefault().post(new ImRefresh());
                    }
                    break;

                // 修改头像
                case MODIFY_HEAD_IMG:
                    // Decoded content is the new head image URL, and targetId is the friend's
                    // login id.
                    if (!TextUtils.isEmpty(content)) {
                        byte[] decodedStreamByte = ContentDecoder.decode(content);
                        if (decodedStreamByte != null) {
                            String decodedStr = new String(decodedStreamByte);
                            if (!TextUtils.isEmpty(decodedStr)) {
                                Logger.info(IM, "to modified friend's head: " + decodedStr);
                                // Only friends already in the memory cache are updated; others are
                                // skipped.
                                IMFriend friend = SOSApplication.getInstance().getAllFriends().get(targetId);
                                if (friend != null) {
                                    IMFriend.IMFriendDao dao = new IMFriend.IMFriendDao(context);
                                    // Memory is updated only after the database update reports
                                    // success, so the two stay in step.
                                    if (dao.updateHeadUrl(friend, decodedStr)) {
                                        friend.setHeadUrl(decodedStr);
                                        Logger.info(IM, "friend's head img is modified");
                                    }
                                }
                            }
                        }
                    }
                    break;

                case MODIFY_GROUP_NAME:
                    // Group-change commands where sender and recipient are the same are skipped.
                    if (!message.getFrom().equals(message.getTo())) {
                        final String groupName = new String(ContentDecoder.decode(content));
                        final IMGroup group = SOSApplication.getInstance().getGroups().get(targetId);
                        Logger.info(IM, "cmd to modify group name: " + targetId + groupName);
                        // When the group is not cached yet, the full group info is fetched
                        // instead, and events are posted from the callback with the fetched name;
                        // on failure nothing happens.
                        if (group == null) {
                            Logger.info(IM, "group " + targetId + "not exist, to get group info");
                            GroupOperationHandler.getGroupInfo(context, targetId, new GroupOperationHandler.Callback() {
                                @Override
                                public void onSuccess() {
                                    // The group is looked up again because getGroupInfo is
                                    // expected to have put it into the cached map by the time
                                    // onSuccess runs.
                                    IMGroup group1 = SOSApplication.getInstance().getGroups().get(targetId);
                                    EventBus.getDefault().post(new NewGroupNameMessage(targetId, group1.getGroupName(), 1));
                                    CommonUtils.addGroupChangeMsg(targetId, "群名称修改为：" + group1.getGroupName());
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                            break;
                        }
                        // The cached object is changed in place and saved, so the in-memory map
                        // already shows the new name without a reload.
                        group.setGroupName(groupName);
                        new IMGroup.GroupDao(context).saveOrUpdategroup(group);

                        EventBus.getDefault().post(new NewGroupNameMessage(targetId, groupName, 1));
                        Logger.info("yc", "cmd: type " + cmdType + " id " + targetId + " " + groupName);
                        CommonUtils.addGroupChangeMsg(targetId, "群名称修改为：" + groupName);
                    }
                    break;
                case ADD_GROUP_MEMBER:

                    if (!message.getFrom().equals(message.getTo())) {
                        // Decoded content is one or more member login ids.
                        final String addedFriendId = new String(ContentDecoder.decode(content));

                        IMGroup group = SOSApplication.getInstance().getGroups().get(targetId);
                        Logger.info(IM, "cmd to add group member: " + targetId + addedFriendId);

                        // Same fallback as MODIFY_GROUP_NAME: fetch the group, then post the
                        // member event from the callback.
                        if (group == null) {
                            Logger.info(IM, "group " + targetId + "not exist, to get group info");
                            GroupOperationHandler.getGroupInfo(context, targetId, new GroupOperationHandler.Callback() {
                                @Override
                                public void onSuccess() {
                                    EventBus.getDefault().post(new NewGroupMemberMessage(targetId, addedFriendId, 1));
                                    CommonUtils.addGroupAddMemberMsg(message.getFrom(), addedFriendId, targetId);
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                            break;
                        } else {
                            // A trailing comma is added so the ids match the comma-terminated list
                            // format that hasMember and removeMember depend on. For example "u1"
                            // becomes "u1,", and that is then appended to "a,b," to give
                            // "a,b,u1,".
                            String tempaddmembers = null;
                            if (!addedFriendId.endsWith(",")) {
                                tempaddmembers = addedFriendId + ",";
                            } else {
                                tempaddmembers = addedFriendId;
                            }
                            // A default group keeps its members in the fixed list; any other group
                            // gets the ids added to its non-fixed list.
                            if (group.isDefaultGroup()) {
                                // The whole id run is checked as one substring, so a repeated
                                // command does not append the same ids twice.
                                if (!hasMember(group.getMembers(), tempaddmembers)) {
                                    group.setMembers(group.getMembers() + tempaddmembers);
                                }
                            } else {
                                if (!hasMember(group.getNonFixedMembers(), tempaddmembers)) {
                                    group.setNonFixedMembers(group.getNonFixedMembers() + tempaddmembers);
                                }
                            }
                            new IMGroup.GroupDao(context).saveOrUpdategroup(group);

                            // After saving, the whole group map is reloaded from the database so
                            // that memory matches what was stored.
                            SOSApplication.getInstance().setGroups(
                                    new IMGroup.GroupDao(SOSApplication.getAppContext()).getAllgroupToMap());
                            EventBus.getDefault().post(new NewGroupMemberMessage(targetId, addedFriendId, 1)); //刷新

                            EventBus.getDefault().post(new ImRefresh());
                            CommonUtils.addGroupAddMemberMsg(message.getFrom(), addedFriendId, targetId);

                        }
                    }

                    break;
                case REMOVE_GROUP_MEMBER:
                    // Decoded content is the id of the removed member; targetId is the group.
                    final String RMFriendId = new String(ContentDecoder.decode(content));
                    //视为在群里删除自己
                    if (RMFriendId.equals(UserSession.getLoginId())) {
                        // When the current user was removed, the group is dropped from memory and
                        // the database and a destroy event is posted, and the case ends whether or
                        // not the group was cached. This check runs before the sender/recipient
                        // check.
                        if (SOSApplication.getInstance().getGroups().containsKey(targetId)) {
                            try {
                                SOSApplication.getInstance().getGroups().remove(targetId);
                                EventBus.getDefault().post(new DestroyGroupMessage(targetId, content, 1));
                                new IMGroup.GroupDao(context).deleteGroup(targetId);
                                Logger.info(IM, "removed from group : " + targetId);
                            } catch (Exception e) {
                                Logger.info(IM, "removed from group exception: " + Log.getStackTraceString(e));
                            }
                        }
                        Logger.info(IM, "group " + targetId + "to delete self");
                        break;
                    }
                    // Removing another member follows the same rules as adding one: skip when
                    // sender equals recipient, and fetch the group if it is not cached.
                    if (!message.getFrom().equals(message.getTo())) {
                        final IMGroup group = SOSApplication.getInstance().getGroups().get(targetId);
                        Logger.info(IM, "cmd to delete group member: " + targetId + "," + RMFriendId);
                        if (group == null) {
                            Logger.info(IM, "group " + targetId + "not exist, to get group info");
                            GroupOperationHandler.getGroupInfo(context, targetId, new GroupOperationHandler.Callback() {
                                @Override
                                public void onSuccess() {
                                    EventBus.getDefault().post(new RMGroupMemberMessage(targetId, 1));
                                    CommonUtils.addGroupRemoveMemberMsg(message.getFrom(), RMFriendId, targetId);
                                }

                                @Override
                                public void onFail() {

                                }
                            });
                            break;
                        }
                        Logger.info(IM, "delete  content=" + RMFriendId);

                        String nonFixedMembers = group.getNonFixedMembers();
                        String members = group.getMembers();
                        // With no member lists at all there is nothing to remove, and nothing is
                        // saved or posted.
                        if (nonFixedMembers == null && members == null) {
                            break;
                        }
                        // 从群组的非固定成员中删除
                        if (nonFixedMembers != null) {
                            // Removal from the non-fixed list runs without a presence check;
                            // removeMember leaves the list as it was if the id is absent.
                            group.setNonFixedMembers(removeMember(nonFixedMembers, RMFriendId));
                        }
                        // 从群组的固定成员中删除
                        if (members != null && hasMember(members, RMFriendId + ",")) {
                            // A member of the fixed list is also deleted from the local friend
                            // table, not only from the group.
                            new IMFriend.IMFriendDao(context).deleteFriendById(RMFriendId);
                            group.setMembers(removeMember(members, RMFriendId));
                        }

                        // Saved, then the whole map is reloaded from the database, as in
                        // ADD_GROUP_MEMBER.
                        new IMGroup.GroupDao(context).saveOrUpdategroup(group);
                        SOSApplication.getInstance().setGroups(
                                new IMGroup.GroupDao(SOSApplication.getAppContext()).getAllgroupToMap());

                        EventBus.getDefault().post(new RMGroupMemberMessage(targetId, 1));
                        Logger.info(IM, "cmd: type " + cmdType + " id " + targetId + " " + RMFriendId);

                        EventBus.getDefault().post(new ImRefresh());
                        CommonUtils.addGroupRemoveMemberMsg(message.getFrom(), RMFriendId, targetId);

                    }
                    break;

                case ADD_TO_GROUP:

                    // Decoded content is the full group as JSON; it is stored only if the group is
                    // not cached yet, so a repeated command does not overwrite local data.
                    if (!SOSApplication.getInstance().getGroups().containsKey(targetId)) {
                        byte[] decodedBytes = ContentDecoder.decode(content);
                        if (decodedBytes == null) {
                            Logger.info(IM, "add to group: decoded null content ");
                            break;
                        }
                        String str = new String(decodedBytes);

                        if (TextUtils.isEmpty(str)) {
                            Logger.info(IM, "add to group: decoded empty content ");
                            break;
                        }
                        Logger.info(IM, "add to group, id: " + targetId + "content: " + str);
                        // Gson builds the group straight from the JSON, so its field names must
                        // match the IMGroup fields.
                        IMGroup group = new Gson().fromJson(str, new TypeToken<IMGroup>() {
                        }.getType());
                        // A group without settings gets default settings keyed by its group id, so
                        // later code finds a settings object.
                        if (group.getGroupSettings() == null) {
                            group.setGroupSettings(new GroupSettings(group.getImGroupId()));
                        }
                        SOSApplication.getInstance().getGroups().put(targetId, group);
                        new IMGroup.GroupDao(context).saveOrUpdategroup(group);

                        EventBus.getDefault().post(new NewGroupMessage(targetId, ""));

                    }
                    // This runs for both new and already cached groups and reads the group from
                    // the map, so it depends on the group having been cached or just stored above.
                    CommonUtils.addGroupAddMemberMsg(message.getFrom(),
                            SOSApplication.getInstance().getGroups().get(targetId).getAllMembers(),
                            targetId);
                    break;
                case DELETE_GROUP:
                    // Group deletion is skipped when sender equals recipient, and only groups that
                    // are cached locally are removed.
                    if (!message.getFrom().equals(message.getTo())) {
                        if (SOSApplication.getInstance().getGroups().containsKey(targetId)) {
                            try {
                                SOSApplication.getInstance().getGroups().remove(targetId);
                                new IMGroup.GroupDao(context).deleteGroup(targetId);

                                EventBus.getDefault().post(new DestroyGroupMessage(targetId, content, 1));
                                Logger.info(IM, "onGroupDestroy: success");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.info(IM, "onGroupDestroy: fail");
                            }
                        }
                    }
                    break;

                case GROUP_MSG_ACK:
                    // For this type the id attribute is the acked message's id and content is the
                    // user who read it, matching what sendGroupMsgAck sets.
                    String mid = targetId;
                    String user = content;
                    Logger.info(IM, "receive group msg ack: " + mid + " of " + user);
                    EMMessage sendMessage = EMChatManager.getInstance().getMessage(mid);
                    // The acked message may not be stored locally yet, so the task is tried again
                    // later, up to three times.
                    if (sendMessage == null) {
                        Logger.info(IM, "msg " + mid + " not ready");
                        scheduleRetry();
                        break;
                    }
                    if (sendMessage.getChatType() == EMMessage.ChatType.GroupChat) {
                        // Locking the message keeps the unread count and its attribute write
                        // together for one ack at a time.
                        synchronized (sendMessage) {
                            String remoteName = sendMessage.getTo();

                            final IMGroup group1 =
                                    SOSApplication.getInstance().getGroups().get(remoteName);
                            // Reads are not counted for the same special group that
                            // sendGroupMsgAck acks directly; here the name is taken from a string
                            // resource, and break leaves the switch.
                            if (group1 != null && group1.getType() > 0&& context.getString(R.string.default_staff_group).equals(group1.getGroupName())&&ConfigConstant.getHideRdState()) {
                                break;
                            }

                            GroupMsgState.GroupMsgStateDao groupMsgStateDao =
                                    new GroupMsgState.GroupMsgStateDao(context);
                            // setReadState returns the new unread count; a negative value is
                            // treated as not ready, and the task is tried again.
                            int count = groupMsgStateDao.setReadState(mid, user);
                            // Storing the count on the message and posting GroupMsgAck lets the
                            // chat screen show the new unread number.
                            if (count >= 0) {
                                sendMessage.setAttribute("unreadCount", count);
                                EventBus.getDefault().post(new GroupMsgAck(remoteName, mid));
                            } else {
                                scheduleRetry();
                            }
                        }
                    }
                    break;

                case IM_CUSTOMER_RECORD:
                    // fromJson gets null when content is empty or cannot be decoded, and then
                    // nothing happens.
                    IMCustomerConversation customerConversation = IMCustomerConversation.fromJson(readContent());
                    if (customerConversation != null) {
                        customerConversation.setContinuous(3);
                        // A record whose login id is the current user is marked read at once.
                        if (customerConversation.getLoginId().equals(UserSession.getLoginId())) {
                            customerConversation.setIsRead(true);
                        }
                        customerConversation.save();
                        CustomerConversationMap.updateCustomerConversation(customerConversation);
                        DataCenter.postWorkEvent(customerConversation.toWorkEventData());
                    }
                    break;

                case COMMAND_FOR_IM:
                    // Passed on with the type as a string and the decoded content, which may be
                    // null.
                    WorkCmdHandler.onReceive(context, targetId, cmdType + "", readContent());
                    break;
                case ROUTINE_CHECK_IN_NOTIFY:
                    String json = readContent();
                    if (json != null) {
                        // Stores the daily check-in message, raises the work badge by one, and
                        // posts an event of type 1012.
                        IMWorkMessage.saveFromDailyJson(json);
                        WorkManagerFragment.addBadgeCount(1);

                        EventBusObject eventBusObject = new EventBusObject();
                        eventBusObject.setType(1012);
                        EventBus.getDefault().post(eventBusObject);
                    }
                    break;

                case WORK_TASK_NOTIFY:
                    String reciverMsg = null;
                    reciverMsg = readContent();
                    if (!TextUtils.isEmpty(reciverMsg)) {

                        WorkTaskManagerHandler workTaskManagerHandler = new WorkTaskManagerHandler(context);
                        // The parsed message is saved and posted, and the work task counter goes
                        // up by one for each notification.
                        IMWorkMessage imWorkMessage = workTaskManagerHandler.parseWorkTaskMessage(reciverMsg);
                        imWorkMessage.save();
                        EventBus.getDefault().post(imWorkMessage);
                        // 出现通知时累加
                        UserSession.setWorkTaskCount(UserSession.getWorkTaskCount() + 1);

                        EventBus.getDefault().post(new WorkTaskModle());
                    }
                    break;
                case APPLICATION_NOTIFY:
                    // The notification is shown and the approval count raised before the content
                    // is read, so this happens even when the content is empty.
                    PushNotifier.showApplyNotification(context, context.getResources().getString(R.string.apply_nofication_title));

                    // 累加审批个数
                    UserSession.setApprovalCount(UserSession.getApprovalCount() + 1);

                    String applicationNotifyContent = null;
                    // The JSON may carry code and type fields; a missing field stays an empty
                    // string.
                    applicationNotifyContent = readContent();

                    // 解析审批类型
                    if (!TextUtils.isEmpty(applicationNotifyContent)) {
                        Logger.debug("Approve", "收到审批透传:" + applicationNotifyContent);
                        try {
                            JsonObject2 jo = new JsonObject2(applicationNotifyContent);
                            String applicationNotifyCode = "";
                            String applicationNotifyType = "";
                            if (jo.hasField("code")) {
                                applicationNotifyCode = jo.getField("code").toString();
                            }
                            if (jo.hasField("type")) {
                                applicationNotifyType = jo.getField("type").toString();
                            }
                            // Only when the type is "-1" is the refresh given an event of type
                            // 1002 carrying the code; any other type triggers a full refresh.
                            if ("-1".equals(applicationNotifyType)) {
                                EventBusObject eventBusObject = new EventBusObject();
                                eventBusObject.setType(1002);
                                eventBusObject.setStrInfo(applicationNotifyCode);
                                ApplyDataCleaner cleaner = new ApplyDataCleaner(context);
                                cleaner.refresh(eventBusObject);
                            }
                            else {
                                ApplyDataCleaner cleaner = new ApplyDataCleaner(context);
                                cleaner.refresh();
                            }
                        } catch (JsonException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case WORK_TASK_NOTIFY_LEGACY:
                    // Same steps as WORK_TASK_NOTIFY but with the legacy parser, and any exception
                    // here is logged so the rest of the task is not affected.
                    try {
                        String recivedMsg = null;
                        recivedMsg = readContent();
                        if (!TextUtils.isEmpty(recivedMsg)) {
                            WorkTaskManagerHandler workTaskManagerHandler = new WorkTaskManagerHandler(context);
                            IMWorkMessage imWorkMessage = workTaskManagerHandler.parseWorkTaskMessageLegacy(recivedMsg);
                            imWorkMessage.save();
                            EventBus.getDefault().post(imWorkMessage);
                            // 出现通知时累加
                            UserSession.setWorkTaskCount(UserSession.getWorkTaskCount() + 1);
                            EventBus.getDefault().post(new WorkTaskModle());
                        }
                    } catch (Exception e) {
                        Logger.error("CMD", Log.getStackTraceString(e));
                    }
                    break;
                case IM_CUSTOMER_CREATE:
                    String customerStr = readContent();
                    Customer2 customer = null;
                    if (!TextUtils.isEmpty(customerStr)) {
                        try {
                            Gson gson = new Gson();
                            // A parse failure leaves customer null, and the else branch only logs
                            // it.
                            customer = gson.fromJson(customerStr, Customer2.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A row is inserted only when name, id and code are all non-empty.
                        if (customer != null && !TextUtils.isEmpty(customer.getName()) && !TextUtils.isEmpty(customer.getId()) && !TextUtils.isEmpty(customer.getCode())) {
                            Logger.debug(IM, "\n\n\n customer = " + customer.toString());
                            ContentValues values = new ContentValues();
                            values.put("id", customer.getId());
                            values.put("name", customer.getName());
                            values.put("name_py", customer.getNamePy());
                            values.put("address", customer.getAddress());
                            values.put("code", customer.getCode());
                            // The poi_type value is stored in the poi_id column.
                            values.put("poi_id", customer.getPoiType());
                            DbHelper.getInstance(context).insert(CUSTOMER_TABLE, null, values);
                        } else {
                            LogUtils.i("\n\n\ncustomer = " + customer);
                        }
                    }

                    break;
                case COMMAND_FOR_DEPART_IM:
                    // Passed on to the department handler with the type as a string and the
                    // decoded content.
                    WorkCmdHandler.sendDepartMsg(context, targetId, cmdType + "", readContent());
                    break;
                case NOTICE_MESSAGE:
                    String noticeJson = readContent();
                    if (noticeJson != null) {
                        // Notice JSON goes to the plugin manager as a new message.
                        PluginManager.getInstance().onNewMessage(noticeJson);
                    }
                    break;
                case FILE_MESSAGE:
                // File and colleague commands share one path, passing the JSON to the plugin
                // manager as a change.
                case COLLEAGUE_MESSAGE:
                    String changeJson = readContent();
                    if (changeJson != null) {
                        PluginManager.getInstance().onChange(changeJson);
                    }
                    break;
                case EDIT_PHONESTATE_MESSAGE:
                    String emplIdArr=readContent();
                    JSONObject jsonObject=null;
                    try{
                        // Null or malformed content makes this throw; the exception is printed and
                        // nothing is updated.
                        jsonObject=new JSONObject(emplIdArr);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(jsonObject!=null){
                        JSONArray jsonArray=jsonObject.optJSONArray("emplIdArr");
                        // One isHiddenPhoneNo value is applied to every id in emplIdArr.
                        String isHiddenPhoneNo=jsonObject.optString("isHiddenPhoneNo");
                        if(jsonArray!=null){
                            int jsonArrayLength=jsonArray.length();
                            IMFriend.IMFriendDao iDao=new IMFriend.IMFriendDao(SOSApplication.getAppContext());
                            for(int i=0;i<jsonArrayLength;i++){
                                String tempLoginId=jsonArray.optString(i);
                                if(!TextUtils.isEmpty(tempLoginId)){
                                    try{
                                        // Each friend is read from the database rather than the
                                        // cache; an unknown id is skipped, and an exception is
                                        // logged without stopping the loop.
                                        IMFriend friend=iDao.getFriendByLoginId(tempLoginId);
                                        if(friend!=null){
                                            friend.setIsHiddenPhoneNo(isHiddenPhoneNo);
                                            iDao.saveOrUpdateFriend(friend);
                                            // Both caches are updated, one keyed by login id and
                                            // one by user code, so lookups by either key see the
                                            // new flag.
                                            SOSApplication.getInstance()
                                                    .getAllFriends()
                                                    .put(tempLoginId, friend);
                                            SOSApplication.getInstance()
                                                    .getUserCodeFriends()
                                                    .put(friend.getUserCode(), friend);
                                        }
                                    }catch (Exception e){
                                        Logger.debug("CMDMESSAGE-EDITPHONESTATE",e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Reposts this same task after 10 seconds, at most three times in total; after that the
         * ack is dropped silently.
         */
        private void scheduleRetry() {
            if (retryCount < 3) {
                retryCount++;
                Logger.info(IM, "retry ack: " + retryCount);
                // Posts only if the worker thread and handler exist; ensureHandler already ran in
                // dispatchCmd before this task was posted.
                if (handlerThread != null && handler != null) {
                    handler.postDelayed(this, 10000);
                }
            }
        }

        /**
         * Decodes the content attribute into text. Returns null when the attribute is empty, when
         * decoding gives null, or when the decoded text is empty, so callers only need a null
         * check.
         */
        private String readContent() {
            String content = null;
            if (!TextUtils.isEmpty(this.content)) {
                byte decoded[] = ContentDecoder.decode(this.content);
                if (decoded != null) {
                    String body = new String(decoded);
                    if (!TextUtils.isEmpty(body)) {
                        content = body;
                    }
                }
            }
            return content;
        }
    }

    /**
     * Sends one ack command, waiting in one-minute steps while the chat connection is down. A
     * single instance is reused for every attempt, including those AckCallback reposts.
     */
    private static class AckRetryTask implements Runnable {

        private EMMessage cmdMessage;
        private EMMessage originalMessage;
        /**
         * Only logged; it sets no limit on attempts.
         */
        private int retryCount = 0;

        public AckRetryTask(EMMessage cmdMessage, EMMessage originalMessage) {
            this.cmdMessage = cmdMessage;
            this.originalMessage = originalMessage;
        }

        public EMMessage getOriginalMessage() {
            return originalMessage;
        }

        @Override
        public void run() {
            // Sends only while connected; the result arrives in AckCallback, which may post this
            // task again.
            if (EMChatManager.getInstance().isConnected()) {
                Logger.info(IM, "to sendMessage : " + cmdMessage.getMsgId() + "retry: " + retryCount);
                EMChatManager.getInstance().sendMessage(cmdMessage, new AckCallback(this));
            } else {
                retryCount++;
                Logger.info(IM, "to retry sending cmd after 1 min: " + retryCount);
                // When disconnected it checks again after one minute, and this repeats for as long
                // as the connection stays down.
                handler.postDelayed(this, 60000L);
            }
        }
    }

    /**
     * Handles the result of an ack send: it retries on most errors, and on success marks the
     * original group message read and acked.
     */
    private static class AckCallback implements EMCallBack {

        private AckRetryTask retryTask;

        public AckCallback(AckRetryTask retryTask) {
            this.retryTask = retryTask;
        }
        @Override
        public void onError(int code, String error) {
            // these error codes are not retried
            if (code == -1005
                    || code == -1006
                    || code == -1) {
                // For these three error codes the ack is dropped, and the original message is not
                // marked acked.
                return;
            }
            // Any other error resends at once if still connected, or after one minute if not.
            if (EMChatManager.getInstance().isConnected()) {
                handler.post(retryTask);
            } else {
                handler.postDelayed(retryTask, 60000);
            }
        }
        @Override
        public void onProgress(int i, String s) {

        }
        @Override
        public void onSuccess() {
            EMMessage originalMessage = retryTask.getOriginalMessage();
            try {
                Logger.info(IM, "send cmd message success: " + originalMessage.getMsgId());
                // The read ack and the acked flag are applied to the original message only after
                // the reply command has gone out; if the read ack throws, the flag is not set.
                EMChatManager.getInstance().ackMessageRead(originalMessage.getFrom(),originalMessage.getMsgId());
                originalMessage.setAcked(true);
            } catch (EaseMobException e) {
                Logger.error(IM, "ack message read: " + Log.getStackTraceString(e));
            }
        }
    }
}
