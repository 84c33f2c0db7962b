/*
 * Shows the payment-success page with two buttons. Each logs a click name through UserTrackLogger
 * and opens MainFragmentActivity with CLEAR_TOP and NEW_TASK.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

/**
 * 支付成功页面
 */

@NickName("zfcg")
public class PaySuccessActivity extends UserTrackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_success);
	}

	/**
	 * 设置中心
	 */
	public void backSettingCenter(View v) {
		// Opens the same MainFragmentActivity as backHome; the two differ only in the logged name,
		// "fh" here and "fhzym" there.
		UserTrackLogger.recordTitleClick("fh");
		Intent intent = new Intent(PaySuccessActivity.this, MainFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 首页
	 */
	public void backHome(View v) {
		UserTrackLogger.recordTitleClick("fhzym");
		Intent intent = new Intent(PaySuccessActivity.this, MainFragmentActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
