/*
 * Receives push messages and sends each one to a handler chosen by its topic. Most topics are a
 * MessageType value followed by "/" and the device id; COMMON has no suffix. Notices are saved to
 * a sync table and the work-message store, posted on EventBus, acknowledged, then alerted and
 * shown. Warnings are saved, acknowledged and notified. Logout messages mark the session as kicked
 * out. Integral messages may show a level-up screen. The outer catch stops any failure while
 * handling a message from reaching the push library.
 */
package com.talnodex.userdefined.pushreceiver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.dao.IMWorkMessage;
import com.talnodex.level.LevelConfig;
import com.talnodex.log.Logger;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.user.LogoutUtil;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.myachievement.AchievementHelper;
import com.talnodex.userdefined.warings.WarningDataManager;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.ixnofen.push.api.PushMessageBaseReceiver;
import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.push.api.PushTypes.MessageStatus;
import com.ixnofen.push.api.PushTypes.MessageType;

import de.greenrobot.event.EventBus;

public class MyRecevicer extends PushMessageBaseReceiver{

	private final String TAG = "MyRecevicer";
	
	@Override
	public void onMessageReceived(Context context, String topic,
			byte[] message, int qos, boolean retained) {
		try {
			// This suffix ties per-device topics to this device, for example NOTICE value + "/" +
			// device id.
			String clientId = "/" + DeviceInfo.getDeviceId(context);
			String msg = new String(message, "utf-8");
			// Accepts notices aimed at this device or broadcast on COMMON; a topic that matches no
			// branch is silently ignored.
			if (topic.equals(MessageType.NOTICE.getValue() +clientId) || 
					topic.equals(MessageType.COMMON.getValue()) ){
				Logger.debug(TAG, "notice: " + msg);
				try {
					JsonObject2 jo = new JsonObject2();
					jo.put("type", "noticeTitle");
					// The raw message is wrapped in brackets, so one notice object becomes a
					// one-element JSON array under "data".
					jo.put("data", new JsonArray("[" + msg + "]"));
					(new SyncTimeStore(context)).saveData(jo, "ixnofen_notice_tb", "noticeTitle");
					
					IMWorkMessage.saveFromNoticeJson(msg);
					postNoticeEvent();
				} catch (JsonException e) {
					Logger.error(TAG, "把公告数据插入数据库出现异常" , e);
					e.printStackTrace();
				}
				// The receipt, alert and notification still run when storing failed with a
				// JsonException, because that catch sits inside this branch.
				handleNoticeReceipt(context, msg);
				PushNotifier.alertIfNewNotice(context);
				PushNotifier.notifyNewNotice(context, true);
			} else if (topic.equals(MessageType.LOGOUT.getValue()+ clientId)){
				onLogoutMessage(context, msg, qos, retained);
			} else if (topic.equals(MessageType.WARNING.getValue() + clientId)) {
				handleWarningMessage(context, topic, msg, qos, retained);
			}else if(topic.equals(MessageType.INTEGRAL.getValue()+clientId)){
                onIntegralMessage(context, topic, msg, qos, retained);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送公告事件
	 */
	private void postNoticeEvent(){
		EventBusObject receivedEvent = new EventBusObject();
		// Subscribers tell notice events apart by type 1010.
		receivedEvent.setType(1010);
		EventBus.getDefault().post(receivedEvent);
	}
	
	private void handleNoticeReceipt(Context context, String msg){
		try{
			JsonObject2 jo = new JsonObject2(msg);
			// A receipt goes out only when noticeType equals the NOTICE value and a code is
			// present, so a notice without them gets no acknowledgement.
			if (jo.has("noticeType") && jo.getString("noticeType").equals(MessageType.NOTICE.getValue())){
				if (jo.has("code")) {
					String code = jo.getString("code");
					PushServiceHelper.sendMessageToUser(context, UserSession.getAccount(context), MessageType.NOTICE, code, MessageStatus.RECEIVED);
				}
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}
	
	private void handleWarningMessage(Context context, String topic, String msg, int qos,
			boolean retained) {

		Logger.info(TAG, "warning msg: " + msg);
		String clientId = "/" +
				DeviceInfo.getDeviceId(context);
		if (topic.equals(MessageType.WARNING.getValue() + clientId)){
			String  noticeType = null;
            try {
                // If parsing fails, noticeType stays null, and that null is passed on to the
                // warning notification count.
                noticeType =  new JsonObject2(msg).get("noticeType").toString();
            } catch (JsonException e) {

                e.printStackTrace();
            }
			// The warning is saved even if reading noticeType failed.
			new WarningDataManager(context).saveWarning(msg);
			handleWarningReceipt(context, msg);
			PushNotifier.alertIfUnreadWarning(context);
			PushNotifier.notifyNewWarning(context, true,noticeType);
		}
	}

	private void handleWarningReceipt(Context context, String msg){
		try{
			JsonObject2 jo = new JsonObject2(msg);
			if (jo.has("code")) {
				String code = jo.get("code").toString();
				// Unlike the notice receipt, this acknowledgement is sent with the WARNING type
				// value and no account.
				PushServiceHelper.sendMessage(context, MessageType.WARNING.getValue(), code, MessageStatus.RECEIVED);
			}
		} catch (JsonException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnectionLost(Context context) {
		System.out.println("connectionLost!!");
	}
	
	private void onLogoutMessage(Context context, String msg, int qos,
			boolean retained){
		try {
			Logger.info(TAG, "onLogoutMessage" + msg);
			JsonObject2 jo = new JsonObject2(msg);
				
			if (jo.has("code")){
				String code = jo.getString("code");
				// Only a logout aimed at the currently signed-in account is acted on.
				if (code.equals(UserSession.getAccount(context))){
					if (jo.has("time")){
						long time = jo.getLong("time");

						UserInfo.UserInfoBuilder builder = new UserInfo.UserInfoBuilder(context);
						UserInfo logonInfo = builder.build(code);
						
						// Stale kicks are ignored: with a stored login time of 1000 and a message
						// time of 900, the session is left alone; a time of 1100 would kick it
						// out.
						if (logonInfo != null && time > logonInfo.getLoginTime()){
							Logger.info(TAG, "last time: " + logonInfo.getLoginTime() + " , new time: " + time);

							// A missing type counts as 0; values other than 0 and 1 change
							// nothing.
							int type = 0;
							if (jo.has("type")){
								type = jo.getInt("type");
							}
							
							if (type == 0){
								Logger.info(TAG, "====type=0 账号被踢出===");
								UserSession.setKickedOut(true); UserSession.setKickedMessage(context.getResources().getText(R.string.log_in_another_device).toString());
							}else if (type == 1){
								Logger.info(TAG, "====type=1 账号被踢出===");
								UserSession.setKickedOut(true); UserSession.setKickedMessage(context.getResources().getText(R.string.invalid_account).toString());
							}
						}
						
					}
				}
			}
		} catch (JsonException e) {
            Logger.info(TAG, "onLogoutMessage exception: " + Log.getStackTraceString(e));
        }
	}

    private void onIntegralMessage(Context context, String topic, String msg, int qos,
                                boolean retained){
        Log.i(TAG,"Push Message:"+msg);
        if (!TextUtils.isEmpty(msg)){
            try {
                JsonObject2 jo = new JsonObject2(msg);
                if (jo.has("integralType")){
                    // When integralType is present, integralLevel is required; if it is missing or
                    // malformed, the error is caught here or in onMessageReceived.
                    int integralType = jo.getInt("integralType");
                    int integralLevel = jo.getInt("integralLevel");
                    // Only integralType 1004 shows the level-up screen; other types are dropped.
                    if(1004==integralType){
                        AchievementHelper.showLevelUp(context,LevelConfig.getLevel(integralLevel).getName(),integralLevel);
                   }
                }
            } catch (JsonException e) {
                Logger.error(TAG,"Push Message exception:" + Log.getStackTraceString(e));
            }
        }
    }
}
