/*
 * Settings screen for one customer chat, identified by the "customerCode" extra. Three toggles,
 * for showing member names, pinning to the top and blocking messages, read their start state from
 * IMCustomerSettings.get(customerCode). Each change is written back through the matching switchIs…
 * call and logged as a tracked click. onClick clears the stored conversation for the same code or
 * closes the screen, each with its own tracked click.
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
import com.talnodex.im.dao.IMCustomerConversation;
import com.talnodex.im.dao.IMCustomerSettings;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

@NickName("khsz")
public class IMCustomerSetActivity extends BaseActivity implements
		View.OnClickListener {
	private String customerName;
	private String customerCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_customer_set);
		// Key for both the settings and the stored conversation; the name extra is only displayed.
		customerCode = getIntent().getStringExtra("customerCode");
		customerName = getIntent().getStringExtra("customerName");
		initViews();
	}

	private void initViews() {
		((TextView) findViewById(R.id.top_activity_name))
				.setText(R.string.customer_set);
		((ImageView) findViewById(R.id.top_activity_icon))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.top_right_btn1))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.top_right_btn))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.top_left_text))
				.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_customer_name)).setText(customerName);
		ToggleButton tbMemberName = (ToggleButton) findViewById(R.id.tb_show_member_name);
		// The state is set before the listener is attached, so the initial value neither writes
		// the setting back nor logs a click; the same order holds for the other two toggles.
		tbMemberName.setChecked(IMCustomerSettings.get(customerCode)
				.isShowMemberName());
		tbMemberName
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
	                @Instrumented
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean b) {
                        VdsAgent.onCheckedChanged(this, compoundButton, b);
                        UserTrackLogger.trackClick("xscyxm");
						// Persists the new checked state immediately, with no save step when the
						// screen closes.
						IMCustomerSettings.switchIsShowMemberName(customerCode,
								b);
					}
				});
		ToggleButton tbTop = (ToggleButton) findViewById(R.id.tb_top);
		tbTop.setChecked(IMCustomerSettings.get(customerCode).isTop());
		tbTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            @Instrumented
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                UserTrackLogger.trackClick("zdlt");
				IMCustomerSettings.switchIsTop(customerCode, isChecked);
			}
		});

		ToggleButton tbBlockMSg = (ToggleButton) findViewById(R.id.tb_block_msg);
		tbBlockMSg.setChecked(IMCustomerSettings.get(customerCode).isBlockMsg());
		tbBlockMSg
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    @Instrumented
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                        UserTrackLogger.trackClick("xxmdr");
                        IMCustomerSettings.switchIsBlockMsg(customerCode,
                                isChecked);
                    }

                });

	}

	@Override
    @Instrumented
	public void onClick(View v) {
        VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.clear_msg:
			// Clears the conversation stored under this customer code; the screen stays open.
			new IMCustomerConversation.Dao(this).clear(customerCode);
            // log
            UserTrackLogger.trackClick("qkltjl");
			break;
		case R.id.top_left_text:
			finish();
            // log
            UserTrackLogger.trackClick("fh");
			break;
		}
	}
}
