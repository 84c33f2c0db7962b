/*
 * Hosts the contacts fragment and configures it from the launching intent's start_mode: 0 browses
 * contacts, 1 picks a contact to forward a message to, and 2 picks an employee within a
 * department. onCreate reads the extras each mode needs, passes them to the fragment, then labels
 * the top bar to match the mode.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.fragment.ContactFragment;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

@NickName("zxyg")
public class ContactActivity extends BaseActivity{
	
	private String srcMessageId;
	private String departmentCode;
	private EMMessage forwardMessage;
	// 启动模式：0 通讯录，1 选择联系人，2 选择员工
	private int startMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.talnodex.sales.R.layout.activity_contacts);
		ContactFragment contactFragment = (ContactFragment) getSupportFragmentManager().findFragmentById(R.id.id_fragment_contacts);
		// A missing start_mode defaults to 0; extras that the current mode does not read stay null
		// and are still passed to the fragment.
		startMode = getIntent().getIntExtra("start_mode", 0);
		if(startMode == 1){
			srcMessageId = getIntent().getStringExtra("src_message_id");
			// Forwarding prefers a message id; the full parcelled message is read only when no id
			// was sent.
			if(srcMessageId == null){
				forwardMessage = (EMMessage)getIntent().getParcelableExtra("forward_message");
			}
		}else if(startMode == 2){
			departmentCode = getIntent().getStringExtra("department_code");
		}
		contactFragment.setMode(startMode);
		contactFragment.setForwardMsgId(srcMessageId);
		contactFragment.setForwardMessage(forwardMessage);
		contactFragment.setOrgCode(departmentCode);
		setupTopBar();
	}
	

	/**
	 * 设置顶栏
	 */
	private void setupTopBar() {
		TextView tv_actName = (TextView) findViewById(R.id.top_activity_name);
		TextView tv_back = (TextView) findViewById(R.id.top_left_text);
		TextView tv_batchpost = (TextView) findViewById(R.id.top_right_text);
		tv_batchpost.setVisibility(View.GONE);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				finish();
				UserTrackLogger.recordTitleClick("fh");
			}
		});
		// A mode other than 0, 1 or 2 leaves the title and back text as the layout sets them.
		if(startMode == 0){
			tv_actName.setText("通讯录");
			tv_back.setText("返回");
		}else if(startMode == 1){
			tv_actName.setText("选择联系人");
			tv_back.setText("取消");
		}else if(startMode == 2){
			tv_actName.setText("选择员工");
			tv_back.setText("返回");
		}
	}

}
