/*
 * Basic-info page of the contact screen: shows the department, position, phone and email of the
 * friend whose login id the host set, and lets the user dial, text or email that friend. Each
 * lookup reads the application friend cache again. Values saved there after a fetch appear only
 * when refreshInfo runs again.
 */
package com.talnodex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.fragment.BaseFragment;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

/**
 * 联系人详情页面--基本信息
 *
 */

public class ContactInfoFragment extends BaseFragment implements View.OnClickListener {

	private TextView departmentText, positionText, phoneText, emailText;
	private RelativeLayout phoneRow;
	/**
	 * Must be set through setLoginId before onCreateView, because view setup and every lookup key
	 * on it.
	 */
	private String loginId;
	public static String TAG = "ContactInfoFragment";
	
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_info, container , false);
		initViews( view );
		// Fills the views as soon as they exist, so the page shows cached data at once.
		loadInfo();
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	private void initViews(View view) {		
		
		departmentText = (TextView) view.findViewById(R.id.department);
		positionText = (TextView) view.findViewById(R.id.position);
		phoneText = (TextView) view.findViewById(R.id.phone);
		emailText = (TextView) view.findViewById(R.id.mail);
		phoneRow = (RelativeLayout) view.findViewById(R.id.rl_tel);
		View smsButton = view.findViewById(R.id.btn_sms);
		smsButton.setOnClickListener(this);
		
		View phoneButton = view.findViewById(R.id.btn_phone);
		phoneButton.setOnClickListener(this);
		
		View mailButton = view.findViewById(R.id.btn_email);
		// If reading the cache throws, a blank friend carrying only the login id is used instead;
		// a missing entry simply leaves friend null.
		IMFriend friend = null;
		try {
			friend = (IMFriend) SOSApplication.getInstance().getAllFriends().get(loginId);
		}
		catch (Exception e) {
			friend = new IMFriend();
			friend.setLoginId(loginId);
		}
		// The email button is hidden when there is no friend or the email is empty, so onClick
		// only gets btn_email when an address existed at setup.
		if (friend != null && !TextUtils.isEmpty(friend.getEmail()))
			mailButton.setOnClickListener(this);
		else
			mailButton.setVisibility(View.GONE);
	}

	private void loadInfo() {
		refreshInfo();
	}
	
	/**
	 * Public so the page can be filled again after the cache changes; it does nothing when the
	 * friend is absent.
	 */
	public void refreshInfo(){
		IMFriend friend = null;
		try {
			friend = (IMFriend) SOSApplication.getInstance().getAllFriends().get(loginId);
		}
		catch (Exception e) {
			friend = new IMFriend();
			friend.setLoginId(loginId);
		}
		
		if (null != friend) {

			departmentText.setText(friend.getDepartment());
			positionText.setText(friend.getPosition());
			
			emailText.setText(friend.getEmail());
			phoneText.setText(friend.getTelephone());
			// Only the exact string "1" hides the phone row; any other value, including null,
			// shows it.
			if ("1".equals(friend.getIsHiddenPhoneNo())){
				phoneRow.setVisibility(View.GONE);
			}else{
				phoneRow.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		IMFriend friend = null;
		try {
			// The friend is looked up again on each click, so actions use the current cache entry,
			// not the one from setup.
			friend = (IMFriend) SOSApplication.getInstance().getAllFriends().get(loginId);
		}
		catch (Exception e) {
			friend = new IMFriend();
			friend.setLoginId(loginId);
		}
		switch (view.getId()) {
		case R.id.btn_phone:
			UserTrackLogger.recordTitleClick("tel");
			if (friend == null)
				break;
			// Opens the dialer with the number filled in; the call itself is left to the user.
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + friend.getTelephone()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			break;
		case R.id.btn_email:
			UserTrackLogger.recordTitleClick("email");
			// EXTRA_EMAIL takes an array of recipient addresses, so the single address is wrapped
			// in one.
			String[] mailAddress = { friend.getEmail() };
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, mailAddress);
			startActivity(Intent.createChooser(i, "需要配置电子邮件程序"));
			break;
		case R.id.btn_sms:
			UserTrackLogger.recordTitleClick("msg");
			if (friend == null)
				break;
			// The "smsto:" URI opens an SMS composer addressed to the friend's telephone.
			Intent smsIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("smsto:" + friend.getTelephone()));
			startActivity(smsIntent);
			break;
		default:
			break;
		}
	}	
}
