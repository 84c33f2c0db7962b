/*
 * Account-security screen that switches the gesture lock on or off and links to changing the
 * gesture and the login password. xUtils sets the layout and views in onCreate and binds the
 * @OnClick handlers. onResume rereads whether the gesture lock is on, so the checkbox and the
 * change-gesture row show what the launched activities did. Checking the box starts gesture setup,
 * and unchecking it starts gesture check with PARAM_INTENT_CODE 5. When either AppConfig flag
 * disables settings, the gesture and login password rows are hidden.
 */
package com.talnodex.userdefined.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.activity.GestureEditActivity;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;
import com.talnodex.util.GesturePasswordUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * Title: GestureManagerActivity
 * Description: 手势相关
 */
@NickName("zhyaq")
@ContentView(R.layout.activity_gesture_manager)
public class GestureManagerActivity extends UserTrackActivity {
	@ViewInject(R.id.top_left_text)
	private TextView mLeftTv;
	@ViewInject(R.id.top_right_text)
	private TextView mRightTv;
	@ViewInject(R.id.top_activity_name)
	private TextView mCenterTv;
	@ViewInject(R.id.account_num)
	private TextView account_num;
	@ViewInject(R.id.rb_status)
	private CheckBox statusCheckBox;
	@ViewInject(R.id.ll_wm)
	private LinearLayout mLinearLayout;
	/**
	 * 是否是管理手势密码
	 */
	private int mManageGesture;

	@ViewInject(R.id.gesture_password)
	private TextView gesture_password;

	@ViewInject(R.id.gesture_password_view)
	private View gesture_password_view;
	
	@ViewInject(R.id.login_password)
	private View login_password;
	
	@ViewInject(R.id.login_password_view)
	private View login_password_view;



    private GesturePasswordUtil gesturePasswordUtil = new GesturePasswordUtil();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, since the injected view fields are null until then.
		ViewUtils.inject(this);

		// Stays -1 without the extra; only 12 changes how unchecking the box opens gesture check.
		mManageGesture = getIntent().getIntExtra("GESTURE_JUMP_MANAGE",-1);

		initView();
		// If either flag is set the rows stay hidden, and initData does not show them again
		// because it checks the same flags.
		if(AppConfig.isGestureSettingDisabled()||AppConfig.isPasswordSettingDisabled()){
			gesture_password.setVisibility(View.GONE);
			gesture_password_view.setVisibility(View.GONE);
			login_password.setVisibility(View.GONE);
			login_password_view.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

    @SuppressLint("NewApi")
	private void initData(){
        // The checkbox is set from the stored gesture state, not from the last click, so an
        // abandoned setup or check puts the box back when this screen resumes.
        if(gesturePasswordUtil.isGestureEnabled(this)){
            statusCheckBox.setChecked(true);
			// The change-gesture row appears only when gesture lock is on and neither settings
			// flag is set.
			if(!AppConfig.isGestureSettingDisabled()&&!AppConfig.isPasswordSettingDisabled()){
				gesture_password.setVisibility(View.VISIBLE);
				gesture_password_view.setVisibility(View.VISIBLE);
			}
        }else{
            statusCheckBox.setChecked(false);
			gesture_password.setVisibility(View.GONE);
			gesture_password_view.setVisibility(View.GONE);
        }
	}
	
	private void initView() {
		mLeftTv.setText("返回");
		mCenterTv.setText(R.string.setting_info_account_security);
		mRightTv.setVisibility(View.INVISIBLE);
		account_num.setText(UserSession.getAccount(this));
	}
	
	@OnClick(R.id.top_left_text)
	private void onClick(View v) {
		UserTrackLogger.recordTitleClick("fh");
		finish();
	}
	
	@OnClick(R.id.rb_status)
	private void onCheckBoxClick(View v) {
		UserTrackLogger.recordTitleClick("ssmm");
		// By the time this runs the click has already toggled the box, so checked means the user
		// is turning the lock on.
		if (statusCheckBox.isChecked()) {
			startSetLockPattern();
		} else {
			Intent intent = new Intent(this, GestureVerifyActivity.class);
			intent.putExtra("GESTURE_TEXT_SHOW_MANAGE",0);
			intent.putExtra("PARAM_INTENT_CODE",5);
			// With 12, gesture check opens as a new task that clears the current one.
			if(mManageGesture == 12){
				intent.putExtra("GESTURE_JUMP_MANAGE",12);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
		}
	}

	@OnClick(R.id.gesture_password)
	public void onClickGesturePassword(View v) {
		UserTrackLogger.recordTitleClick("xgssmm");
		// If no gesture has been started yet, one is created first; otherwise the current one must
		// be confirmed before changing.
		if (!gesturePasswordUtil.isGestureStarted(this)) {
			startSetLockPattern();
		} else {
			startVerifyLockPattern();
		}
	}

	/**
	 * 修改密码方法
	 */
	@OnClick(R.id.login_password)
	public void onClickLoginPassword(View v) {
		UserTrackLogger.recordTitleClick("xgmm");
		startActivity(new Intent(GestureManagerActivity.this, VerifyPasswordActivity.class));
	}
	
	private void startSetLockPattern() {
		Intent intent = new Intent(this, GestureEditActivity.class);
		startActivity(intent);
	}

	private void startVerifyLockPattern() {
		Intent intent = new Intent(this, GestureVerifyActivity.class);
		intent.putExtra("GESTURE_TEXT_SHOW_MANAGE",0);
		intent.putExtra("PARAM_INTENT_CODE",0);
		// SINGLE_TOP reuses GestureVerifyActivity if it is already on top instead of stacking
		// another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

	}

}
