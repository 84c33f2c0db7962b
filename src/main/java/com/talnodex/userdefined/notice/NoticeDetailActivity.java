/*
 * Shows one notice's title and content from intent extras and marks it read by id in the local
 * table. A notice of type "notice" is also reported as read to the push service. Leaving returns
 * result code 9001, which NoticeActivity handles by re-querying its list.
 */
package com.talnodex.userdefined.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.notice.NoticeDataManager;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.util.UserSession;
import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.push.api.PushTypes.MessageStatus;
import com.ixnofen.push.api.PushTypes.MessageType;

public class NoticeDetailActivity extends BaseActivity {
	private TextView contentView;
	private TextView titleView;

	private String title;
	private String content;
	private String code;
	private String id;
	private int position;

    private String noticeType;

	private Intent intent;
    private NoticeDataManager dataManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first: the title check and markAsRead below use the fields it fills.
		initIntent();

		if ("".equals(title) || "null".equals(title)) {
			title = "无公告标题";
		}

		titleView.setText(title);
		contentView.setText(content);
        dataManager = new NoticeDataManager(context);
        markAsRead();

	}

	private void initIntent() {
		intent = getIntent();
		// Falls back to 1 when the extra is missing; the value is only passed back in doBack's
		// result.
		position = intent.getIntExtra("position", 1);
		code = intent.getStringExtra("code");
		id = intent.getStringExtra("id");
        noticeType = intent.getStringExtra("noticeType");

		// The title is read from the extra named "noticeTile".
		title = intent.getStringExtra("noticeTile");
		content = intent.getStringExtra("noticeContent");
	}

	@Override
	public void initView() {
		contentView = (TextView) findViewById(R.id.publize_details_content);
		titleView = (TextView) findViewById(R.id.publize_detail_title);
		leftImgBtn = (ImageView) findViewById(R.id.top_left_imgBtn);
		leftImgBtn.setOnClickListener(new OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				doBack();
			}
		});
		topTitle = (TextView) findViewById(R.id.top_activity_name);
		topTitle.setText("公告详情");
		findViewById(R.id.top_right_btn).setVisibility(View.GONE);

	}

	@Override
	public void doBack() {
		// The toolbar back path returns the position with result 9001.
		Intent result = new Intent();
		result.putExtra("position", position);
		setResult(9001, result);
		super.doBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key also sets 9001, but its result carries no position.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent result = new Intent();
			setResult(9001, result);
		}
		return super.onKeyDown(keyCode, event);
	}

    private void markAsRead() {
        // Updates by id, unlike the list screen, which updates by code.
        NoticeDataManager dataMan = new NoticeDataManager(context);
        dataMan.updateNoticeState(MessageStatus.READED.getValue(), id);
        Logger.warn("PublizeDetailActivity", "pushApi readMessage begin");
        if (noticeType.equals("notice")) {
            PushServiceHelper.sendMessageToUser(
                    context,
                    UserSession.getDeviceId(context),
                    MessageType.NOTICE,
                    code,
                    MessageStatus.READED);
        }
        // Called for every notice type after the local update.
        PushNotifier.notifyNewNotice(context, false);
    }

	@Override
	public int getLayout() {
		return R.layout.activity_publize_detail;
	}

    @Override
    public void initData() {
    }

}
