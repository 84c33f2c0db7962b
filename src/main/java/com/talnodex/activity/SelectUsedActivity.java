/*
 * Shows a two-option prompt. The location option returns an Intent with "loc" set to true and
 * finishes. It uses result code 2310 when the launching Intent had "detail" set to true, and 23
 * otherwise. The cancel option finishes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

@NickName("cshkhwz")
public class SelectUsedActivity extends BaseActivity
		implements View.OnClickListener {

	private TextView locText;
	private TextView cancelText;

	/**
	 * Stays false when the Intent is null or lacks the "detail" extra. It selects the result code,
	 * so the caller can tell which path launched the prompt.
	 */
	private boolean isDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData is called here, after super.onCreate, so isDetail is read from the launching
		// Intent.
		initData();
	}
	
	@Override
	public int getLayout() {
		return R.layout.customer_used_alert_dialog;
	}
	

	@Override
	public void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			isDetail = intent.getBooleanExtra("detail", false);
		}
		
	}

	@Override
	public void initView() {
		locText = (TextView) findViewById(R.id.tv_loc);
		cancelText = (TextView) findViewById(R.id.tv_cancel);

		locText.setOnClickListener(this);
		cancelText.setOnClickListener(this);

	}
	
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.tv_loc:
			UserTrackLogger.trackClick("ljdw");

			Intent data = new Intent();
			data.putExtra("loc", true);
			// Both codes carry the same "loc" extra. Only the result code tells the caller's two
			// paths apart.
			if (isDetail){
				setResult(2310, data);
			}else{
				setResult(23, data);
			}
			finish();
			break;
		case R.id.tv_cancel:
			UserTrackLogger.trackClick("shzs");
			finish();
			break;
		}
	}

}
