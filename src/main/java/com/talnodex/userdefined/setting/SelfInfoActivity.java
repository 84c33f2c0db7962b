/*
 * Settings menu screen: each row opens its own settings screen on click, and the back text closes
 * this one. The gesture and password rows are hidden when AppConfig disables them.
 */
package com.talnodex.userdefined.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.sales.R;

/**
 * 设置: the user's settings (no-disturb hours, downloads, gesture and login password).
 */
@NickName("sz")
public class SelfInfoActivity extends UserTrackActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_info_activity);
		int[] ids = { R.id.top_left_text, R.id.self_info_no_disturb, R.id.self_info_download,
				R.id.self_info_gesture, R.id.self_info_password };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// The listener was set on every row above; hiding a row with GONE is what keeps it from
		// being reached.
		if (AppConfig.isGestureSettingDisabled()) {
			findViewById(R.id.self_info_gesture).setVisibility(View.GONE);
		}
		if (AppConfig.isPasswordSettingDisabled()) {
			findViewById(R.id.self_info_password).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.top_left_text) {
			finish();
		} else if (id == R.id.self_info_no_disturb) {
			// Starting a row's screen leaves this activity open beneath it, so going back returns
			// here.
			startActivity(new Intent(this, NoDisturbMode.class));
		} else if (id == R.id.self_info_download) {
			startActivity(new Intent(this, DownloadSettingActivity.class));
		} else if (id == R.id.self_info_gesture) {
			startActivity(new Intent(this, GestureManagerActivity.class));
		} else if (id == R.id.self_info_password) {
			startActivity(new Intent(this, VerifyPasswordActivity.class));
		}
	}
}
