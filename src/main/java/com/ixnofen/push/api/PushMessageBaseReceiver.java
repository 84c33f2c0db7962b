/*
 * Base receiver that turns push broadcasts into callbacks for a subclass. onReceive is final and
 * does all the routing by action string: a lost connection goes to onConnectionLost, and an
 * incoming message has its intent extras unpacked into onMessageReceived. Boot and connect
 * broadcasts restart the push service through PushServiceHelper.connectStored. Nothing is handled
 * while the static PushConfig.permission flag is false.
 */
package com.ixnofen.push.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnodex.log.Logger;
import com.ixnofen.push.config.PushConfig;

/**
 * Broadcast Receiver<br>
 * to receive push service's message
 * 
 */
public abstract class PushMessageBaseReceiver extends BroadcastReceiver {

	private final String tag = "TalnodexPushService";

	public PushMessageBaseReceiver() {
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// This gate runs before any action is checked, so while permission is false even the boot
		// broadcast is ignored.
		if (!PushConfig.permission || intent == null) {
			return;
		}
		Logger.info(tag, "PushMessageBaseReceiver------onReceive!!" + "intent = " + intent);
		if (intent != null && "talnodex.intent.action.CONNECTION_LOST".equals(intent.getAction())) {
			onConnectionLost(context);
		}
		if ("talnodex.intent.action.MESSAGE_RECEIVE".equals(intent.getAction())) {
			// Missing extras fall back to defaults: qos 0 and retained false. Topic and data come
			// back null when absent.
			this.onMessageReceived(context, intent.getStringExtra("pushMessageBaseReceiver_key_topicName"),
			        intent.getByteArrayExtra("pushMessageBaseReceiver_key_message"),
			        intent.getIntExtra("pushMessageBaseReceiver_key_Qos", 0),
			        intent.getBooleanExtra("pushMessageBaseReceiver_key_retained", false));
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
		        || "talnodex.intent.action.CONNECT".equals(intent.getAction())) {
			// On boot the in-memory flag is reloaded from the same preferences file and key that
			// PushServiceHelper.setPermission writes. It defaults to true when nothing was ever
			// saved.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				// 处理服务权限
				boolean isPermission = context.getSharedPreferences("push_shared_permission", Context.MODE_PRIVATE).getBoolean(
				        "key_permission_shared", true);
				PushConfig.permission = isPermission;
				Logger.info(tag, "isPermission = " + PushConfig.permission);
			}
			// This runs for both boot and CONNECT, whatever value was just reloaded.
			PushServiceHelper.connectStored(context);
		}
	}

	/**
	 * call back when connection lost
	 * 
	 * @param context
	 */
	public abstract void onConnectionLost(Context context);

	/**
	 * same as callBack when message receipt
	 * 
	 * @param context
	 * @param topic
	 * @param data
	 * @param qos
	 * @param retained
	 */
	public abstract void onMessageReceived(Context context, String topic, byte[] data, int qos, boolean retained);
}
