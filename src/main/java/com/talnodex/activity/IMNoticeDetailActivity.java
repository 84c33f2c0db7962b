/*
 * Shows one notice passed in through the static currentMessage field, which the opener must set
 * before this activity starts. fillData reads the field with no null check. markAsRead then posts
 * an EventBus event, marks the notice read locally by its code, reports the read state to the push
 * service, refreshes the notice notification and saves the message. onDestroy clears the field
 * only when the activity is really finishing.
 */
package com.talnodex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.dao.IMWorkMessage;
import com.talnodex.messages.EventBusObject;
import com.talnodex.sales.R;
import com.talnodex.userdefined.notice.NoticeDataManager;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.util.IMHelper;
import com.talnodex.util.UserSession;
import com.talnodex.widget.SolidColorDrawable;
import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.push.api.PushTypes;

import de.greenrobot.event.EventBus;

public class IMNoticeDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Static handoff from the opener, shared by all instances and outlasting any one of them.
	 */
	public static IMWorkMessage currentMessage;

	private TextView titleView;
	private TextView timeView;
	private TextView contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_detail);
		initViews();
		fillData();
		markAsRead();
	}

	/**
	 * Runs on every creation, including a system recreation that keeps currentMessage, so the read
	 * steps may repeat for the same notice.
	 */
	private void markAsRead() {
		if (currentMessage != null) {
			EventBusObject eventBusObject = new EventBusObject();
			// Subscribers on the default bus receive an event carrying this type.
			eventBusObject.setType(1010);
			EventBus.getDefault().post(eventBusObject);
			// 更新公告状态为已读
			NoticeDataManager dm = new NoticeDataManager(this);
			dm.updateStateByCode(PushTypes.MessageStatus.READED.getValue(),
					currentMessage.getMessageCode());
			// Sends the read status for the current user and this message code through the push
			// service.
			PushServiceHelper.sendMessageToUser(this,
					UserSession.getUserId(IMNoticeDetailActivity.this),
					PushTypes.MessageType.NOTICE, currentMessage.getMessageCode(),
					PushTypes.MessageStatus.READED);
			PushNotifier.notifyNewNotice(this, false);
			currentMessage.setIsRead(true);
			// Stores the read flag on the message object itself, on top of the NoticeDataManager
			// update.
			currentMessage.save();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the field keeps a later open from showing this notice again; a screen the
		// system recreates (turned) keeps it.
		if (isFinishing()) {
			currentMessage = null;
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.top_activity_name)).setText("公告详情");
		((ImageView) findViewById(R.id.top_activity_icon))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.top_right_btn1)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.top_right_btn)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.top_left_text)).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.notice_title);
		timeView = (TextView) findViewById(R.id.notice_time);
		contentView = (TextView) findViewById(R.id.notice_content);
		findViewById(R.id.ll_wather_layout).setBackgroundDrawable(
				new SolidColorDrawable());
	}

	private void fillData() {
		titleView.setText(currentMessage.getTitle());
		// The stored time string is parsed as a long, so a non-numeric value throws
		// NumberFormatException.
		timeView.setText(IMHelper.formatConversationTime(Long.valueOf(currentMessage.getTime())));
		contentView.setText(currentMessage.getContent());
	}

	@Override
	@Instrumented
	public void onClick(View v) {
        VdsAgent.onClick(this, v);
		// Only the top-left text is handled, and it closes the screen, so onDestroy then clears
		// currentMessage.
		switch (v.getId()) {
		case R.id.top_left_text:
			finish();
			break;
		default:
			break;
		}
	}
}
