/*
 * Sends a custom group-chat record to the IM groups of type 2 when a broadcast with the record
 * action arrives. onReceive reads the parcelled message info and builds a text message from it
 * with createRecordMessage. It then collects target group ids with getDirectGroupId and dispatches
 * by how many there are. One group gets a single asynchronous send. Two groups get a chained send,
 * where the second group is sent to only from the first send's success callback. Any exception on
 * the way is caught and printed, so the broadcast never fails outward.
 */
package com.easemob.chatuidemo.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.talnodex.application.SOSApplication;
import com.talnodex.dao.IMMessageInfo;
import com.talnodex.im.dao.IMGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperateRecordReceiver extends BroadcastReceiver {
	/**
	 * Broadcasts whose action differs from this string, or that have no action, are ignored.
	 */
	private static final String OPERATE_RECORD_ACTION = "ixnofen.intent.action.OPERATE_RECORD";
	private static final String TAG = "OperateRecordReceiver";
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		this.mContext = context;
		if (action != null && action.equals(OPERATE_RECORD_ACTION)) {
			// If the "message" extra is absent, createRecordMessage dereferences null and the
			// catch below swallows the exception, so nothing is sent.
			IMMessageInfo messageInfo = intent.getParcelableExtra("message");
			try {
				// 创建一条文本消息
				EMMessage message = createRecordMessage(messageInfo);

				List<String> groupList = getDirectGroupId();
				// With no type-2 group holding an IM id, the built message is dropped without
				// being sent.
				if (null == groupList || groupList.size() == 0) {
					return;
				}
				switch (groupList.size()) {
				case 1:
					String groupId = groupList.get(0);
					message.setReceipt(groupId);// 设置接收人
					sendOneMessage(message);
					break;
				case 2:
					EMMessage msg1 = message;
					// A second message is built from the same info so that setting group 2's
					// receipt cannot alter the object already handed to the send for group 1.
					EMMessage msg2 = createRecordMessage(messageInfo);
					String group1Id = groupList.get(0);// 获取群组id
					String group2Id = groupList.get(1);// 获取群组id
					sendTwoMessage(msg1, msg2, group1Id, group2Id);
					break;
				case 3:
					break;
				}
			} catch (Exception e) {
				System.out.println("messi---> Exception " + e.toString());
			}
		}
	}

	@SuppressLint("NewApi")
	private List<String> getDirectGroupId() {
		List<String> groupList = new ArrayList<String>();
		Map<String, IMGroup> map = SOSApplication.getInstance().getGroupMap();
		Iterator<String> iterator = map.keySet().iterator();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			IMGroup group = map.get(key);
			if (group.getType() == 2) {
				if (!group.getIm_group_Id().isEmpty()) {
					groupList.add(group.getIm_group_Id());
				}
			}
		}
			return groupList;
	}

	/**
	 * The second send runs only inside the first send's onSuccess, so a failed first send means
	 * group 2 gets nothing. Before its synchronous send, msg2 is added to group 2's conversation,
	 * and an EaseMobException from that send is only printed.
	 */
	private void sendTwoMessage(final EMMessage msg1, final EMMessage msg2,final String group1Id, final String group2Id) {
		msg1.setReceipt(group1Id);
		EMChatManager.getInstance().sendMessage(msg1, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {// 发送成功
						msg2.setReceipt(group2Id);
						try {
							EMConversation conversation = EMChatManager.getInstance().getConversation(group2Id);
							conversation.addMessage(msg2);
							EMChatManager.getInstance().sendMessage(msg2);
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onProgress(int arg0, String arg1) {
					}

					@Override
					public void onError(int arg0, String arg1) {
					}
				});
	}

	/**
	 * The payload travels entirely in attributes, with "is_group_custom" set to true. The text
	 * body is empty, and the message is marked as a group chat.
	 */
	private EMMessage createRecordMessage(IMMessageInfo messageInfo) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setAttribute("dataType", messageInfo.getDataType());
		message.setAttribute("reqContent", messageInfo.getReqContent());
		message.setAttribute("functionType", messageInfo.getFunctionType());
		message.setAttribute("is_group_custom", true);
		message.addBody(new TextMessageBody(""));
		return message;
	}

	/**
	 * The send is asynchronous and every callback is empty, so neither success nor failure reaches
	 * the caller.
	 */
	private void sendOneMessage(EMMessage message) {
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {// 发送成功
					}

					@Override
					public void onProgress(int arg0, String arg1) {
					}

					@Override
					public void onError(int arg0, String arg1) {
					}
				});
	}
}
