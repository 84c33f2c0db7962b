package com.easemob.chatuidemo.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.talnodex.application.SOSApplication;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.util.UserSession;

import java.util.UUID;

/**
 * Chat helpers: storage check, and the notices that a group's change leaves in its conversation
 * (a received, read text message).
 */
public class CommonUtils {

	/** Whether external storage is mounted (voice and image files are kept there). */
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Puts a notice with text into the group's conversation. */
	public static void addGroupChangeMsg(String groupId, String text) {
		if (TextUtils.isEmpty(groupId)) {
			return;
		}
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setFrom(groupId);
		message.setTo(groupId);
		message.setMsgId(UUID.randomUUID().toString());
		message.setMsgTime(System.currentTimeMillis());
		message.setUnread(false);
		message.addBody(new TextMessageBody(text));
		EMChatManager.getInstance().importMessage(message, true);
	}

	/** Notice "X 邀请 A、B 加入了群聊" (members: loginIds separated by commas). */
	public static void addGroupAddMemberMsg(String inviter, String members, String groupId) {
		String names = names(members);
		if (names.length() > 0) {
			addGroupChangeMsg(groupId, name(inviter) + " 邀请 " + names + " 加入了群聊");
		}
	}

	/** Notice "X 将 A、B 移出了群聊" (members: loginIds separated by commas). */
	public static void addGroupRemoveMemberMsg(String operator, String members, String groupId) {
		String names = names(members);
		if (names.length() > 0) {
			addGroupChangeMsg(groupId, name(operator) + " 将 " + names + " 移出了群聊");
		}
	}

	private static String names(String members) {
		StringBuilder sb = new StringBuilder();
		if (members != null) {
			for (String id : members.split(",")) {
				if (!TextUtils.isEmpty(id.trim())) {
					if (sb.length() > 0) {
						sb.append("、");
					}
					sb.append(name(id.trim()));
				}
			}
		}
		return sb.toString();
	}

	/** "你" for the signed-in user, else the friend's name, else the loginId. */
	private static String name(String loginId) {
		if (loginId == null) {
			return "";
		}
		if (loginId.equals(UserSession.getLoginId())) {
			return "你";
		}
		IMFriend friend = SOSApplication.getInstance().getAllFriends().get(loginId);
		return friend != null && !TextUtils.isEmpty(friend.getName()) ? friend.getName() : loginId;
	}
}
