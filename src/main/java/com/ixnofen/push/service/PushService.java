/*
 * Runs a background Android service that keeps an MQTT subscription open and reports message
 * status over HTTP POST. onCreate reads a stored permission flag. When allowed, it loads polling
 * settings, builds the connect options and schedules a repeating one-minute alarm broadcast;
 * otherwise it tears everything down. onStart dispatches on the intent action: connect starts a
 * worker thread that connects and subscribes, disconnect cancels, and clientSend posts a status
 * report. Incoming messages and connection loss are relayed as package-local broadcasts, and the
 * options and mqttThreadSub fields are shared with the worker thread.
 */
package com.ixnofen.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttConnectOptions;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttException;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttTopic;
import com.ixnofen.push.config.DefaultTopics;
import com.ixnofen.push.config.PushConfig;
import com.ixnofen.push.http.HttpSender;
import com.ixnofen.push.model.MessageInfo;
import com.ixnofen.push.model.PendingMessage;
import com.ixnofen.push.store.OfflineStore;
import com.ixnofen.push.util.PushTopicConverter;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送功能后台服务
 */
public class PushService extends Service {

	private final String TAG = "TalnodexPushService";

	// 双向连接
	private MqttConnectThread mqttThreadSub = null;

	
	// 设置
	MqttConnectOptions options = null;
	
	@Override
	public void onCreate() {
		// A missing preference counts as permitted (default true), and the value is kept in a
		// static field so onStart can check it on every request.
		PushConfig.permission = getSharedPreferences("push_shared_permission", Context.MODE_PRIVATE).getBoolean("key_permission_shared", true);
		if(!PushConfig.permission){
			// When denied, cancel clears both alarms and calls stopSelf without loading configs or
			// building options.
			cancel(this);
			Logger.debug(TAG, "isPermission = " + PushConfig.permission);
		}else{
			Logger.debug(TAG, "onCreate!!");
			
			loadConfigs();
			
			// The options must exist before any worker thread runs, because run passes them
			// straight to connect.
			setMqttOption();
			startAlarm(this);
			super.onCreate();
		}
	}

	/*
	 * 读取推送配置
	 */
	private void loadConfigs() {
		// dateText is later joined with statusTag to form the report URL. The poll interval works
		// out to 300000 ms and serves as both the first delay and the period in startAlarmPull.
		PushConfig.dateText = AppConfig.dateText;
		// 轮询间隔时间5分钟
		PushConfig.pollIntervalMillis = 1000 * 60 * 5;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		
		if(!PushConfig.permission){
			cancel(this);
			Logger.info(TAG, "isPermission = " + PushConfig.permission);
			return;
		}
		
		Logger.info(TAG, "onStart!!!!!!intent = " + intent);
		// A null intent carries no action, so there is nothing to dispatch.
		if(intent == null){
			return;
		}
		if ("talnodex.intent.action.pushService.connect".equals(intent.getAction())) {
			String[] topic = intent.getStringArrayExtra("pushService_key_topics");
			int[] topicQos = intent.getIntArrayExtra("pushService_key_qos_values");
			
			// Both arrays are required; if either is missing, no connection is attempted.
			if(topic == null || topicQos == null){
				return;
			}
			// Default topics come first and their QoS values are concatenated in the same order,
			// so index i of each array describes one subscription, as run and subscribe expect.
			subscribeMqtt(PushTopicConverter.concatTopics(DefaultTopics.topics, topic),
					PushTopicConverter.concatQosValues(DefaultTopics.qosValues, topicQos),
					PushTopicConverter.getClientId(this));

			// The connect thread runs asynchronously, so this resend does not wait for it.
			// saveOffline is false, so a failed resend is not stored again.
			PendingMessage pendingMessage = OfflineStore.load(this);
			if (pendingMessage != null) {
				Logger.info(TAG, "有离线消息");
				sendMessageStatus(pendingMessage, PushConfig.dateText +PushConfig.statusTag, false);
			}

		} else if ("talnodex.intent.action.pushService.disconnect".equals(intent.getAction())) {
			Logger.debug(TAG, "请求断开");
			cancel(this);
		} else if ("talnodex.intent.action.pushService.clientSend".equals(intent.getAction())) {
			Logger.debug(TAG, "发送消息");
			String msg_status = intent.getStringExtra("pushService_key_msg_status");
			String msg_code = intent.getStringExtra("pushService_key_msg_code");
			String topic = intent.getStringExtra("pushService_key_topics");
			String userId = intent.getStringExtra("pushService_key_user_id");
			// An empty or absent user id falls back to the device client id.
			if(TextUtils.isEmpty(userId)){
				userId = PushTopicConverter.getClientId(this);
			}
			
			if (msg_status == null || msg_code == null || topic == null) {
				return;
			}
			// msg_code must be a decimal integer string, and negatives drop the request: "-1"
			// returns, "0" is sent. MessageInfo receives the original string, not the parsed
			// value.
			int msgCode = Integer.parseInt(msg_code);
			if (msgCode < 0) {
				return;
			}

			MessageInfo messageInfo = new MessageInfo(userId, msg_status, msg_code, topic);
			PendingMessage pendingMessage = new PendingMessage(messageInfo);
			// saveOffline is true here, so a failed post is persisted and retried on the next
			// connect request.
			sendMessageStatus(pendingMessage, PushConfig.dateText +PushConfig.statusTag, true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers drive the service only through start intents.
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy!!");
		// disconnect also sets the thread's closed flag, so a connect still in progress is dropped
		// once it returns.
		if (mqttThreadSub != null) {
			mqttThreadSub.disconnect();
			mqttThreadSub = null;
		}
		options = null;
		super.onDestroy();
	}
	
	/*
	 * 连接设置
	 */
	private void setMqttOption() {
		options = new MqttConnectOptions();
		// With cleanSession false the broker keeps this client id's session between connections.
		// Connect timeout and keep-alive are in seconds (15 and 20).
		options.setCleanSession(false);
		options.setConnectionTimeout(15);
		options.setKeepAliveInterval(20);
	}

	/*
	 * 设置闹钟---Mqtt重连
	 */
	private void startAlarm(Context context) {
		AlarmManager alarmManager= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("talnodex.intent.action.CONNECT");// 设置发送到广播
		// Request code 0 and the same action let stopAlarm rebuild an equal PendingIntent to
		// cancel. The alarm first fires 60000 ms from now and then every 60000 ms.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);// 获得PendingIntent
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,  SystemClock.elapsedRealtime()
                + 60000, 60000, pendIntent); // ELAPSED_REALTIME_WAKEUP 按开机后经过的时间计时并唤醒设备
		Logger.debug(TAG, "alarm!!");
	}

	/*
	 * 停止闹钟
	 */
	private void stopAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent();
		alarmIntent.setAction("talnodex.intent.action.CONNECT");// 设置发送到广播
		// This must match the intent built in startAlarm, or cancel finds no alarm.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT); // 获得PendingIntent
		alarmManager.cancel(pendIntent);
	}

