/*
 * Settings screen for attendance reminders: an on/off switch and two lead times in minutes, one
 * for the start of work and one for the end. initData loads the saved values into the views, and
 * each time row opens a picker dialog whose choice onSelect writes back to that row. The back key
 * and the back button both save to preferences, start the reminder service intent and close the
 * screen.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

@NickName("kqtx")
public class RemindAttendanceActivity extends BaseActivity implements View.OnClickListener, DialogHelper.OnItemSelectListener {

	private TextView topLeftText;

	private TextView topTitleText;

	private TextView topRightText;

	private CheckBox remindSwitch;

	private LinearLayout workLayout;

	private RelativeLayout startWorkLayout;

	private RelativeLayout endWorkLayout;

	private TextView startWorkText;

	private TextView endWorkText;

	private PreferenceHelper prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		// It reads remindSwitch and the two time texts, so initView must already have bound those
		// views.
		prefs = PreferenceHelper.getInstance(context);
		boolean needRemind = prefs.getBoolean("need_to_remind_attandence_boolean");
		remindSwitch.setChecked(needRemind);

		String startTime = prefs.getString("attendance_goto_work_time");
		if ("".equals(startTime)) {
			// An empty stored value falls back to 5 minutes.
			startTime = "5";
		}
		startWorkText.setText(startTime + "分钟");
		// The tag holds the raw minute value that saveAndExit later stores; the text holds the
		// value plus the minute label.
		startWorkText.setTag(startTime);

		String endTime = prefs.getString("attendance_gooff_work_time");
		if ("".equals(endTime)) {
			endTime = "5";
		}
		endWorkText.setText(endTime + "分钟");
		endWorkText.setTag(endTime);
		
		// Picker choices; onSelect uses the dialog's index into this list.
		minuteOptions = new ArrayList<>();
		minuteOptions.add(5);
		minuteOptions.add(10);
		minuteOptions.add(15);
		minuteOptions.add(30);
	}

	@Override
	public void initView() {
		topLeftText = (TextView) findViewById(R.id.top_left_text);
		topLeftText.setOnClickListener(this);
		topLeftText.setText("返回");

		topTitleText = (TextView) findViewById(R.id.top_activity_name);
		topTitleText.setText("考勤提醒");

		topRightText = (TextView) findViewById(R.id.top_right_text);
		topRightText.setVisibility(View.GONE);

		remindSwitch = (CheckBox) findViewById(R.id.rb_status);
		// The time rows are shown only while the switch is on.
		remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				UserTrackLogger.recordTitleClick("sz");
				if (isChecked) {
					workLayout.setVisibility(View.VISIBLE);

				} else {
					workLayout.setVisibility(View.GONE);

				}
			}
		});

		workLayout = (LinearLayout) findViewById(R.id.rl_work);

		startWorkLayout = (RelativeLayout) findViewById(R.id.rl_start_work);
		startWorkLayout.setOnClickListener(this);

		endWorkLayout = (RelativeLayout) findViewById(R.id.rl_end_work);
		endWorkLayout.setOnClickListener(this);

		startWorkText = (TextView) findViewById(R.id.start_work);
		endWorkText = (TextView) findViewById(R.id.end_work);
	}

	@Override
	public int getLayout() {
		return R.layout.activity_remindattendance_layout;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves and finishes instead of using the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveAndExit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Preferences must be written before sendRemindBroadcast, because it reads the switch flag
	 * back from them. A tag may be a String from initData or an Integer from onSelect, and
	 * toString stores either one as plain digits.
	 */
	private void saveAndExit() {
		prefs.putBoolean("need_to_remind_attandence_boolean", remindSwitch.isChecked());
		prefs.putString("attendance_goto_work_time", startWorkText.getTag().toString());
		prefs.putString("attendance_gooff_work_time", endWorkText.getTag().toString());
		sendRemindBroadcast();
		finish();
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.top_left_text:
			UserTrackLogger.recordTitleClick("fh");
			saveAndExit();
			break;
        case R.id.rl_end_work:
            UserTrackLogger.recordTitleClick("xbh");
            // The picker opens only while the reminder is on.
            if (remindSwitch.isChecked()) {
                // Records which row opened the dialog so onSelect knows which text to update.
                pickViewId =  R.id.rl_end_work;
                DialogHelper.getInstance(this).showSelectDialog("请选择", 0, minuteOptions, this);
            }
            break;
        case R.id.rl_start_work:
            UserTrackLogger.recordTitleClick("sbq");
            if (remindSwitch.isChecked()) {
                pickViewId =  R.id.rl_start_work;
                DialogHelper.getInstance(this).showSelectDialog("请选择", 0, minuteOptions, this);
            }
			break;
		default:
			break;
		}
	}
	private int pickViewId;
	private List<Integer> minuteOptions ;
    @Override
    public void onSelect(int index) {
        if(pickViewId ==  R.id.rl_start_work){
        	startWorkText.setText(minuteOptions.get(index)+"分钟");
        	startWorkText.setTag(minuteOptions.get(index));
        }else if(pickViewId ==  R.id.rl_end_work){
        	endWorkText.setText(minuteOptions.get(index)+"分钟");
        	endWorkText.setTag(minuteOptions.get(index));
        }
    }

	private void sendRemindBroadcast() {
		// Starts this app's service with this action, passing the reminder flag read back from
		// preferences.
		Intent intent = new Intent("com.talnodex.SET_REMIND_ATTENDANCE_ACTION");
		intent.putExtra("remind", prefs.getBoolean("need_to_remind_attandence_boolean"));
		intent.setPackage(getPackageName());
		context.startService(intent);
	}

	
}
