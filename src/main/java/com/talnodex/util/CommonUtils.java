package com.talnodex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.UUID;

/** App version, storage check, and the local notices written into a group chat when it changes. */
public class CommonUtils {

    /** The installed app's version code (0 when it cannot be read). */
    public static int getLocalVersions(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** "A邀请B、C加入了群聊" from the operator's login id and the comma-separated member ids. */
    public static void addGroupAddMemberMsg(String operator, String members, String groupId) {
        addGroupChangeMsg(operator, groupId, nameOf(operator) + "邀请" + namesOf(members) + "加入了群聊");
    }

    /** "A将B移出了群聊". */
    public static void addGroupRemoveMemberMsg(String operator, String members, String groupId) {
        addGroupChangeMsg(operator, groupId, nameOf(operator) + "将" + namesOf(members) + "移出了群聊");
    }

    /** Puts the notice text into the group's conversation as a read message. */
    public static void addGroupChangeMsg(String groupId, String text) {
        addGroupChangeMsg(UserSession.getLoginId(), groupId, text);
    }

    private static void addGroupChangeMsg(String from, String groupId, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setMsgId(UUID.randomUUID().toString());
        message.setFrom(from);
        message.setTo(groupId);
        message.setMsgTime(System.currentTimeMillis());
        message.setUnread(false);
        message.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().importMessage(message, true);
    }

    private static String nameOf(String loginId) {
        if (loginId != null && loginId.equals(UserSession.getLoginId())) {
            return "你";
        }
        return IMHelper.getFriendName(loginId);
    }

    private static String namesOf(String members) {
        if (TextUtils.isEmpty(members)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String id : members.split(",")) {
            if (id.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(nameOf(id.trim()));
        }
        return sb.toString();
    }
}