	/*
	 * 取消长连接和闹钟
	 */
	private void cancel(Context context){
		// The order is: close the MQTT link, remove both alarms, then stop the service.
		if (mqttThreadSub != null) {
			mqttThreadSub.disconnect();
			mqttThreadSub = null;
		}
		stopAlarm(context);
		stopAlarmPull(context);
		stopSelf();
	}
	
	/*
	 * http发送消息
	 */
	private void sendMessageStatus(final PendingMessage pendingMessage, final String url, final boolean saveOffline) {

		// The body is {"data": [...]}, using the array from toJsonArray. If building it throws,
		// byteArgs stays null and the request is still sent.
		byte[] byteArgs = null;
		try {
			JSONArray reports = pendingMessage.toJsonArray();
			JSONObject object = new JSONObject();
			object.put("data", reports);
			byteArgs = object.toString().getBytes();
			Logger.debug(TAG, "status message: " + object.toString());

		} catch (Exception e) {
			e.printStackTrace();

		}
		final HttpSender sender = new HttpSender(url, HttpSender.METHOD_POST);
		sender.setData(byteArgs);
		// Status 200 marks the cache flag. Any other status stores the message only when
		// saveOffline is true.
		sender.setResultListener(new HttpSender.HttpResultListener() {

			@Override
			public void onResult(int status, String resultMsg, String result) {
				if (status == 200) {
					Logger.debug(TAG, "发送成功");
					PushTopicConverter.markCached(PushService.this, "Push_cached_http");
				} else {
					Logger.debug(TAG, "发送失败");
					if (saveOffline) {
						Logger.debug(TAG, "存入离线");
						OfflineStore.save(PushService.this, pendingMessage);
					}
				}
			}
		});
		sender.send();
	}

	/*
	 * 长连接
	 */
	private void subscribeMqtt(String[] topic, int[] topicQos, String clientId) {

		// An already-connected thread is reused; otherwise any old thread is closed and replaced
		// with a new one for the given topics.
		if (mqttThreadSub != null && mqttThreadSub.isClientConnected()) {
			Logger.debug(TAG, "已连接");
		} else {
			Logger.debug(TAG, "未连接");
			Logger.debug(TAG, "client_id = " + clientId);
			if (mqttThreadSub != null) {
				mqttThreadSub.disconnect();
			}
			mqttThreadSub = null;
			mqttThreadSub = new MqttConnectThread(topic, topicQos, clientId);
			mqttThreadSub.setName("TalnodexPushService");
			mqttThreadSub.start();
		}
	}

