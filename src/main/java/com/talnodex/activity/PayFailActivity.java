/*
 * Shows the payment-failure page. It keeps the "url" extra so payAgain can return to
 * OrderConfirmActivity with it, while backHome opens MainFragmentActivity. Each button first logs
 * its click name through UserTrackLogger.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

/**
 * 支付失败页面
 */
@NickName("zfsb")
public class PayFailActivity extends UserTrackActivity{

	String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read as a Serializable and cast to String; it is null when the extra is absent and is
		// passed on unchanged.
		pageUrl = (String)getIntent().getSerializableExtra("url");
		setContentView(R.layout.activity_pay_fail);
	}

	/**
	 * 重新支付
	 */
	public void payAgain(View v) {
		UserTrackLogger.recordTitleClick("cxzf");
		Intent intent = new Intent(PayFailActivity.this, OrderConfirmActivity.class);
		intent.putExtra("url", pageUrl);
		// CLEAR_TOP removes any activities above an existing instance of the target in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 返回首页
	 */
	public void backHome(View v) {
		UserTrackLogger.recordTitleClick("fhzym");
		Intent intent = new Intent(PayFailActivity.this, MainFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
