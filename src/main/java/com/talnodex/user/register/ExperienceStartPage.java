/*
 * Shows an entry screen where a user picks an industry and either switches into a trial or demo
 * session or leaves it. onCreate builds the views, restores the last saved "code:name" industry
 * and, when online, fetches the industry list from the server into industryTexts and
 * industryCodeToText under industryLock. Picking an industry goes through showIndustryPicker,
 * onSelect, switchVersion and verifyExperienceLogin, and then handleLoginResponse rewrites the
 * session and opens LoadingActivity. The bottom button instead restores the official account,
 * closes the screen or opens PurchaseActivity, depending on the current mode.
 */
package com.talnodex.user.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.user.LogoutUtil;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.setting.PurchaseActivity;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.GesturePasswordUtil;
import com.talnodex.util.NetworkUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;
import com.talnodex.widget.MyVideoView;
import com.ixnofen.push.api.PushServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 体验版入口界面：选择行业并切换到体验版
 */
@NickName("qhtyb")
public class ExperienceStartPage extends UserTrackActivity implements View.OnClickListener, DialogHelper.OnItemSelectListener {

	/**
	 * Tag for Logger calls; it is also why network-callback errors are logged rather than thrown.
	 */
	private String logTag = ExperienceStartPage.class.getSimpleName();
	
	/**
	 * View references are filled once by the init methods called from onCreate, and every later
	 * method assumes they are non-null.
	 */
	private ViewFlow viewFlow;
	private ImageView backImage;
	private TextView  topCallBackView;
	private RelativeLayout selectLayout;
	
	private Button topRightButton;
	private TextView topActivityName;
	
	private TextView topButton;
	private TextView bottomButton;

	private TextView selectView;
	
	private MyVideoView videoView;
	private ImageView   playImage;
	
	//是否已处于体验或演示模式
	private boolean isExperienceMode;
	//账号
	private String account;
	//行业列表
	private List<String> industryList = new ArrayList<String>();
	/**
	 * Server results written by loadIndustryList's callback; showIndustryPicker copies these
	 * references into industryList and industryMap, which the picker and onSelect then read. Null
	 * until a successful load.
	 */
	private List<String> industryTexts;
	/**
	 * Guards the swap of industryTexts and industryCodeToText between the network callback and
	 * showIndustryPicker.
	 */
	private final Object industryLock = new Object();
	//行业代码和文本的映射
	private Map<String, String> industryMap = new HashMap<>();
	/**
	 * Maps server CODE to TEXT; a repeated CODE keeps only its last TEXT, while industryTexts
	 * keeps every entry.
	 */
	private Map<String, String> industryCodeToText;
	
	/**
	 * Code and display name of the chosen industry; switchVersion refuses to continue while the
	 * code is empty.
	 */
	private String industryCode;
	private String industryName;
	//邀请码
	private String invitationCode;
	
	/**
	 * Index preselected in the picker; stays -1 until the list loads, and also when the saved name
	 * is not in the loaded list.
	 */
	private int selectedIndex = -1;
	
	/**
	 * The mode is fixed once here, so button labels, request account and bottom-button behaviour
	 * do not change while the screen is open. In trial or demo mode the official account is used,
	 * so the list URL and login request are sent for that account rather than the current session
	 * account.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experience_start_page);
		isExperienceMode = AppConfig.isExperienceUser() || AppConfig.isDemoUser();
		if(isExperienceMode){
			account = UserSession.getOfficialAccount();
		}else{
			account = UserSession.getAccount();
		}
		
		invitationCode = getIntent().getStringExtra("invitationCode");
		initViews();
	}

	private void initViews() {
		initTopBar();
		initBannerAndVideo();
		initSelectAndButtons();
	}
	
	/**
	 * The banner uses BannerAdapter starting at page 0. The bundled raw video loops because
	 * onCompletion restarts it, and on a playback error the static playImage replaces the hidden
	 * video.
	 */
	private void initBannerAndVideo() {
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        viewFlow.setAdapter(new BannerAdapter(this), 0);
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);
        
