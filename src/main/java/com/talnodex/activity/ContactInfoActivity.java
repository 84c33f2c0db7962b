/*
 * Shows one IM contact's profile: a header with avatar, name, level and message and call buttons,
 * above a two-page pager whose tabs switch between a basic-info fragment and a work-updates
 * fragment. The contact is identified by the login id passed in the launching intent. The header
 * is first filled from the application-wide friend cache. Then fetchFriendInfo posts a request,
 * stores the returned record through the DAO and both friend caches, and redraws the header on the
 * UI thread. Tab views, fragments and pager positions share one index, which both the click
 * handler and the page listener rely on.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.adapter.FragmentListPagerAdapter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.fragment.BaseFragment;
import com.talnodex.fragment.IMWorkPersonalFragment;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.sync.SyncCallback;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.widget.IndexViewPager;
import com.talnodex.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

@NickName("lxrzl")
public class ContactInfoActivity extends BaseActivity implements View.OnClickListener {

	private RoundedImageView headImage;
	private TextView nameText, topLeftText, phoneButton, levelText, messageButton;
	private TabWidget tabWidget;
	/**
	 * Login id read from the "im_contact_id" extra; it is the key into the friend cache and is
	 * passed to both fragments and to the network fetch.
	 */
	private String contactId;
	private IndexViewPager viewPager;
	private FragmentListPagerAdapter pagerAdapter;
	private FragmentManager fragmentManager;
	/**
	 * Filled in tab order, so fragments.get(i) is the page behind tabViews[i] and pager position
	 * i.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private View[] tabViews = new View[2];
	/**
	 * Fallback avatar resource chosen from the contact id, forwarded to ImageActivity when the
	 * head image is tapped.
	 */
	private int defaultAvatar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createIng();
	}

	@Override
	public void initData() {
		// Depends on initView having already read contactId from the intent; if it runs earlier,
		// the request is sent with a null login id.
		fetchFriendInfo(contactId);
	}

	@Override
	public void initView() {
		topLeftText = (TextView) (findViewById(R.id.top_left_text));
		topLeftText.setText("返回");
		((TextView) findViewById(R.id.top_right_text)).setVisibility(View.GONE);
		headImage = (RoundedImageView) findViewById(R.id.head_img);
		nameText = (TextView) findViewById(R.id.contact_name);
		levelText = (TextView) findViewById(R.id.tv_head_level);
		messageButton = (TextView) findViewById(R.id.iv_message);
		phoneButton = (TextView) findViewById(R.id.iv_phone);		

		Intent intent = getIntent();
		contactId = intent.getStringExtra("im_contact_id");
		defaultAvatar = IMHelper.getDefaultHeadRes(contactId);
		fragmentManager = getSupportFragmentManager();
		viewPager = (IndexViewPager) findViewById(R.id.viewpager);

		tabWidget = (TabWidget) findViewById(R.id.menus_tabwidget);
		tabWidget.setStripEnabled(false); // 把那条线干掉~
		// Index 0 builds the basic-info tab and fragment, index 1 the work-updates tab and
		// fragment; the same indices are reused in onClick and onPageSelected.
		for (int i = 0; i < 2; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.contact_info_tab, tabWidget, false);	
			TextView txt = (TextView) view.findViewById(R.id.tabbar_name);
			tabViews[i] = view;
			tabWidget.addView(view);
			view.setOnClickListener(this);
			
			if(i == 0){
				txt.setText("基本信息");	
				ContactInfoFragment fragment = new ContactInfoFragment();
				fragment.setLoginId(contactId);
				fragments.add(fragment);
			}else if(i == 1){
				txt.setText("工作动态");
				IMWorkPersonalFragment workPersonalFragment = new IMWorkPersonalFragment();
				workPersonalFragment.setUserId(contactId);
				// The work-updates page hides its own header because this activity already shows
				// the contact's header above the pager.
				workPersonalFragment.setHeaderHidden(true);
				fragments.add(workPersonalFragment);
			}
		}

		pagerAdapter = new FragmentListPagerAdapter(fragmentManager, fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageListener);
		// With a limit of 1 and only two pages, the page that is not shown is never destroyed, so
		// switching tabs does not rebuild either fragment.
		viewPager.setOffscreenPageLimit(1);
		tabWidget.setCurrentTab(0);

		// Draws whatever the cache already holds, so the header is filled before the network
		// response arrives; if the contact is not cached yet, the views keep their layout
		// defaults.
		refreshFriendViews();
		bindClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Redraws the header from the cached friend; it does nothing if the contact is not in the
	 * cache, and it is called again after a successful fetch.
	 */
	private void refreshFriendViews() {
		
		IMFriend friend = (IMFriend) SOSApplication.getInstance().getAllFriends().get(contactId);
		if (friend != null) {
			nameText.setText(friend.getName());
			// A null rank or "0" both show "LV1"; any other value is appended as is, so rank "3"
			// shows "LV3".
			levelText.setText(null == friend.getRank() ? "LV1": "LV" + ("0".equals(friend.getRank()) ? "1" : friend.getRank()));
			// When the contact hides their number, both buttons are removed. Otherwise messaging
			// is always shown, and the call button only when a telephone value exists.
			if ("1".equals(friend.getIsHiddenPhoneNo())) {
				phoneButton.setVisibility(View.GONE);
				messageButton.setVisibility(View.GONE);
			} else {
				phoneButton.setVisibility(TextUtils.isEmpty(friend.getTelephone()) ? View.GONE : View.VISIBLE);
				messageButton.setVisibility(View.VISIBLE);
			}

			// On the user's own profile the whole button row becomes INVISIBLE rather than GONE,
			// so it still takes up its layout space.
			if(UserSession.getLoginId().equals(friend.getLoginId())){
				findViewById(R.id.message_phone_layout).setVisibility(View.INVISIBLE);
			}
			
			SOSApplication.getGlobalImageLoader().displayImage(ImageUrlHelper.getImageUrl(friend.getHeadUrl()), headImage, ImageOptionsUtil.getHeadOptions(IMHelper.getDefaultHeadRes(friend.getLoginId())));
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Keeps the tab highlight in step with swipes; recordPage requires every page fragment
			// to be a BaseFragment.
			tabWidget.setCurrentTab(position);
			((BaseFragment) fragments.get(position)).recordPage();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	@Override
	public int getLayout() {
		return R.layout.contact_detail;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		// May be null when the contact is not cached; only the head-image and phone cases check
		// for this.
		IMFriend friend = (IMFriend) SOSApplication.getInstance().getAllFriends().get(contactId);
		// Tab views are matched by identity before the id switch, so a tab click never reaches the
		// switch.
		for (int i = 0; i < 2; i++) {
			if (view == tabViews[i]) {
				// Passing false jumps without animation; onPageSelected then updates the tab
				// highlight and records the page.
				viewPager.setCurrentItem(i, false);
				if(i == 0){
					UserTrackLogger.recordTitleClick("jbxx");
				}else if(i == 1){
					UserTrackLogger.recordTitleClick("gzdt");
				}
				return;
			}
		}
		switch (view.getId()) {
		case R.id.top_left_text:
			finish();
			UserTrackLogger.recordTitleClick("fh");
			break;
		case R.id.head_img:
			if (friend == null) {
				break;
			}
			String imgUrl = friend.getHeadUrl();
			Intent intent = new Intent(this, ImageActivity.class);
			intent.putExtra("img_url", imgUrl);
			intent.putExtra("default_img", defaultAvatar);
			startActivity(intent);
			break;
		case R.id.iv_message:
			Intent chatintent = new Intent(this, ChatActivity.class);
			chatintent.putExtra("userId", contactId);
			chatintent.putExtra("nick", nameText.getText().toString());
			startActivity(chatintent);
			
			UserTrackLogger.recordTitleClick("fxx");
			break;
		case R.id.iv_phone:
			if (friend == null) {
				break;
			}
			// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
			// call.
			Intent intentPhone = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + friend.getTelephone()));
			intentPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentPhone);
			
			UserTrackLogger.recordTitleClick("ddh");
			break;
		default:
			break;
		}

	}

	private void bindClickListeners() {
		topLeftText.setOnClickListener(this);
		headImage.setOnClickListener(this);
		messageButton.setOnClickListener(this);
		phoneButton.setOnClickListener(this);
	}

	/**
	 * Sends loginId and the session's enterprise code as one JSON string in the form field
	 * "userImReqStr". It returns the request handle, or null if building the JSON throws.
	 */
	public RequestHandle fetchFriendInfo( final String loginId ){
		HttpClient client = SOSApplication.getHttpClient();
		RequestHandle requestHandle = null;
		
		try {
			JsonObject2 jsonObject = new JsonObject2();
			jsonObject.put( "loginId", loginId );
			jsonObject.put( "entCode", UserSession.getEntCode() );
			
			Logger.debug("Test", "fetchIMFriendInfo request: userImReqStr=" + jsonObject.toString());
			RequestParams v = new RequestParams( "userImReqStr", jsonObject.toString() );
			// The handler only forwards the outcome to the SyncCallback; parsing and saving happen
			// in the callback below.
			requestHandle = client.post( context, AppConfig.getFriendInfoUrl(), v, new FriendInfoHandler(new SyncCallback() {	
				@Override
				public void SyncResult(final boolean isSuccess, final String msg) {
					// The callback may run off the main thread, and it touches views and the
					// shared caches, so its work is posted to the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Logger.debug("Test", "fetchIMFriendInfo SyncResult: isSuccess=" + isSuccess);
							// A failed request leaves the header showing the cached data, with
							// nothing shown to the user.
							if(isSuccess){
								try {
									JsonObject2 jsonObject = new JsonObject2( msg );									
									
									IMFriend friend = new IMFriend.IMFriendDao( context ).saveFriendJson( jsonObject );
									if( null != friend ){
										// The same friend object is indexed by login id and by
										// user code, so lookups through either map see the same
										// record.
										SOSApplication.getInstance().getAllFriends().put( friend.getLoginId(), friend);
										SOSApplication.getInstance().getUserCodeFriends().put(friend.getUserCode(), friend );
										Logger.debug( "IM", "cmd save friend: " + msg + " success" );
										
										refreshFriendViews();
									}
									else{
										Logger.debug( "IM", "cmd save friend: " + msg + " fail" );
									}
								} 
								catch (Exception e) {
									Logger.debug("IM", "SyncResult: "+ msg + " fail");
								}
							}
						}
					});
				}
			}));
		}
		catch(JsonException e){
			Logger.debug("Test", "fetchIMFriendInfo exception: " + Log.getStackTraceString(e));
		}
		
		return requestHandle;
	}
	
	/**
	 * Adapts ResponseHandler2 results to a SyncCallback: success passes the raw body, failure
	 * passes the error body.
	 */
	private final class FriendInfoHandler extends ResponseHandler2 {
		private SyncCallback callback = null;
		
		public FriendInfoHandler( SyncCallback callback ){
			super();
			this.callback = callback;
		}
		
		
		@Override
		public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
			Logger.debug("Test", "fetchIMFriendInfo fail: " + responseString + ", " + statusCode);
			
			if( null != callback ){
				callback.SyncResult(false, responseString);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String response) {
			try {				
				Logger.debug("Test", "fetchIMFriendInfo: " + response );
				if( null != callback ){
					callback.SyncResult(true, response);
				}
			} catch (Exception e) {
				Logger.debug("Test", "fetchIMFriendInfo exception: " + Log.getStackTraceString(e));
				e.printStackTrace();
				if( null != callback ){
					callback.SyncResult(false, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Created with the default constructor on the activity's thread, so messages are handled
	 * there; what selects the branch is msg.what.
	 */
	private Handler messageHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// This case expects msg.obj to be a String; the other listed cases only show a toast
			// from a string resource.
			case 417793:
				String value = (String)msg.obj;	
				handleImMessage(value);
				break;
			case 417796:{
				showToast(getResources().getString(R.string.log_in_no_net));
			}
				break;
			case 417794:{
				showToast(getResources().getString(R.string.log_in_time_out));
			}
				break;
			case 417795:{
				showToast(getResources().getString(R.string.log_in_net_error));
			}
			break;
			default:
				break;
			}
		};
		
	};
	
	/**
	 * Parses info, takes its "imData" member (or an empty string when absent) as a nested JSON
	 * object, and builds full image URLs from its ';'-separated "imageUrls" list.
	 */
	private void handleImMessage(String info) {
		Logger.debug("ContactInfoActivity", info);
		
		try {
			JsonObject2 jsonObject = new JsonObject2( info );
			
			String imData = jsonObject.has("imData") ? jsonObject.get("imData").toString() : "";
			JsonObject2 jsonObject2 = new JsonObject2( imData );
			String imageUrls = jsonObject2.optString("imageUrls");
			
			List<String> imageList = null;
			if( !"".equals(imageUrls) ){
				String[] imageArr = imageUrls.split(";");
				imageList = new ArrayList<String>();
				for(String str : imageArr){
					// For example, "a.jpg;b.jpg" becomes two entries, each prefixed with the image
					// server URL.
					imageList.add( AppConfig.getImageServerUrl() + str );
				}
			}
		} 
		catch (JsonException e) {
			e.printStackTrace();
		}
	}
	
	private void showToast(String value){
		Toast toast = Toast.makeText(this, value, Toast.LENGTH_SHORT);
		VdsAgent.showToast(toast);
	}
}
