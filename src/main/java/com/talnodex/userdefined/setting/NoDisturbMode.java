/*
 * Settings screen that switches a do-not-disturb mode on or off and lets the user choose its start
 * and end times. The switch state and both times are kept in PreferenceHelper under
 * IS_DISTURB_MODE, NO_DISTURB_START_TIME and NO_DISTURB_END_TIME, and each change calls
 * LocalDataHelper.syncSettings. A time is picked in a TimePickerDialog built by showTimePicker,
 * whose listener formats it as HH:mm and posts it to messageHandler, which writes it to the view
 * and to the preferences. After each change the chat SDK's sound and vibrate flags are recomputed
 * through setImNotify. On leaving, finishSetting starts AutoDistrubService with a start or end
 * action that matches the stored switch state.
 */
package com.talnodex.userdefined.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.service.AutoDistrubService;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.storage.PreferenceHelper;
import com.talnodex.util.LocalDataHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 免打扰设置
 */
@NickName("wrms")
public class NoDisturbMode extends BaseActivity implements View.OnClickListener {

	private ImageView switchIcon;
	private LinearLayout setTimeLayout;//时间设置要先隐藏
	private TextView startTimeView;
	private TextView endTimeView;
	private LinearLayout noDisturbLayout;
	/**
	 * Replaced by a new dialog each time a time row is tapped; onTimeSet dismisses whichever
	 * instance is current.
	 */
	private TimePickerDialog timePickerDialog;
	
