/*
 * Shows the detail of a custom chat card from three intent extras. An "xml" dataType means
 * reqContent is JSON whose "tsclientdata" field holds XML, from which CardTextUtil builds both the
 * view and the title. Otherwise functionType selects an attendance, visit or photo view built from
 * reqContent. showContent writes to titleText and contentLayout, so initView must have run before
 * initData.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.CardTextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCustomMessageDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView leftText;
	private TextView titleText;
	private TextView rightText;
	private LinearLayout contentLayout;
	/**
	 * Refers to this activity, passed to the CardTextUtil builders.
	 */
	private final android.content.Context context = this;

	private String dataType;
	private String functionType;
	private String reqContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public void initData() {
		Intent intent = getIntent();
		dataType = intent.getStringExtra("dataType");
		functionType = intent.getStringExtra("functionType");
		reqContent = intent.getStringExtra("reqContent");
		showContent();
	}
	
	private void showContent(){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if (dataType.equals("xml")) {// 如果是xml类型的数据直接显示
			try {
				// A JSON parse failure is only printed, which leaves the title unchanged and the
				// body empty.
				JSONObject obj = new JSONObject(reqContent);
				View view = CardTextUtil.createViewFromXml(context,
						this, obj.get("tsclientdata").toString());
				String dateString = obj.get("tsclientdata").toString();
				titleText.setText(CardTextUtil
						.getTitleFromXml(dateString));
				// The builders may return null, and then nothing is added.
				if (view != null) {
					contentLayout.addView(view, params);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 需要根据功能类型来展示
			if (functionType.equals("28")||functionType.equals("33")){// 类型28、33的是考勤
				titleText.setText("考勤");
				View attendanceView = CardTextUtil.createAttendanceView(
						context, reqContent);
				if (attendanceView != null) {
					contentLayout.addView(attendanceView, params);
				}
			} else if (functionType.equals("29")){// 29是客户拜访
				titleText.setText("客户拜访");
				View dailyView = CardTextUtil.createVisitView(
						context, reqContent);
				if (dailyView != null) {
					contentLayout.addView(dailyView, params);
				}
			} else if (functionType.equals("54")){
				titleText.setText("拍照信息");
				// Receives the activity twice, once directly and once as context.
				View takephoto = CardTextUtil.createPhotoView(this,
						context, reqContent);
				if (takephoto != null) {
					contentLayout.addView(takephoto, params);
				}
			}
		}
	}

	@Override
	public void initView() {
		leftText = (TextView) findViewById(R.id.top_left_text);
		leftText.setOnClickListener(this);
		leftText.setText("聊天");
		titleText = (TextView) findViewById(R.id.top_activity_name);
		rightText = (TextView) findViewById(R.id.top_right_text);
		rightText.setVisibility(View.GONE);
		contentLayout = (LinearLayout) findViewById(R.id.llbiz);
	}

	@Override
	public int getLayout() {
		// Layout inflated for this screen, supplied through the base class's getLayout hook.
		return R.layout.activity_im_custom_message;
	}

	@Override
    @Instrumented
	public void onClick(View v) {
        VdsAgent.onClick(this, v);
		// Only the left "聊天" text is handled, and it simply closes the screen.
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			break;

		default:
			break;
		}
	}

}
