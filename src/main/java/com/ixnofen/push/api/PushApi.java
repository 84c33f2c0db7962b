/*
 * Static entry points that control PushService by starting it with an Intent carrying an action
 * string and extras. The connect overloads reduce topics and QoS levels to strings and ints. They
 * save the converted topics with the QoS values through OfflineStore, then send the unconverted
 * topics to the service. The static flag PushConfig.permission gates connect, setUrl and every
 * sendMessageStatus overload; disconnect runs regardless. setPermission updates that flag, stores
 * it in private preferences, and sends a disconnect when permission is revoked.
 */
package com.ixnofen.push.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixnofen.push.config.PushConfig;
import com.ixnofen.push.service.PushService;
import com.ixnofen.push.store.OfflineStore;
import com.talnodex.log.Logger;
import com.ixnofen.push.util.PushTopicConverter;

public class PushApi {
	private final static String TAG = "PushService";

	/**
	 * 建立连接
	 * @param topics
	 *            主题
	 * @param qos
	 * @param context
	 */
	public static void connect(PushTypes.MessageType[] topics, PushTypes.QosLevel[] qos,
			Context context) {
		Log.i("pushService", "to connect1");
		// Returns before anything is saved or any Intent is sent, so a denied call leaves the
		// stored topics as they were.
		if (!PushConfig.permission) {
			Log.i("pushService", "to connect: permission deny");
			return;
		}
		int lenTopics;
		int lenQos;
		String[] strTopics = new String[topics.length];
		lenTopics = topics == null ? 0 : topics.length;
		// Each enum topic becomes its string value at the same index, so topics[2] maps to
		// strTopics[2].
		for (int i = 0; i < lenTopics; i++) {
			strTopics[i] = topics[i].getValue();
		}
		int[] qosValues = new int[qos.length];
		lenQos = qosValues == null ? 0 : qosValues.length;
		// qosValues[i] holds the int value of qos[i] and lines up by index with strTopics[i] in
		// both the stored and the sent data.
		for (int i = 0; i < lenQos; i++) {
			qosValues[i] = qos[i].getValue();
		}
		// 保存到缓存中
		OfflineStore.saveTopics(context,
				PushTopicConverter.convert(strTopics, context), qosValues);
		// 启动服务
		Intent intent = new Intent(context, PushService.class);
		// This action and the extra key names are what PushService receives, so they have to
		// change together with the service side.
		intent.setAction("talnodex.intent.action.pushService.connect");
		// The service gets the raw topic strings, while OfflineStore was given the form produced
		// by PushTopicConverter.
		intent.putExtra("pushService_key_topics", strTopics);
		intent.putExtra("pushService_key_qos_values", qosValues);
		Logger.info(TAG, " connect,startService");
		// startService returns at once, so the connection is not yet made when this method
		// returns.
		context.startService(intent);

	}

	/**
	 * 建立连接
	 * 
	 * @param topics
	 *            主题
	 * @param qos
	 * @param context
	 */
	public static void connect(String[] topics, PushTypes.QosLevel[] qos, Context context) {
		Log.i("pushService", "to connect2");
		// Same gate as the enum overload; here the caller's strings are used as topics directly,
		// with no enum conversion.
		if (!PushConfig.permission) {
			Log.i("pushService", "to connect: permission deny");
			return;
		}
		int lenQos;
		int[] qosValues = new int[qos.length];
		lenQos = qosValues == null ? 0 : qosValues.length;
		for (int i = 0; i < lenQos; i++) {
			qosValues[i] = qos[i].getValue();
		}
		// 保存到缓存中
		OfflineStore.saveTopics(context,
				PushTopicConverter.convert(topics, context), qosValues);
		// 启动服务
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.connect");
		intent.putExtra("pushService_key_topics", topics);
		intent.putExtra("pushService_key_qos_values", qosValues);
		Logger.info(TAG, " connect,startService");
		context.startService(intent);
	}

	/**
	 * 设置推送服务器
	 * 
	 * @param url
	 */
	public static void setUrl(String url) {
		// When permission is off the URL is silently dropped, so a URL set before
		// setPermission(true) is lost.
		if (PushConfig.permission) {
			PushConfig.brokerUrl = url;
		}
	}