	/**
	 * These values are both Handler message codes and the timeType argument of showTimePicker, so
	 * the picker's result is routed back to the matching time field.
	 */
	private final static int START_TIME=1;
	private final static int END_TIME=2;	
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages are
	 * handled on the thread that created the activity and may touch the views.
	 */
	private Handler messageHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			String chooseTime=null;
			switch(msg.what){
			case START_TIME:
				chooseTime=(String)msg.obj;
				Logger.info("mHandler", "START_TIME:"+chooseTime);
				startTimeView.setText(chooseTime);
				// The text read back from the view is the HH:mm string just set, so the preference
				// and the screen always hold the same value.
				PreferenceHelper.getInstance(NoDisturbMode.this).putString("NO_DISTURB_START_TIME", startTimeView.getText().toString());
				LocalDataHelper.syncSettings();
				break;
			case END_TIME:	
				chooseTime=(String)msg.obj;
				Logger.info("mHandler", "END_TIME:"+chooseTime);
				endTimeView.setText(chooseTime);
				PreferenceHelper.getInstance(NoDisturbMode.this).putString("NO_DISTURB_END_TIME", endTimeView.getText().toString());
				LocalDataHelper.syncSettings();
				break;
			}
			// When the mode is on, notifications follow PersistentSharedConfig.isDistrub(context),
			// which can depend on the newly stored times; when it is off, sound and vibrate are
			// always turned back on.
			if (PreferenceHelper.getInstance(NoDisturbMode.this).getBoolean("IS_DISTURB_MODE")) {
				setImNotify(PersistentSharedConfig.isDistrub(context));
			} else {
				setImNotify(true);
			}
		}
	};

	/**
	 * Reads the SDK chat options, changes one flag and writes them back, then mirrors the same
	 * value into the helper model's sound and vibrate settings so all three stay in step.
	 */
	private void setImNotify(boolean isNotify) {
		Logger.info("AutoDistrubService", "setIMDistrub " + isNotify);
		EMChatOptions eMChatOptions = EMChatManager.getInstance().getChatOptions();
		eMChatOptions.setNotifyBySoundAndVibrate(isNotify);
		EMChatManager.getInstance().setChatOptions(eMChatOptions);
		HXSDKHelper.getInstance().getModel().setSettingMsgSound(isNotify);
		HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(isNotify);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}
	

	@SuppressLint("NewApi")
	@Override
	public void initData() {
		if(!PreferenceHelper.getInstance(this).getBoolean("IS_DISTURB_MODE")){
			setTimeLayout.setVisibility(View.GONE);
			switchIcon.setImageResource(R.drawable.close_icon);
		}else{
			setTimeLayout.setVisibility(View.VISIBLE);
			switchIcon.setImageResource(R.drawable.radio_open);
		}
		if(!PreferenceHelper.getInstance(this).getString("NO_DISTURB_START_TIME").isEmpty()){
			startTimeView.setText(PreferenceHelper.getInstance(this).getString("NO_DISTURB_START_TIME"));
		}
		if(!PreferenceHelper.getInstance(this).getString("NO_DISTURB_END_TIME").isEmpty()){
			endTimeView.setText(PreferenceHelper.getInstance(this).getString("NO_DISTURB_END_TIME"));
		}
	}



	@Override
	public void initView() {
		// 初始化控件
		TextView backView=(TextView) findViewById(R.id.top_activity_call_back);
		backView.setOnClickListener(this);
		backView.setText(getResources().getText(R.string.setting_name));
		TextView textView = (TextView) findViewById(R.id.top_activity_name);
		textView.setText(getResources().getText(R.string.setting_no_disturb_mode));
		View  rightView=findViewById(R.id.top_right_btn);
		rightView.setVisibility(View.INVISIBLE);
		
		switchIcon=(ImageView)this.findViewById(R.id.switch_mode);
		setTimeLayout=(LinearLayout)this.findViewById(R.id.is_show_setting_time);
		noDisturbLayout=(LinearLayout)this.findViewById(R.id.no_disturb_layout);
		RelativeLayout startTime=(RelativeLayout)findViewById(R.id.start_time_rl);
		RelativeLayout endTime=(RelativeLayout)findViewById(R.id.end_time_rl);
		startTimeView=(TextView)findViewById(R.id.start_time);
		endTimeView=(TextView)findViewById(R.id.end_time);
		
		switchIcon.setOnClickListener(this);
		startTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		
	}

	@Override
	public int getLayout() {
		return R.layout.setting_no_disturb_mode_activity;
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch(v.getId()){
		case R.id.top_activity_call_back:
			UserTrackLogger.trackClick("fh");
			finishSetting();
			break;
		case R.id.switch_mode:
			UserTrackLogger.trackClick("wrms");
			// Turning the mode on for the first time also saves the default times shown on screen.
			// Turning it off only hides the time rows and keeps the saved times.
			if(!PreferenceHelper.getInstance(this).getBoolean("IS_DISTURB_MODE")){
				PreferenceHelper.getInstance(this).putBoolean("IS_DISTURB_MODE", true);
				setTimeLayout.setVisibility(View.VISIBLE);
				switchIcon.setImageResource(R.drawable.radio_open);
				// 第一次开启免打扰，设置默认时间
				initDefaultTimes();
			}else{
				PreferenceHelper.getInstance(this).putBoolean("IS_DISTURB_MODE", false);
				setTimeLayout.setVisibility(View.GONE);
				switchIcon.setImageResource(R.drawable.close_icon);
				noDisturbLayout.postInvalidate();
			}
			// Runs after the toggle, so the notification flags follow the new switch state rather
			// than the old one.
			if (PreferenceHelper.getInstance(this).getBoolean("IS_DISTURB_MODE")) {
				setImNotify(PersistentSharedConfig.isDistrub(context));
			} else {
				setImNotify(true);
			}
			LocalDataHelper.syncSettings();
			break;
		case R.id.start_time_rl:
			// showTimePicker must run before the next lines, because it assigns the
			// timePickerDialog they configure and show.
			showTimePicker(this,START_TIME);
			timePickerDialog.setTitle(getResources().getText(R.string.setting_disturb_start_time));
			
			if(!(timePickerDialog instanceof TimePickerDialog)) {
				timePickerDialog.show();
			}else {
				VdsAgent.showDialog((TimePickerDialog)timePickerDialog);
			}
			break;
		case R.id.end_time_rl:
			showTimePicker(this,END_TIME);
			timePickerDialog.setTitle(getResources().getText(R.string.setting_disturb_end_time));
			
			if(!(timePickerDialog instanceof TimePickerDialog)) {
				timePickerDialog.show();
			}else {
				VdsAgent.showDialog((TimePickerDialog)timePickerDialog);
			}
			break;
		}
	}
	
	@SuppressLint("NewApi")
	private void initDefaultTimes() {
		if (PreferenceHelper.getInstance(this).getString("NO_DISTURB_START_TIME").isEmpty()) {
			PreferenceHelper.getInstance(this).putString("NO_DISTURB_START_TIME", startTimeView.getText().toString());
		}
		if (PreferenceHelper.getInstance(this).getString("NO_DISTURB_END_TIME").isEmpty()) {
			PreferenceHelper.getInstance(this).putString("NO_DISTURB_END_TIME", endTimeView.getText().toString());
		}
	}
	
	/**
	 * Only builds the dialog. The caller sets its title and shows it.
	 */
	private void showTimePicker(Activity activity,int timeType) {
		
		TimePickerDialog.OnTimeSetListener listener=new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String hourOfDayString=String.valueOf(hourOfDay);
				String minuteString=String.valueOf(minute);
				// Zero-pads both parts. For example, hour 7 and minute 5 give "07:05", and hour 13
				// and minute 30 give "13:30".
				String resultString=(hourOfDay<10?"0"+hourOfDayString:hourOfDayString)+":"+(minute<10?"0"+minuteString:minuteString);
				// The result is passed through messageHandler instead of updating the view
				// directly. timeType is captured from the enclosing call, so the message targets
				// the field that opened this dialog.
				Message msg=messageHandler.obtainMessage();
				msg.what=timeType;
				msg.obj=resultString;
				messageHandler.sendMessage(msg);
				timePickerDialog.dismiss();
				}
			};
		
		// The picker defaults to the current local time when the tapped field shows no text.
		Calendar calendar=Calendar.getInstance(TimeZone.getDefault());
		int hourOfDay=calendar.get(Calendar.HOUR_OF_DAY);
		int minute=calendar.get(Calendar.MINUTE);
		 String startTime=startTimeView.getText().toString();
		 String endTime=endTimeView.getText().toString();
		 // 已设置的时间作为初始值
		 if(!"".equals(startTime)&&START_TIME==timeType){
			 String[] times=startTime.split(":");
			 hourOfDay=Integer.parseInt(times[0]);
			 minute=Integer.parseInt(times[1]);
		 }
		 if(!"".equals(endTime)&&END_TIME==timeType){
			 String[] times=endTime.split(":");
			 hourOfDay=Integer.parseInt(times[0]);
			 minute=Integer.parseInt(times[1]);
		 }
		 int theme=TimePickerDialog.THEME_HOLO_LIGHT;
		// The last argument is false, so the picker uses a 12-hour display. When the activity is
		// hosted inside a parent activity, the parent is used as the dialog's context.
		timePickerDialog=new TimePickerDialog(activity.getParent()==null?activity:activity.getParent(), theme, listener, hourOfDay, minute, false);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishSetting();
		}
		return false;
	}

	/**
	 * Chooses the service action from the stored switch state and returns result code 10001 to the
	 * caller before closing.
	 */
	private void finishSetting() {
		if (PreferenceHelper.getInstance(context).getBoolean("IS_DISTURB_MODE")) {
			startDisturbService();
		} else {
			stopDisturbService();
		}
		setResult(10001);
		finish();
	}
	
	/**
	 * Start and stop both go through startService with the same component. Only the intent action
	 * tells the service which one is requested.
	 */
	private void startDisturbService(){
		Intent intent = new Intent(this,AutoDistrubService.class);
		intent.setAction("com.talnodex.START_DISTURB_SERVICE_ACTION");
		context.startService(intent);
	}
	
	private void stopDisturbService(){
		Intent intent = new Intent(this,AutoDistrubService.class);
		intent.setAction("com.talnodex.END_DISTURB_SERVICE_ACTION");
		context.startService(intent);
	}

}
