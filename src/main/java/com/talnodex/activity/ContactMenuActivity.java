/*
 * A chooser screen for adding a contact: scanCard returns result 200 and handPutin returns result
 * 201, each with a type extra, and any touch that no view consumes closes the screen without
 * setting a result.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

/**
 * 添加联系人的时候的选择界面
 */
public class ContactMenuActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initData();
	}

	@Override
	public int getLayout() {
		return R.layout.contact_menu;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initData() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void scanCard(View sender) {
		Intent intent = new Intent();
		intent.putExtra("type", "scanCard");
		// ContactListActivity treats result 200 for request 102 as the signal to start the card
		// scan.
		setResult(200, intent);
		finish();
	}

	public void handPutin(View sender) {
		Intent intent = new Intent();
		intent.putExtra("type", "handPutin");
		setResult(201, intent);
		finish();
	}
}
