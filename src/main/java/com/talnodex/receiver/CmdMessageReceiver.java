/*
 * Listens for the chat SDK's command-message broadcast and reads the numeric "type", "id" and
 * Base64 "content" attributes from the carried EMMessage. It hands them to a new CmdThread, which
 * applies the command away from the main thread. The thread updates the friend and group maps
 * cached in SOSApplication, writes the matching IMFriend or IMGroup DAO table, and posts EventBus
 * messages for group changes. Most group commands are skipped when the message's sender equals its
 * recipient. Comments and unlisted types are passed to CmdMessageProcessor.
 */
package com.talnodex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnodex.application.SOSApplication;
import com.talnodex.cmd.CmdMessageProcessor;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.im.dao.GroupOperationHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.messages.DestroyGroupMessage;
import com.talnodex.messages.NewGroupMemberMessage;
import com.talnodex.messages.NewGroupMessage;
import com.talnodex.messages.NewGroupNameMessage;
import com.talnodex.messages.RMGroupMemberMessage;
import com.talnodex.util.Base64;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;

public class CmdMessageReceiver extends BroadcastReceiver {
    /**
     * These are values of the message's "type" attribute. Codes 5 and 7, and any other code not
     * listed, have no constant and so take the default branch.
     */
    private static final int CMD_WORK = 1;
    private static final int CMD_COMMENT = 2;
    private static final int CMD_ADD = 3;
    private static final int CMD_DEL = 4;
    private static final int CMD_MOD_HEAD = 6;
    private static final int CMD_MOD_GROUP_NAME = 8;
    private static final int CMD_ADD_GROUP_MEMBER = 9;
    private static final int CMD_RM_GROUP_MEMBER = 10;
    private static final int CMD_DESTROY_GROUP = 11;
    private static final int CMD_ADD_TO_GROUP = 12;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("IM", "receive cmd action: " + action);
        // Only the SDK's command broadcast action is handled. Any other action is logged and
        // ignored.
        if (action != null && !TextUtils.isEmpty(action)
                && action.equals(EMChatManager.getInstance()
                        .getCmdMessageBroadcastAction())) {
            try {
                String msgId = intent.getStringExtra("msgid");
                EMMessage message = intent.getParcelableExtra("message");
                // A body that is not a CmdMessageBody throws ClassCastException here, which the
                // catch below logs. No thread is started in that case.
                CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
                Log.i("IM", "cmd msg id: + " + msgId + "action: "
                        + cmdMsgBody.action);
                String typeStr = message.getStringAttribute("type");
                // A missing or non-numeric type makes Integer.valueOf throw NumberFormatException.
                // That is also caught below, so the message is dropped.
                int type = Integer.valueOf(typeStr);
                String id = message.getStringAttribute("id");
                String base64content = message.getStringAttribute("content");
                Log.i("IM", "cmd msg: (type: " + type + "), (id: " + id + ")");
                // Each message gets its own thread, so two commands that arrive close together run
                // concurrently, in no guaranteed order, against the same shared maps.
                new CmdThread(context, message, type, id, base64content).start();
            } catch (Exception e) {
                Log.i("IM",
                        "transCmd exception: " + Log.getStackTraceString(e));
            }

        }
    }

    /**
     * Handles a received cmd message off the main thread, by its type.
     */
    static class CmdThread extends Thread {
        private int mType;
        /**
         * Holds a friend login id for the friend commands and a group id for the group commands.
         */
        String mId;
        /**
         * Holds the still Base64-encoded "content" attribute. Each case decodes it only if it
         * needs it.
         */
        private String mContent;
        private Context mContext;
        private EMMessage mMessage;

        public CmdThread(Context context, EMMessage message, int type,
                String id, String content) {
            this.mContext = context;
            this.mType = type;
            this.mId = id;
            this.mContent = content;
            this.mMessage = message;
        }

        @Override
        public void run() {
            switch (mType) {
            // Work messages are only logged.
            case CMD_WORK:
                Log.i("IM", "has work message");
                break;
            case CMD_COMMENT:
                Log.i("IM", "has commemt message");
                // Comments take the same path as unknown types.
                CmdMessageProcessor.dispatchCmd(mContext, mMessage);
                break;
            // The decoded content is the JSON of a friend record. The DAO saves it, and the friend
            // it returns is cached under its own login id, not under mId. new String uses the
            // platform default charset, which is UTF-8 on Android.
            case CMD_ADD:
                Log.i("IM", "to add friend");
                try {
                    if (!TextUtils.isEmpty(mContent)) {
                        byte[] srcContent = Base64.decode(mContent);
                        if (srcContent != null) {
                            String content = new String(srcContent);
                            if (!TextUtils.isEmpty(content)) {
                                JSONObject json = new JSONObject(content);
                                // A null result from saveFriendJson leaves the friend map
                                // untouched, so the cache holds only friends the DAO accepted.
                                IMFriend friend = new IMFriend.IMFriendDao(
                                        this.mContext).saveFriendJson(json);
                                if (friend != null) {
                                    SOSApplication
                                            .getInstance()
                                            .getFriendMap()
                                            .put(friend.getLoginId(), friend);
                                    Log.i("IM", "save friend: " + mContent
                                            + " success");
                                } else {
                                    Log.i("IM", "save friend: " + mContent
                                            + " fail");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.i("IM",
                            "parse cmd content " + mContent + " exception: "
                                    + Log.getStackTraceString(e));
                }
                break;
            case CMD_DEL:
                Log.i("IM", "to delete friend");
                // The cached entry is removed only when the DAO reports a successful delete, which
                // keeps the map and the table in step.
                if (new IMFriend.IMFriendDao(mContext).deleteFriendById(this.mId)) {
                    SOSApplication.getInstance().getFriendMap().remove(this.mId);
                    Log.i("IM", "delete friend: " + mId + " success");
                } else {
                    Log.i("IM", "delete friend: " + mId + " fail");
                }
                break;
            case CMD_MOD_HEAD:
                // The decoded content is the new head image URL. Only friends already in the
                // friend map are updated, and a friend missing from the map is skipped silently.
                if (!TextUtils.isEmpty(mContent)) {
                    byte[] srcContent = Base64.decode(mContent);
                    if (srcContent != null) {
                        String content = new String(srcContent);
                        if (!TextUtils.isEmpty(content)) {
                            Log.i("IM", "to modified friend's head: " + content);
                            IMFriend friend = SOSApplication.getInstance()
                                    .getFriendMap().get(mId);
                            if (friend != null) {
                                // The table is written first and the cached friend is changed only
                                // if that write succeeds. A failed write leaves the in-memory URL
                                // as it was.
                                if (new IMFriend.IMFriendDao(mContext)
                                        .updateHeadUrl(friend, content)) {
                                    friend.setHeadUrl(content);
                                    Log.i("IM", "friend's head img is modified");
                                }
                            }
                        }
                    }
                }
                break;
            case CMD_MOD_GROUP_NAME:
                // Name changes whose sender equals their recipient are ignored.
                if (!mMessage.getFrom().equals(mMessage.getTo())) {
                    String realContent = new String(Base64.decode(mContent));

                    final IMGroup group = SOSApplication.getInstance()
                            .getGroupMap().get(mId);
                    Log.i("IM",
                            "cmd to modify group name: " + mId + realContent);
                    // For a group not cached yet, the group info is fetched instead. On success,
                    // the posted name is read from the freshly loaded map entry rather than from
                    // the decoded content. The break skips the local update below.
                    if (group == null) {
                        Log.i("IM",
                                "group " + mId + "not exist, to get group info");
                        GroupOperationHandler.getGroupInfo(mContext, mId,
                                new GroupOperationHandler.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        IMGroup gp = SOSApplication
                                                .getInstance().getGroupMap()
                                                .get(mId);
                                        EventBus.getDefault().post(
                                                new NewGroupNameMessage(mId, gp
                                                        .getGroup_name(), 1));
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                        break;
                    }
                    // The cached group is renamed and subscribers are notified before the row is
                    // saved, so listeners can see the new name before it is persisted.
                    group.setGroup_name(realContent);
                    EventBus.getDefault().post(
                            new NewGroupNameMessage(mId, realContent, 1));
                    Log.d("yc", "cmd: type " + mType + " id " + mId + " "
                            + realContent);
                    new IMGroup.GroupDao(mContext).saveOrUpdategroup(group);
                }
                break;
            case CMD_ADD_GROUP_MEMBER:
                if (!mMessage.getFrom().equals(mMessage.getTo())) {
                    final String realContent = new String(Base64.decode(mContent));
                    final IMGroup baseData = SOSApplication.getInstance()
                            .getGroupMap().get(mId);
                    Log.i("IM",
                            "cmd to add group member: " + mId + realContent);
                    // As with a rename, an uncached group is fetched first. On success the decoded
                    // member list is posted, and nothing is appended locally.
                    if (baseData == null) {
                        Log.i("IM",
                                "group " + mId + "not exist, to get group info");
                        GroupOperationHandler.getGroupInfo(mContext, mId,
                                new GroupOperationHandler.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        IMGroup group = SOSApplication
                                                .getInstance().getGroupMap()
                                                .get(mId);
                                        EventBus.getDefault().post(
                                                new NewGroupMemberMessage(mId,
                                                        realContent, 1));
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                        break;
                    }
                    // Non-fixed members are stored as a comma-separated list with a trailing
                    // comma. Example: the list "a,b," and content "c" give added "c,". The string
                    // ",a,b," does not contain ",c,", so the list becomes "a,b,c,".
                    String added = realContent.endsWith(",") ? realContent : realContent + ",";
                    // Prefixing both sides with a comma makes the test match whole entries only.
                    // Content "b" against "a,b," finds ",b," and leaves the list unchanged, while
                    // content "a" is not confused with an entry such as "ba".
                    if (!("," + baseData.getNon_fixed_members()).contains("," + added)) {
                        baseData.setNon_fixed_members(baseData
                                .getNon_fixed_members() + added);
                    }
                    // The event is posted and the group saved even when the member was already
                    // present.
                    EventBus.getDefault().post(
                            new NewGroupMemberMessage(mId, realContent, 1));
                    Log.d("yc", "cmd: type " + mType + " id " + mId + " "
                            + realContent);
                    new IMGroup.GroupDao(mContext).saveOrUpdategroup(baseData);
                }
                break;
            case CMD_RM_GROUP_MEMBER:
                // The content is decoded before the sender check because the self-removal test
                // below needs it.
                final String memberToRemove = new String(Base64.decode(mContent));
                // When the removed member is this account's own IM login id, this case does
                // nothing further.
                if(memberToRemove.equals(PersistentSharedConfig.AccountInfo.getImLoginId())){
                    Log.i("IM",
                            "group " + mId + "to delete self");
                    break;
                }
                if (!mMessage.getFrom().equals(mMessage.getTo())) {
                    final IMGroup baseData = SOSApplication.getInstance()
                            .getGroupMap().get(mId);
                    Log.i("IM",
                            "cmd to delete group member: " + mId +","+memberToRemove);
                    // An uncached group is fetched first, and subscribers are told a member left
                    // without any local list edit.
                    if (baseData == null) {
                        Log.i("IM",
                                "group " + mId + "not exist, to get group info");
                        GroupOperationHandler.getGroupInfo(mContext, mId,
                                new GroupOperationHandler.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        IMGroup group = SOSApplication
                                                .getInstance().getGroupMap()
                                                .get(mId);
                                        EventBus.getDefault().post(
                                                new RMGroupMemberMessage(mId, 1));
                                    }

                                    @Override
                                    public void onFail() {
                                    }
                                });
                        break;
                    }

                    Log.d("IM", "delete  content=" + memberToRemove);
                    String nonfixed = baseData.getNon_fixed_members();
                    // A null non-fixed list means there is nothing to remove, so no event is
                    // posted and nothing is saved.
                    if(nonfixed!=null){

                        // Example: nonfixed "a,b,c," and member "b" give ",a,b,c,". Replacing
                        // ",b," with "," yields ",a,c,", and substring(1) drops the added leading
                        // comma to leave "a,c,". Only non-fixed members are affected.
                        String allmembers = ("," + nonfixed).replace("," + memberToRemove + ",", ",").substring(1);
                        baseData.setNon_fixed_members(allmembers);
                        EventBus.getDefault().post(
                                new RMGroupMemberMessage(mId, 1));
                        Log.d("IM", "cmd: type " + mType + " id " + mId + " "
                                + memberToRemove);
                        new IMGroup.GroupDao(mContext).saveOrUpdategroup(baseData);
                    }

                }
                break;
            case CMD_DESTROY_GROUP:
                // Only groups already in the cache are destroyed. The map entry is removed, the
                // event is posted with mContent as received (not Base64-decoded), and then the row
                // is deleted.
                if (!mMessage.getFrom().equals(mMessage.getTo())) {
                    if (SOSApplication.getInstance().getGroupMap()
                            .containsKey(mId)) {
                        try {
                            SOSApplication.getInstance().getGroupMap()
                                    .remove(mId);
                            EventBus.getDefault().post(
                                    new DestroyGroupMessage(mId, mContent, 1));
                            new IMGroup.GroupDao(mContext).deleteGroup(mId);
                            Log.d("yc", "onGroupDestroy: ");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("yc", "onGroupDestroy: fail");
                        }
                    }
                }
                break;
            case CMD_ADD_TO_GROUP:
                // The group is added only if it is not cached yet, so a repeated invitation for
                // the same id is ignored.
                if (!SOSApplication.getInstance().getGroupMap()
                        .containsKey(mId)) {
                    // A null decode or an empty decoded string stops this case before Gson is
                    // used.
                    byte[] byteContent = Base64.decode(mContent);
                    if (byteContent == null) {
                        Log.i("IM", "add to group: decoded null content ");
                        break;
                    }
                    String realContent = new String(byteContent);
                    if (TextUtils.isEmpty(realContent)) {
                        Log.i("IM", "add to group: decoded empty content ");
                        break;
                    }
                    Log.i("IM", "add to group, id: " + mId + "content: "
                            + realContent);
                    Gson gson = new Gson();
                    Type type = new TypeToken<IMGroup>() {
                    }.getType();
                    // Gson maps the decoded JSON onto an IMGroup. The group is then stored under
                    // mId, whatever id the JSON itself carries.
                    IMGroup group = gson.fromJson(realContent, type);
                    SOSApplication.getInstance().getGroupMap().put(mId, group);
                    EventBus.getDefault().post(
                            new NewGroupMessage(mId,""));
                    new IMGroup.GroupDao(mContext).saveOrUpdategroup(group);
                }
                break;
            default:
                // Any type without its own case, including codes 5 and 7, is passed on to
                // CmdMessageProcessor.
                CmdMessageProcessor.dispatchCmd(mContext, mMessage);
                break;
            }

        }
    }

}
