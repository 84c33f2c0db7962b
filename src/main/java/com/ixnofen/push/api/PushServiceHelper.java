/*
 * Static entry points that drive PushService by sending it intents with fixed action strings and
 * extras. connect saves the topic and QoS subscription in OfflineStore and then starts the
 * service. connectStored rebuilds the same connect intent from that stored subscription. The send
 * methods ask the service to report a message status. setPermission changes the shared
 * PushConfig.permission flag, saves it, and stops the service when permission is revoked.
 */
package com.ixnofen.push.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnodex.log.Logger;
import com.ixnofen.push.api.PushTypes.MessageStatus;
import com.ixnofen.push.api.PushTypes.MessageType;
import com.ixnofen.push.api.PushTypes.QosLevel;
import com.ixnofen.push.config.PushConfig;
import com.ixnofen.push.model.TopicSubscription;
import com.ixnofen.push.service.PushService;
import com.ixnofen.push.store.OfflineStore;
import com.ixnofen.push.util.PushTopicConverter;

public class PushServiceHelper {

	/**
	 * 启动服务连接
	 * 
	 * @param topics
	 * @param context
	 */
	public static void connect(String[] topics, QosLevel[] qosValues, Context context) {
		Logger.info("TalnodexPushService", "to connect2");
		if (!PushConfig.permission) {
			Logger.info("TalnodexPushService", "to connect: permission deny");
			return;
		}
		// QosLevel values become plain ints for the intent, so {HIGH, LOW} becomes {2, 0]. Nothing
		// checks this length against topics; both arrays are passed on as they are.
		int[] newValues = new int[qosValues.length];
		for (int i = 0, length = newValues.length; i < length; i++) {
			newValues[i] = qosValues[i].getValue();
		}
		// The subscription is saved before the service starts, in the OfflineStore that
		// connectStored reads from later.
		OfflineStore.saveTopics(context, PushTopicConverter.convert(topics, context), newValues);
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.connect");
		intent.putExtra("pushService_key_topics", topics);
		intent.putExtra("pushService_key_qos_values", newValues);
		Logger.info("TalnodexPushService", " connect,startService1");
		context.startService(intent);
	}

	/**
	 * 启动服务连接
	 * 
	 * @param context
	 */
	public static void connectStored(Context context) {
		Logger.info("TalnodexPushService", "to connect 3");
		// The cached subscription is tried first, and a load is used only when it returns null.
		// This method does not check PushConfig.permission.
		TopicSubscription subscription = OfflineStore.getSubscription(context);
		if (subscription == null) {
			subscription = OfflineStore.loadSubscription(context);
			PushTopicConverter.convert(subscription.getTopics(), context);
		}
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.connect");
		intent.putExtra("pushService_key_topics", subscription.getTopics());
		intent.putExtra("pushService_key_qos_values", subscription.getQosValues());
		Logger.info("TalnodexPushService", " connect,startService2");
		context.startService(intent);
	}

	/**
	 * 断开连接
	 * 
	 * @param context
	 */
	public static void disconnect(Context context) {
		// disconnect has no permission check, so setPermission can still stop the service after it
		// has cleared the flag.
		Logger.info("TalnodexPushService", "断开连接!!!!!!!!");
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.disconnect");
		context.startService(intent);
	}

	/**
	 * 客户端给订阅消息发送确认消息
	 * 
	 * @param context
	 * @param topic
	 * @param msgCode
	 * @param status
	 */
	public static void sendMessage(Context context, String topic, String msgCode, MessageStatus status) {
		if (!PushConfig.permission) {
			return;
		}
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.clientSend");
		// The single topic goes under the same key that connect uses for its topic array. The
		// status is sent as its string code, for example READED gives "30".
		intent.putExtra("pushService_key_topics", topic);
		intent.putExtra("pushService_key_msg_code", msgCode);
		intent.putExtra("pushService_key_msg_status", status.getValue());
		context.startService(intent);
	}

	/**
	 * 给特定用户的特定订阅类型下发消息
	 * 
	 * @param context
	 * @param userId
	 * @param type
	 * @param msgCode
	 * @param status
	 */
	public static void sendMessageToUser(Context context, String userId, MessageType type, String msgCode, MessageStatus status) {
		if (!PushConfig.permission) {
			return;
		}
		Logger.info("TalnodexPushService", "to sendMessageStatus to : " + userId);
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.clientSend");
		// The user id extra is what sets this request apart from sendMessage, which uses the same
		// clientSend action. The type string, such as "notice" for NOTICE, is carried under the
		// topics key.
		intent.putExtra("pushService_key_user_id", userId);
		intent.putExtra("pushService_key_topics", type.getValue());
		intent.putExtra("pushService_key_msg_code", msgCode);
		intent.putExtra("pushService_key_msg_status", status.getValue());
		context.startService(intent);
	}

	/**
	 * 设置权限
	 * 
	 * @param context
	 * @param isPermission
	 */
	public static void setPermission(Context context, boolean isPermission) {
		// The static flag is set first, so later calls in this process see the new value at once.
		// commit writes the preferences synchronously, so the value survives a reboot and the
		// receiver reloads it on boot.
		PushConfig.permission = isPermission;
		// 保存权限值
		SharedPreferences preferences = context.getSharedPreferences("push_shared_permission", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("key_permission_shared", isPermission);
		editor.commit();
		Logger.info("TalnodexPushService", "isPermission = " + PushConfig.permission);

		// Granting permission does not reconnect by itself; the caller must call connect or
		// connectStored afterwards.
		if (!isPermission) {
			// 停止服务
			disconnect(context);
		}
	}
}