	/**
	 * 关闭推送服务
	 * 
	 * @param context
	 */
	public static void disconnect(Context context) {
		Logger.info(TAG, "断开连接!!!!!!!!");
		// Not gated by permission, which lets setPermission(false) stop the service after the flag
		// is already cleared.
		Intent service = new Intent(context, PushService.class);
		service.setAction("talnodex.intent.action.pushService.disconnect");
		context.startService(service);
	}

	/**
	 * 手机端主动发送消息状态
	 * 
	 * @param context
	 * @param topic
	 * @param msgCode
	 * @param msgStatus
	 */
	public static void sendMessageStatus(Context context, PushTypes.MessageType topic,
			String msgCode, PushTypes.MessageStatus msgStatus) {
		// Denied status reports are dropped without any log line.
		if (!PushConfig.permission) {
			return;
		}
		Log.i(TAG, "to sendMessageStatus");
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.clientSend");
		// The single topic value goes under the same key the connect methods use for the topic
		// array, here as one String.
		intent.putExtra("pushService_key_topics", topic.getValue());
		intent.putExtra("pushService_key_msg_code", msgCode);
		intent.putExtra("pushService_key_msg_status", msgStatus.getValue());
		context.startService(intent);
	}

	/**
	 * 手机端主动发送消息状态
	 * 
	 * @param context
	 * @param topic
	 * @param msgCode
	 * @param msgStatus
	 */
	public static void sendMessageStatus(Context context, String topic,
			String msgCode, PushTypes.MessageStatus msgStatus) {
		if (!PushConfig.permission) {
			return;
		}
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.clientSend");
		intent.putExtra("pushService_key_topics", topic);
		intent.putExtra("pushService_key_msg_code", msgCode);
		intent.putExtra("pushService_key_msg_status", msgStatus.getValue());
		context.startService(intent);
	}

	/**
	 * 手机端主动发送消息状态
	 * 
	 * @param context
	 * @param userId
	 * @param topic
	 * @param msgCode
	 * @param msgStatus
	 */
	public static void sendMessageStatus(Context context, String userId,
			PushTypes.MessageType topic, String msgCode, PushTypes.MessageStatus msgStatus) {
		if (!PushConfig.permission) {
			return;
		}
		Log.i(TAG, "to sendMessageStatus to : " + userId);
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.clientSend");
		// userId travels under its own key; the two overloads without a userId leave that extra
		// out entirely.
		intent.putExtra("pushService_key_user_id", userId);
		intent.putExtra("pushService_key_topics", topic.getValue());
		intent.putExtra("pushService_key_msg_code", msgCode);
		intent.putExtra("pushService_key_msg_status", msgStatus.getValue());
		context.startService(intent);
	}

	/**
	 * 手机端主动发送消息状态
	 * 
	 * @param context
	 * @param userId
	 * @param topic
	 * @param msgCode
	 * @param msgStatus
	 */
	public static void sendMessageStatus(Context context, String userId,
			String topic, String msgCode, PushTypes.MessageStatus msgStatus) {
		if (!PushConfig.permission) {
			return;
		}
		Log.i(TAG, "to sendMessageStatus2 to : " + userId);
		Intent intent = new Intent(context, PushService.class);
		intent.setAction("talnodex.intent.action.pushService.clientSend");
		intent.putExtra("pushService_key_user_id", userId);
		intent.putExtra("pushService_key_topics", topic);
		intent.putExtra("pushService_key_msg_code", msgCode);
		intent.putExtra("pushService_key_msg_status", msgStatus.getValue());
		context.startService(intent);
	}

	public static void setPermission(Context context, boolean isPermission) {
		// The in-memory flag is set before persisting, so gated methods see the new value at once.
		PushConfig.permission = isPermission;
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(
						"push_shared_permission",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("key_permission_shared", isPermission);
		// commit writes synchronously and blocks the calling thread until the preference is saved.
		editor.commit();
		Logger.info(TAG, "isPermission = " + PushConfig.permission);
		// Revoking sends the disconnect Intent; granting does not reconnect, so connect must be
		// called again afterwards.
		if (!isPermission) {
			disconnect(context);
		}
	}

}
