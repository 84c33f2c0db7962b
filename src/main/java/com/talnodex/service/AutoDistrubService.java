/*
 * Switches the chat SDK's notification sound and vibration on or off around a daily quiet period
 * whose start and end times ("HH:mm") come from stored preferences. Each run applies the setting
 * that fits the current time, then uses AlarmManager to schedule the next run at the following
 * start or end boundary, so the service keeps rescheduling itself one alarm at a time. Both
 * helpers rebuild today's start and end times from the same preference keys and date pattern, so
 * they always agree on the period. The feature being disabled, no logged-in user or an end action
 * cancels the pending alarm.
 */
package com.talnodex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.util.UserSession;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.Date;

public class AutoDistrubService extends Service {
	public static final String TAG = "AutoDistrubService";
	private long interval;
	private Context mContext;
	 @Override
	 public void onCreate() {
		 super.onCreate();
		 mContext = getApplicationContext();
	 }
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		
		 // 未启用或者没有登录用户时停止定时
		 if(!AppConfig.isAutoDisturbEnabled()||UserSession.getCurrentUser()==null){
			 // Cancelling here means no further alarm fires until a start action arrives again.
			 stopTimedService();
		 }else{
			 if(intent!=null){
				 Logger.info(TAG, "onStartCommand getAction: "+ intent.getAction());
				 // The end action only cancels the alarm and leaves the current sound setting as
				 // it is.
				 if(intent.getAction().equals("com.talnodex.END_DISTURB_SERVICE_ACTION")){
					 stopTimedService();
				 }else if(intent.getAction().equals("com.talnodex.START_DISTURB_SERVICE_ACTION")){
					 // The start action schedules the next boundary without changing the sound
					 // setting now.
					 setStartInterval();
				 }else{
					 // Any other action, including the one the alarm in startTimedService sends,
					 // applies the setting for now and then schedules the next switch.
					 dealDistrub();
					 setStartInterval();
				 }
			 }else{
				 // A null intent is handled like the alarm case: apply the setting, then
				 // reschedule.
				 Logger.info(TAG, "intent is null");
				 dealDistrub();
				 setStartInterval();
			 }
		 }
		
		 // The default Service result asks the system to restart the service after it is killed,
		 // which is when onStartCommand can get a null intent.
		 return super.onStartCommand(intent, flags, startId);
	 }

	 private void dealDistrub(){
		long now = new Date().getTime();
		String currentDay = NetworkUtil2.formatTime(now, "yyyy-MM-dd");
		String startTime = PreferenceHelper.getInstance(mContext).getString("NO_DISTURB_START_TIME");
		String endTime = PreferenceHelper.getInstance(mContext).getString("NO_DISTURB_END_TIME");
		long startlong = NetworkUtil2.parseTime(currentDay+" "+startTime, "yyyy-MM-dd HH:mm");
		long endlong = NetworkUtil2.parseTime(currentDay+" "+endTime, "yyyy-MM-dd HH:mm");
		// Whichever boundary lies nearer to now decides the mode; for a 22:00–07:00 period, at
		// 07:05 the end is nearer, so sound is turned on, and at 22:05 the start is nearer, so it
		// is turned off.
		if(Math.abs(startlong-now)>Math.abs(endlong-now)){
			Logger.info(TAG, "setIMDistrub true");
			setIMDistrub(true);
		}else{
			Logger.info(TAG, "setIMDistrub false");
			setIMDistrub(false);
		}

	 }

 	 /**
 	  * True turns notification sound and vibration on both in the chat options and in the app's
 	  * stored settings; false turns them all off.
 	  */
 	 private void setIMDistrub(boolean isDistrub){
 	 	EMChatOptions chatOptions = EMChatManager.getInstance().getChatOptions();
 	 	chatOptions.setNotifyBySoundAndVibrate(isDistrub);
        EMChatManager.getInstance().setChatOptions(chatOptions);// 更新到im内部存储中
        HXSDKHelper.getInstance().getModel().setSettingMsgSound(isDistrub);
 	 	HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(isDistrub);
 	 }


	 private void setStartInterval(){
		long now = new Date().getTime();
		String currentDay = NetworkUtil2.formatTime(now, "yyyy-MM-dd");
		String startTime = PreferenceHelper.getInstance(mContext).getString("NO_DISTURB_START_TIME");
		String endTime = PreferenceHelper.getInstance(mContext).getString("NO_DISTURB_END_TIME");
		long startlong = NetworkUtil2.parseTime(currentDay+" "+startTime, "yyyy-MM-dd HH:mm");
		long endlong = NetworkUtil2.parseTime(currentDay+" "+endTime, "yyyy-MM-dd HH:mm");
	 	// A start later than the end means the period crosses midnight, e.g. 22:00 to 07:00.
	 	if(startlong>endlong){//跨越零点
	 		 if(now>=startlong){
	 		 	// At 22:00 with end 07:00, now minus end is 15 hours, so the delay is 9 hours,
	 		 	// reaching 07:00 tomorrow.
	 		 	interval = (86400000-(now-endlong));
	 		 }else if(now<startlong&&now>endlong){
	 		 	interval = startlong-now;
	 		 }else{
	 		 // Covers now before or at the end; at exactly the end the delay is 0 and no alarm is
	 		 // set.
	 		 interval = endlong-now;
	 		 }
		}else if(startlong==endlong){
			// Equal times give a period of zero length, so timing is cancelled and the service
			// stops itself.
			stopTimedService();
			stopSelf();
			return;
		}else{
			if(now>=endlong){
				// For 12:00 to 14:00 at 15:00, the delay is 24 minus 3 hours, 21 hours, reaching
				// 12:00 tomorrow.
				interval = (86400000-(now-startlong));
			}else if(now<endlong&&now>startlong){
				interval = endlong-now;
			}else{
				interval = startlong-now;
			}
		}
		Logger.info(TAG, "setStartInterval interval: "+interval);
		// A zero delay, hit when now equals the boundary in the final branch, sets no alarm.
		if(interval>0)
			startTimedService(interval);
	 }

	 private void startTimedService(long delay){
		 Logger.info(TAG, "startTimedService delay: "+delay);
		 AlarmManager alarmManger = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		 PendingIntent pendingIntent = PendingIntent.getService(this, 1, new Intent("com.talnodex.DISTURB_SERVICE_ACTION"), PendingIntent.FLAG_UPDATE_CURRENT);
		 // Elapsed-realtime time is unaffected by wall-clock changes, and the wakeup type fires
		 // even while the device sleeps; this one-shot alarm relies on the next run to set
		 // another.
		 alarmManger.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+delay,pendingIntent);
	 }

	 private void stopTimedService() {
		 Logger.info(TAG, "stopTimedService");
		 AlarmManager alarmManger = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		 // 与定时时使用的Intent一致，才能取消已设置的闹钟
		 Intent intent = new Intent("com.talnodex.DISTURB_SERVICE_ACTION");
		 PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		 alarmManger.cancel(pendingIntent);
	 }
	 @Override
	 public IBinder onBind(Intent intent) {
		 return null;
	 }
}