        videoView = (MyVideoView) findViewById(R.id.videoPlayer);
        playImage = (ImageView) findViewById(R.id.playimg);
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.start();
			}
		});
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				
			}
		});
        String uri = "android.resource://" + getPackageName() + "/" + R.raw.video;
        videoView.setVideoURI(Uri.parse(uri));
        videoView.setScaleMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				playImage.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				return false;
			}
		});
	}
	
	/**
	 * Restarts the looping video each time the screen returns to the foreground, not only on first
	 * display.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		videoView.start();
	}
	
	/**
	 * restoreSavedIndustry needs selectView to be assigned first, so the order of these two steps
	 * matters. Labels depend on isExperienceMode, although both modes wire the same click
	 * handlers.
	 */
	private void initSelectAndButtons() {
		selectLayout = (RelativeLayout) findViewById(R.id.selectlayout);
		selectLayout.setOnClickListener(this);
		selectView = (TextView) findViewById(R.id.selectView);
		selectView.setOnClickListener(this);
		
		restoreSavedIndustry();
		
		topButton = (TextView) findViewById(R.id.topbutton);
		bottomButton = (TextView) findViewById(R.id.bottombutton);
		topButton.setOnClickListener(this);
		bottomButton.setOnClickListener(this);
		if(isExperienceMode){
			topButton.setText("进入体验模式");
			bottomButton.setText("返回正式版");
		}else{
			topButton.setText("立即体验");
			bottomButton.setText("开通正式版");
		}
	}
	
	/**
	 * 恢复保存的行业选择，并在联网时加载行业列表
	 */
	private void restoreSavedIndustry() {
		// The saved value has the form written by handleLoginResponse, for example
		// "industry_type_yy:医药", which gives code industry_type_yy and name 医药. The catch keeps a
		// malformed value from stopping onCreate. The list is only requested when checkNetwork
		// passes; otherwise the picker falls back to its built-in list.
		try {
			String savedValueString = UserSession.getSavedIndustry();
			Logger.info(logTag, "savedValueString = " + savedValueString);
			if(!TextUtils.isEmpty(savedValueString)){
				String[] vals = savedValueString.split(":");
				String code = vals[0];
				String text = vals[1];
				if(!TextUtils.isEmpty(code)){
					industryCode = code;
					industryName = text;
					if(selectView != null){
						selectView.setText(industryName);
					}
				}
			} else {
				if (AppConfig.isDemoUser()) {
					selectView.setText("选择行业");
				} else if (AppConfig.isNewUser()) {
					selectView.setText("选择行业");
				}
			}
			if(checkNetwork()){
				loadIndustryList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The account is appended straight to the configured URL, so that URL must already end ready
	 * for a query parameter.
	 */
	private void loadIndustryList(){
		String url = AppConfig.getIndustryListUrl() + "account=" + account;
		SOSApplication.getAppDataHolder().get(ExperienceStartPage.this, url, new ResponseHandler2() {
			// Only result "0" counts as success; any other result, an empty body or a parse error
			// shows the same failure toast. The finally block makes every path through onSuccess
			// dismiss the progress dialog.
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				try {
					if(TextUtils.isEmpty(content)){
						runOnUiThread(new Runnable() {
							public void run() {
								ToastUtil.show(ExperienceStartPage.this, "获取行业类型失败");
							}
						});
					} else{
						JSONObject json = new JSONObject(content);
						String result = json.getString("result");
						if ("0".equals(result)) {
							JSONArray array = json.getJSONArray("data");
							int size = array.length();
							// Both collections are built fresh and published inside the lock, so
							// showIndustryPicker sees either the old pair or the complete new one.
							synchronized (industryLock) {
								industryTexts = new ArrayList<String>();
								industryCodeToText = new HashMap<>();
								for (int i = 0; i < size; i++) {
									JSONObject obj = array.getJSONObject(i);
									String text = obj.getString("TEXT");
									industryTexts.add(text);
									industryCodeToText.put(obj.getString("CODE"), text);
								}
								// Matches the restored name against the new texts, so the picker
								// opens on the saved industry when it is present.
								selectedIndex = industryTexts.indexOf(industryName);
							}
						} else{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ToastUtil.show(ExperienceStartPage.this, "获取行业类型失败");
								}
							});
						}
					}
				} catch (Exception e) {
					Logger.error(logTag, Log.getStackTraceString(e));
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.show(ExperienceStartPage.this, "获取行业类型失败");
						}
					});
				} finally {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideProgress();
						}
					});
				}
			}
			
			// Failure only shows a toast; the picker will then use its fallback industries.
			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.show(ExperienceStartPage.this, "获取行业类型失败");
						hideProgress();
					}
				});
			}
		});
	}

	/**
	 * The right button is hidden but still takes up layout space; both the back text and the back
	 * icon close the screen through onClick.
	 */
	private void initTopBar() {
		topRightButton = (Button) findViewById(R.id.top_right_btn);
		topRightButton.setVisibility(View.INVISIBLE);
		
		topActivityName = (TextView) findViewById(R.id.top_activity_name);
		topActivityName.setText("蓝海助手");
		
		topCallBackView = (TextView) findViewById(R.id.top_activity_call_back);
		topCallBackView.setOnClickListener(this);
		
		backImage = (ImageView) findViewById(R.id.back);
		backImage.setOnClickListener(this);
	}

	/**
	 * The select row, its text and the top button all open the same picker; only the logged event
	 * differs between the two modes.
	 */
	@Override
	public void onClick(View v) {
		if(v==topCallBackView||v==backImage){
			// 返回
			UserTrackLogger.logEvent("fh");
			finish();
		}else if(v==selectLayout||selectView==v){
			// 选择行业
			showIndustryPicker(selectedIndex);
		}else if(v==topButton){
			// 立即体验或进入体验模式
			if (isExperienceMode) {
				UserTrackLogger.logEvent("jrtyms");
			} else {
				UserTrackLogger.logEvent("ljty");
			}
			showIndustryPicker(selectedIndex);
		}else if(v==bottomButton){
			// 返回正式版或开通正式版
			if (isExperienceMode) {
				UserTrackLogger.logEvent("fhzsb");
			} else {
				UserTrackLogger.logEvent("ktzsb");
			}
			handleEnterAction();
		}
	}
	
	/**
	 * Bottom-button action. Outside trial or demo mode it opens PurchaseActivity without finishing
	 * this screen.
	 */
	private void handleEnterAction(){
		if (isExperienceMode) {
			// Only a trial user is logged out and switched back to the official account; a demo
			// user just closes the screen.
			if (AppConfig.isExperienceUser()) {
				LogoutUtil.logout(getApplicationContext(), true);
				// Both branches make the official account active again, reapply its stored config,
				// enable push and log into IM. They differ in login mode and the official-mode
				// flag, depending on whether an official account exists.
				if (AppConfig.hasOfficialAccount()) {
					UserSession.setLoginMode(2);
					UserSession.setAccount(UserSession.getOfficialAccount());
					UserSession.setOfficialMode(true);
					UserInfo userInfo = (new UserInfo.UserInfoBuilder(this)).build(UserSession.getOfficialUserId());
					if(userInfo != null) {
						new ConfigHandler(getApplicationContext()).applyConfigData(userInfo.getConfData());
					}
					PushServiceHelper.setPermission(this, true);
					DataSyncManager.loginIm(UserSession.getImAccount(), UserSession.getImPassword(), this);
				} else {
					UserSession.setLoginMode(3);
					PushServiceHelper.setPermission(this, true);
					UserSession.setAccount(UserSession.getOfficialAccount());
					UserSession.setOfficialMode(false);
					UserInfo userInfo = (new UserInfo.UserInfoBuilder(this)).build(UserSession.getOfficialUserId());
					if(userInfo != null) {
						new ConfigHandler(getApplicationContext()).applyConfigData(userInfo.getConfData());
					}
					DataSyncManager.loginIm(UserSession.getImAccount(), UserSession.getImPassword(), this);
				}
				// Finishing after starting LoadingActivity keeps this screen off the back stack
				// once the session has changed.
				startActivity(new Intent(this, LoadingActivity.class));
				finish();
			} else {
				finish();
			}
		}else {
			startActivity(new Intent(this, PurchaseActivity.class));
		}
	}
	
	/**
	 * Runs after a pick in onSelect. If the saved code equals the new one, the screen just closes
	 * without a server call.
	 */
	private void switchVersion() {
		if(TextUtils.isEmpty(industryCode)){
			ToastUtil.show(this, "请选择行业");
			return;
		}
		String savedValueString = UserSession.getSavedIndustry();
		Logger.info(logTag, "savedValueString = " + savedValueString);
		if(!TextUtils.isEmpty(savedValueString)){
			String[] vals = savedValueString.split(":");
			String code = vals[0];
			String text = vals[1];
			if(!TextUtils.isEmpty(code)){
				if(code.equals(industryCode)){
					finish();
					return;
				}
			}
		}
		// Both modes send the same verification request; only the progress text differs. Offline,
		// checkNetwork shows a toast and nothing is sent.
		if (isExperienceMode) {
			if(checkNetwork()){
				verifyExperienceLogin();
				showProgress("正在切换到演示版...", false);
			}
		} else {
			if(checkNetwork()){
				verifyExperienceLogin();
				showProgress("正在切换到体验版...", false);
			}
		}
	}

	/**
	 * Returns false and shows a toast whenever NetworkUtil reports a type below 2.
	 */
	private boolean checkNetwork(){
		boolean isOk = true;
		int t = NetworkUtil.getNetworkType(this);
		if (t < 2) {
			ToastUtil.show(this, "请检查网络");
			isOk = false;
		}
		return isOk;
	}
	
	/**
	 * 显示体验版行业选择
	 */
	private void showIndustryPicker(int selected) {
		// Copies references, not contents, so onDestroy's clear() also empties the server lists
		// that were shown.
		synchronized (industryLock) {
			industryList = industryTexts;
			industryMap = industryCodeToText;
		}
		// With no server data, four built-in industries are shown so a choice is still possible.
		if(industryList == null || industryList.size() < 1){
			industryList = new ArrayList<String>();
			industryMap = new HashMap<>();
			industryList.add("快消");
			industryMap.put("industry_type_kx", "快消");
			industryList.add("医药");
			industryMap.put("industry_type_yy", "医药");
			industryList.add("农牧");
			industryMap.put("industry_type_nm", "农牧");
			industryList.add("建材");
			industryMap.put("industry_type_jc", "建材");
			
			selectedIndex = 0;
		}
		// Shows a single-choice dialog whose result comes back to onSelect with the chosen
		// position.
		DialogHelper.getInstance(this).showSingleChoice("您的行业", selected, industryList, ExperienceStartPage.this);
	}

	/**
	 * Ignores the pick when the name or its code cannot be found. Otherwise it updates the label
	 * and index and continues straight into switchVersion.
	 */
	@Override
	public void onSelect(int position) {
		try {
			if(industryList != null && industryList.size() > 0){
				industryName = industryList.get(position);
				if(!TextUtils.isEmpty(industryName)){
					UserTrackLogger.logEvent(industryName);
					industryCode = findIndustryCode(industryName);
					if(!TextUtils.isEmpty(industryCode)){
						if(selectView != null){
							selectView.setText(industryName);
						}
						selectedIndex = position;
						switchVersion();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据行业名称查找行业代码
	 */
	private String findIndustryCode(String industryName){
		// Reverse lookup by linear scan over the map values; returns the first key whose text
		// matches.
		if(!TextUtils.isEmpty(industryName)){
			for (Map.Entry<String, String> iter : industryMap.entrySet()) {
				String value = iter.getValue();
				if(value != null){
					if(value.equals(industryName)){
						return iter.getKey();
					}
				}
			}
		}
		// An empty result tells onSelect the name has no code, and the selection is then dropped.
		return "";
	}
	
	/**
	 * 切换到体验版之前先验证一下
	 */
	private void verifyExperienceLogin(){
		// Sends the account, device id, chosen industry, a config-sync flag and any invitation
		// code from the launching intent. They go as one JSON string in the userLoginReqStr form
		// field.
		String url = AppConfig.getExperienceLoginUrl();
		
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("account", account);
			jobj.put("deviceId", DeviceInfo.getDeviceId(this));
			jobj.put("industryType", industryCode);
			jobj.put("isSyncConfig", "1");
			jobj.put("invitationCode", invitationCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.info(logTag, "体验版登录验证 url=" + url);
		HttpClient httpClient = SOSApplication.getAppDataHolder();
		RequestParams rp = new RequestParams();
		rp.put("userLoginReqStr", jobj.toString());
		// Both callbacks dismiss the progress dialog that switchVersion shows right after this
		// call.
		httpClient.post(this, url, rp, new ResponseHandler2() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Logger.info(logTag, "statusCode = " + statusCode);
				if (TextUtils.isEmpty(responseString)) {
					ToastUtil.show(ExperienceStartPage.this, "验证失败");
				} else {
					handleLoginResponse(responseString);
				}
				hideProgress();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				ToastUtil.show(ExperienceStartPage.this, "验证失败");
				hideProgress();
			}
		});
	}
	
	/**
	 * 体验版登录验证的响应
	 */
	protected void handleLoginResponse(String responseString) {
		// On result "0" with a non-empty data.account, the new account replaces the current
		// session: the old one is logged out only if logged in. Any other result shows the
		// server's desc text; JSON errors are only printed.
		try {
			JSONObject responseObject = new JSONObject(responseString);
			String result = responseObject.getString("result");
			if (result.equals("0")) {
				JSONObject data = responseObject.getJSONObject("data");
				if(data.has("account")){
					String account = data.getString("account");
					if(!TextUtils.isEmpty(account)){
						if (AppConfig.isLoggedIn()) {
							LogoutUtil.logout(getApplicationContext(), true);
						}
						UserSession.setAccount(account);
						UserSession.setOfficialMode(false);
						// Login mode is set from the first AppConfig check that matches; if none
						// match, the previous mode stays.
						if (AppConfig.isInvitedUser()) {
							UserSession.setLoginMode(5);
						} else if (AppConfig.isTrialUser()) {
							UserSession.setLoginMode(4);
						} else if (AppConfig.isNewUser()) {
							UserSession.setLoginMode(1);
						}
						// Gesture unlock is turned off and the industry is saved as "code:name",
						// the format restoreSavedIndustry and switchVersion split on ':'.
						GesturePasswordUtil util = new GesturePasswordUtil();
						util.setGestureEnabled(this, false);
						//保存行业选择情况
						UserSession.saveIndustry(industryCode + ":" + industryName);
	
						// User info is stored from the whole response, and its config, tracking
						// user, owner flag and department are applied before the IM record is
						// written and loading starts.
						UserInfo userInfo = UserInfo.saveUserInfo(this, account, responseObject);
						if(userInfo != null) {
							new ConfigHandler(getApplicationContext()).applyConfigData(userInfo.getConfData());
							UserTrackLogger.setUser(userInfo.getEntCode(), userInfo.getAccount(),
									"qhtyb", UserSession.getAccount());
							UserSession.setIsOwner(userInfo.getIsOwner());
							UserSession.setDeptCode(userInfo.getDptCode());
						}
						saveImFriend(account);
						goToLoading();
					}
				}
			} else {
				ToastUtil.show(this, responseObject.getString("desc"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens LoadingActivity and removes this screen from the back stack.
	 */
	private void goToLoading(){
		startActivity(new Intent(this, LoadingActivity.class));
		finish();
	}
	
	/**
	 * Records the new account as the login account, then stores an IM contact built from that
	 * account's saved user info and the current login id.
	 */
	private void saveImFriend(String account){
		UserSession.setLoginAccount(account);
		UserInfo userInfo = (new UserInfo.UserInfoBuilder(this)).build(account);
		IMFriend im = new IMFriend();
		im.setLoginId(UserSession.getLoginId(this));
		im.setDepartment(userInfo.getDptName());
		im.setName(userInfo.getEmpName());
		im.setHeadUrl(userInfo.getHeaderUrl());
		new IMFriend.IMFriendDao(this).saveOrUpdateFriend(im);
	}
	
	/**
	 * Clears the picker collections and releases the video player before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		//释放资源
		if(industryList != null){
			industryList.clear();
			industryList = null;
		}
		if(industryMap != null){
			industryMap.clear();
			industryMap = null;
		}
		if(videoView != null){
			videoView.release();
		}
		super.onDestroy();
	}

	/**
	 * Uses the parent activity when this one is embedded, so the shared DialogHelper dialog is
	 * attached to the visible window.
	 */
	public void showProgress(String strMessage, boolean canCancle) {
		Activity progressActivity = this;
		if (getParent() != null) {
			progressActivity = getParent();
		}
		DialogHelper.getInstance(progressActivity).showProgress("请稍候...", strMessage);
		DialogHelper.getInstance(progressActivity).setCancelable(canCancle);
	}

	/**
	 * Must resolve the same activity as showProgress, or the dialog opened there would not be the
	 * one dismissed.
	 */
	public void hideProgress() {
		Activity progressActivity = this;
		if (getParent() != null) {
			progressActivity = getParent();
		}
		DialogHelper.getInstance(progressActivity).dismissProgress();
	}
	
	
	/**
	 * Supplies three banner pages, each drawn with the image and background colour at the same
	 * index.
	 */
	private class BannerAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private final int[] banners = {R.drawable.experience_banner_1, 
		        				R.drawable.experience_banner_2, 
		        				R.drawable.experience_banner_3};
		private final int[] bgColors = {Color.parseColor("#50a2ff"), 
										 Color.parseColor("#66d0f0"), 
										 Color.parseColor("#8055ff")};
		public BannerAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		

		@Override
		public int getCount() {
			return banners.length;
		}

		/**
		 * getCount is 3, so the modulo only matters if ViewFlow asks for a larger position; for
		 * example position 4 maps to the second entry.
		 */
		@Override
		public Object getItem(int position) {
			return position % banners.length;
		}

		@Override
		public long getItemId(int position) {
			return position % banners.length;
		}

		/**
		 * Reuses convertView when possible and only inflates a new item layout when it is null.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.viewflow_image_item, null);
			}
			((LinearLayout)view.findViewById(R.id.rootLayout))
						.setBackgroundColor(bgColors[position%bgColors.length]);	
		
			((ImageView)view.findViewById(R.id.imgView)).setImageResource(banners[position%banners.length]);
			// Returns the same view object it was given or inflated, now showing the image and
			// background for this position.
			return view;
			}
		}
	
}
