/*
 * Tracks which group members have read a group message we sent. When the message is sent,
 * saveReadState inserts one unread row per other member and puts the count on the message. When a
 * read receipt arrives, setReadState flips that member's row and recounts. Rows are matched by
 * msgId, so setReadState returns -1 until saveReadState has stored rows for the message. A
 * DbException is logged; the save then stops, and setReadState returns -1.
 */
package com.talnodex.im.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chat.EMMessage;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.util.UserSession;
import com.talnodex.util.storage.DaoConfigFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Read state of one group message we sent, per group member: one row per (message, member).
 */
@Table(name = "com_talnodex_im_dao_GroupMsgState")
public class GroupMsgState {

	@Column(column = "id")
	@Id
	private int id;

	@Column(column = "msgId")
	private String msgId;

	@Column(column = "loginId")
	private String loginId;

	@Column(column = "isRead")
	private boolean isRead;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setRead(boolean read) {
		isRead = read;
	}

	public static class GroupMsgStateDao {

		private static final String TAG = "GroupMsgStateDao";
		private DbUtils mDbUtils;

		public GroupMsgStateDao(Context context) {
			Context app = context.getApplicationContext();
			mDbUtils = DbUtils.create(DaoConfigFactory.createConfig(app, AppConfig.getDbName(app)));
		}

		/**
		 * Records a sent group message as unread by every other member of its group, and puts the
		 * unread count on the message ("unreadCount").
		 */
		public void saveReadState(EMMessage message) {
			// Only group chats get rows; a null message or a single chat returns without writing.
			if (message == null || message.getChatType() != EMMessage.ChatType.GroupChat) {
				return;
			}
			// The group is looked up by the message's recipient id in the app's in-memory group
			// map. If the group is unknown, nothing is stored and no unreadCount is set.
			IMGroup group = SOSApplication.getInstance().getGroupMap().get(message.getTo());
			if (group == null) {
				return;
			}
			// The set merges fixed and non-fixed members, so a member in both lists gets one row.
			// For example, "a,b" and "b, c" give a, b and c, and then the current user is removed.
			Set<String> members = new LinkedHashSet<String>();
			addMembers(members, group.getMembers());
			addMembers(members, group.getNonFixedMembers());
			members.remove(UserSession.getLoginId());
			try {
				for (String member : members) {
					GroupMsgState state = new GroupMsgState();
					state.setMsgId(message.getMsgId());
					state.setLoginId(member);
					state.setRead(false);
					// saveBindingId inserts the row and fills in its generated id.
					mDbUtils.saveBindingId(state);
				}
				// The count is set only after every row is saved. If a save throws, the attribute
				// is not set, though the rows saved before it stay.
				message.setAttribute("unreadCount", members.size());
			} catch (DbException e) {
				Logger.info(TAG, "save read state: " + Log.getStackTraceString(e));
			}
		}

		/**
		 * Marks the message read by loginId; returns how many members have still not read it, or
		 * -1 when the message's read state is not stored (yet).
		 */
		public int setReadState(String msgId, String loginId) {
			try {
				List<GroupMsgState> states = mDbUtils.findAll(Selector.from(GroupMsgState.class)
						.where("msgId", "=", msgId));
				if (states == null || states.isEmpty()) {
					return -1;
				}
				int unread = 0;
				for (GroupMsgState state : states) {
					// Only an unread row of this member is updated, so a repeated call writes
					// nothing and returns the same count.
					if (!state.isRead() && TextUtils.equals(loginId, state.getLoginId())) {
						state.setRead(true);
						mDbUtils.update(state, "isRead");
					}
					// The count is taken after the update, so it leaves out the member just
					// marked: with three unread rows, one of which is marked here, the result is
					// 2.
					if (!state.isRead()) {
						unread++;
					}
				}
				return unread;
			} catch (DbException e) {
				Logger.info(TAG, "set read state: " + Log.getStackTraceString(e));
				return -1;
			}
		}

		private static void addMembers(Set<String> into, String members) {
			if (TextUtils.isEmpty(members)) {
				return;
			}
			// Splits on commas and trims each part; blank entries, as in "a,,b", are dropped.
			for (String m : members.split(",")) {
				if (!TextUtils.isEmpty(m.trim())) {
					into.add(m.trim());
				}
			}
		}
	}
}
