package com.talnodex.userdefined.warings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Loads the sent warnings for the warning screens: syncs them through WaringLocationDataManager and
 * hands the lists on to the screen's handler as WaringItems (same what codes).
 */
public class RefreshTimeHelper {

	private final Handler target;
	private final WaringLocationDataManager manager;

	public RefreshTimeHelper(Context context, Handler handler) {
		this.target = handler;
		this.manager = new WaringLocationDataManager(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Message out = target.obtainMessage(msg.what);
				out.obj = msg.obj instanceof ArrayList ? toItems((ArrayList<?>) msg.obj) : msg.obj;
				target.sendMessage(out);
			}
		});
	}

	/** Syncs with the server; the result reaches the handler (1048592 with the items on success). */
	public void sync() {
		manager.syncIssueWaring();
	}

	public ArrayList<WaringItem> getItems() {
		return toItems(manager.getDataFromDB());
	}

	/** Time of the newest synced warning, "" when none. */
	public String getRefreshTime() {
		return manager.getUpdateTime();
	}

	private static ArrayList<WaringItem> toItems(ArrayList<?> beans) {
		ArrayList<WaringItem> items = new ArrayList<WaringItem>();
		for (Object o : beans) {
			if (!(o instanceof WaringLocationBean)) {
				continue;
			}
			WaringLocationBean b = (WaringLocationBean) o;
			WaringItem item = new WaringItem();
			item.setId(b.getId());
			item.setCode(b.getId());
			item.setName(b.getName());
			item.setTypeName(b.getTitleType());
			item.setContent(b.getContent());
			item.setAddress(b.getContent());
			item.setNeedReply(b.getResponseType());
			item.setDate(b.getRenderTime());
			item.setPersonCount(b.getPersonNum());
			item.setUnreadCount(b.getUnReadNum());
			item.setUnreplyCount(b.getUnReplybutReadNum());
			item.setReplyCount(b.getReplyNum());
			item.setBadgeCount(b.getUnReadShowNum());
			ArrayList<WaringReply> replies = new ArrayList<WaringReply>();
			if (b.getList() != null) {
				for (ReplyContentBean r : b.getList()) {
					WaringReply reply = new WaringReply();
					reply.setWarningId(r.getId());
					reply.setReplyCode(r.getCode());
					reply.setCode(r.getCode());
					reply.setName(r.getName());
					reply.setContent(r.getReplyContent());
					reply.setReadState(r.getUnRead());
					reply.setReplyState(r.getUnReplyFlag());
					reply.setDate(r.getRenderTime());
					replies.add(reply);
				}
			}
			item.setReplies(replies);
			items.add(item);
		}
		return items;
	}
}
