/*
 * Shows a settings page with a back button and one toggle for blocking messages, whose state is
 * read from and written to UserSession. The toggle is set from the stored value before its
 * listener is attached, and each later change writes the new value and logs a tracking event.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.UserSession;

/**
 * Supplies the name that user tracking uses for this page.
 */
@NickName("hqxmssz") 
public class IMSecSetActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imsec_set);
		setupViews();
	}

	private void setupViews() {
		TextView topName = (TextView) findViewById(R.id.top_activity_name);
		topName.setText(R.string.set);
		
		ImageView topIcon = (ImageView) findViewById(R.id.top_activity_icon);
		topIcon.setVisibility(View.GONE);

		ImageView topBtn1 = (ImageView) findViewById(R.id.top_right_btn1);
		topBtn1.setVisibility(View.GONE);
		
		ImageView topBtn2 = (ImageView) findViewById(R.id.top_right_btn);
		topBtn2.setVisibility(View.GONE);
		
		TextView topBtn = (TextView) this.findViewById(R.id.top_left_text);//返回键
		topBtn.setOnClickListener(this);
		//消息免打扰开关选择事件
		ToggleButton toggleButton = (ToggleButton) this.findViewById(R.id.tb_block_msg);
		// Set before the listener is attached, so restoring the stored state neither writes it
		// back nor logs a click.
		if (UserSession.isBlockMsg()) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}
		
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				// Stores the new checked state directly, so it takes effect without any save step.
				if (isChecked) {
					UserSession.setBlockMsg(true);
				}else {
					UserSession.setBlockMsg(false);
				}
				UserTrackLogger.recordTitleClick("xxmdr");
			}
		});
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		// The left top text acts as the back button: it closes the page and logs the click.
		case R.id.top_left_text:
			finish();
			UserTrackLogger.recordTitleClick("fh");
			break;
		default:
			break;
		}
	}

}
