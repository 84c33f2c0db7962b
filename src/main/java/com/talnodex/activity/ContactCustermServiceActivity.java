/*
 * Dialog-style screen offering two service phone numbers; tapping one opens the dialer with that
 * number and closes the dialog.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

/**
 * 联系客服对话框
 * 
 */
@NickName("lxkf")
public class ContactCustermServiceActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView phone1View;
	private TextView phone2View;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No setContentView is called here; the view lookups below depend on the layout from
		// getLayout already being in place after super.onCreate.
		super.onCreate(savedInstanceState);

		phone1View = (TextView) findViewById(R.id.tvPhone1);
		phone2View = (TextView) findViewById(R.id.tvPhone2);
		phone1View.setOnClickListener(this);
		phone2View.setOnClickListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
	    VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.tvPhone1:
			UserTrackLogger.recordTitleClick("ywzx");
			// ACTION_DIAL only fills in the number in the dialer without placing a call; finish
			// then closes this dialog.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:4000000001")));
			finish();
			break;
		case R.id.tvPhone2:
			UserTrackLogger.recordTitleClick("kfrx");
			startActivity(new Intent(Intent.ACTION_DIAL, Uri
					.parse("tel:4000000002")));
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	public void initData() {

	}

	@Override
	public void initView() {

	}

	@Override
	public int getLayout() {
		return R.layout.activity_contact_custermer_dialog;
	}
}