	/*
	 * 长连接线程
	 */
	private class MqttConnectThread extends Thread {
		private MqttClient mqttClient = null;
		private String[] topics;
		private int[] qosValues;
		private String clientId;
		/**
		 * Written by the service thread in disconnect and read by the worker after connect
		 * returns, hence volatile.
		 */
		private volatile boolean closed = false;

		public MqttConnectThread(String[] topic, int[] topicQos, String clientId) {
			this.topics = topic;
			this.qosValues = topicQos;
			this.clientId = clientId;
		}

		protected void disconnect() {
			closed = true;
			if (mqttClient != null) {
				try {
					if (mqttClient.isConnected()) {
						mqttClient.disconnect();
					}
					Logger.debug(TAG, "MQTT disconnect");
				} catch (MqttException e) {
					e.printStackTrace();
				}
				mqttClient = null;
			}
		}

		protected boolean isClientConnected() {
			return mqttClient != null && mqttClient.isConnected();
		}

		@Override
		public void run() {
			// The lock is the thread object itself, so only this run body holds it.
			synchronized (this) {
				try {
					if (mqttClient == null) {
						mqttClient = new MqttClient(PushConfig.brokerUrl, clientId, null);
						mqttClient.setCallback(new MqttEventListener());
					}
					MqttClient client = mqttClient;
					Logger.debug(TAG, "before mqttClient.isConnected()");
					if (!client.isConnected()) {
						Logger.debug(TAG, "after mqttClient.isConnected()");
						client.connect(options);
						// If disconnect ran while connect was blocking, the fresh connection is
						// closed before subscribing.
						if (closed) {
							client.disconnect();
							return;
						}
						for(int i = 0; i < topics.length; i ++){
							Logger.debug(TAG, "topics = " + topics[i] + ",qosValues = " + qosValues[i]);
						}
						// topics and qosValues must have equal lengths; the loop above reads
						// qosValues[i] for each topic.
						client.subscribe(topics, qosValues);
					}
				} catch (Exception e) {
					// Any failure, including a connect timeout, closes the client and ends the
					// thread. isClientConnected then reports false, so the next connect request
					// builds a fresh thread.
					Logger.error(TAG, "connect exception: " + Log.getStackTraceString(e));
					disconnect();
				}
			}
		}
	}
	
	/*
	 * mqtt回调函数
	 */
	private class MqttEventListener implements MqttCallback {

		@Override
		public void connectionLost(Throwable cause) {
			Logger.debug(TAG, "断开连接");
			Intent intent = new Intent();
			// setPackage keeps the broadcast inside this app.
			intent.setAction("talnodex.intent.action.CONNECTION_LOST");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}

		@Override
		public void deliveryComplete(MqttDeliveryToken token) {
			Logger.debug(TAG, "deliveryComplete: " + token);
		}

		@Override
		public void messageArrived(MqttTopic topic, MqttMessage message)
				throws UnsupportedEncodingException {
			String mqttTopicName = topic.getName();
			byte[] mqttMessage = message.getPayload();
			int mqttMessageQos = message.getQos();
			boolean mqttRetained = message.isRetained();
			Logger.debug(TAG, "订阅主题: " + mqttTopicName);
			// Decoding as UTF-8 is only for the log; the raw payload bytes are forwarded
			// unchanged.
			Logger.debug(TAG, "--------消息数据: " + new String(mqttMessage, "utf-8"));
			Logger.debug(TAG, "消息级别(0,1,2): " + mqttMessageQos);
			Logger.debug(TAG, "是否是实时发送的消息(false=实时，true=服务器上保留的最后消息): " + mqttRetained);
			Intent intent = new Intent();
			intent.setAction("talnodex.intent.action.MESSAGE_RECEIVE");
			intent.setPackage(getPackageName());
			intent.putExtra("pushMessageBaseReceiver_key_topicName", mqttTopicName);
			intent.putExtra("pushMessageBaseReceiver_key_message", mqttMessage);
			intent.putExtra("pushMessageBaseReceiver_key_Qos", mqttMessageQos);
			intent.putExtra("pushMessageBaseReceiver_key_retained", mqttRetained);
			// Receivers get the topic name, raw payload, QoS level and retained flag as extras.
			sendBroadcast(intent);
		}
	}
	
	/*
	 *  轮询闹钟设置
	 */
	public static void startAlarmPull(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// This uses an explicit component intent with flags 0. stopAlarmPull must build the same
		// intent to cancel it.
		Intent intent = new Intent(context, PollingReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// With the 300000 ms interval, the first poll fires five minutes from now and then every
		// five minutes.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PushConfig.pollIntervalMillis, PushConfig.pollIntervalMillis, pendingIntent);
	}
	
	/*
	 * 轮询闹钟取消
	 */
	private void stopAlarmPull(Context context){
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, PollingReceiver.class);
		// This matches startAlarmPull's intent and request code, so the same alarm is removed.
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0); // 获得PendingIntent
		alarmManager.cancel(pendIntent);
	}
}
