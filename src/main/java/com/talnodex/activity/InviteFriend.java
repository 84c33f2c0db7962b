/*
 * Shows the user's invitation code and the people who joined with it, and lets the user share the
 * code. loadData fires two independent POSTs that carry the same body (entCode plus the device id
 * from getImeiForInvite) under the form key userImReqStr. Their callbacks fill phoneList or
 * inviteCode and post what-codes 1, 2 or 3 to the handler, which refreshes the list or the
 * description text. The handler's inviteCodeFailed flag decides whether tapping the description
 * retries the code request. The invite button shares only once inviteCode is non-empty.
 */
package com.talnodex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.IMHelper;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于使用本应用手机的人员显示
 */
@NickName(value = "yq")
public class InviteFriend extends UserTrackActivity {

	private TextView goBackButton;

	private TextView inviteButton;// 邀请按钮
	private TextView inviteDesc;// 描述信息
	private ListView friendListView;
	private TextView noInviteFriendView;// 暂无邀请好友

	private String logTag = "InviteFriend";

	private FriendAdapter adapter;

	/**
	 * This same list instance is handed to the adapter, so phones appended by the friends callback
	 * appear after notifyDataSetChanged.
	 */
	private List<String> phoneList = new ArrayList<String>();
	/**
	 * Stays null until the code request succeeds. It is assigned even when the server returns an
	 * empty value.
	 */
	private String inviteCode;// 邀请码，默认为空

	/**
	 * Set by handler case 3 and cleared by case 2. While true, tapping the description resends the
	 * code request.
	 */
	private boolean inviteCodeFailed = false;// 获取邀请码失败，点击重试

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitefriend);
		initViews();
		loadData();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {

		inviteButton = (TextView) this.findViewById(R.id.invitebutton);
		inviteDesc = (TextView) this.findViewById(R.id.invitedesc);
		goBackButton = (TextView) this.findViewById(R.id.go_back);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("fh");
				InviteFriend.this.finish();
			}
		});

		inviteDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);

				// Taps on the description do nothing unless the last code request failed.
				if (inviteCodeFailed) {
					loadInviteCode();
				}

			}
		});

		friendListView = (ListView) this.findViewById(R.id.invitefriendlist);
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("yqty");


				// A null or empty code only shows a toast. Otherwise the code is embedded in the
				// shared text, e.g. code "AB12" gives "邀请码是AB12  ".
				if (TextUtils.isEmpty(inviteCode)) {
					Toast toast = Toast.makeText(InviteFriend.this, "需要获取到邀请码", Toast.LENGTH_SHORT);
					if (toast instanceof Toast) {
						VdsAgent.showToast(toast);
					} else {
						toast.show();
					}
				} else {

					DensityUtil.share(InviteFriend.this,
							"解决销售最头疼的问题，快来使用蓝帆助手", "",
							"邀请码是" + inviteCode + "  ", "", "", "", "", "");
				}

			}
		});
		// The adapter shares phoneList itself rather than a copy.
		adapter = new FriendAdapter(phoneList);
		friendListView.setAdapter(adapter);
		noInviteFriendView = (TextView) findViewById(R.id.no_invite_friend);
	}

	// 加载所需数据
	private void loadData() {
		loadInviteCode();// 加载邀请码
		loadInviteFriends();// 加载邀请人员名单
	}

	// 加载邀请人员名单
	private void loadInviteFriends() {
		JSONObject userImReq = new JSONObject();
		String mImei = getImeiForInvite();
		String entCode = UserSession.getEntCode();
		try {
			userImReq.put("entCode", entCode);
			userImReq.put("deviceId", mImei);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient httpClient = SOSApplication.getAppDataHolder();
		RequestParams params = new RequestParams();
		params.put("userImReqStr", userImReq.toString());
		httpClient.post(InviteFriend.this,AppConfig.getInviteFriendsUrl(),
				params, new ResponseHandler2() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						try {
							if (TextUtils.isEmpty(responseString)) {
								Log.e(logTag, "responseString 为空");
								// An empty body is thrown so that the catch below logs it as a
								// data error.
								throw new Exception();
							}
							JSONObject jsonObject = new JSONObject(
									responseString);
							if (jsonObject != null) {
								JSONArray imDataArr = jsonObject
										.getJSONArray("imData");
								if (imDataArr != null) {
									int len = imDataArr.length();
									for (int i = 0; i < len; i++) {
										JSONObject obj = imDataArr
												.getJSONObject(i);
										if (obj != null) {
											// Rows without a "phone" field are skipped.
											if (obj.has("phone")) {
												// Phones are appended without checking for
												// duplicates, so a second run of this request would
												// list everyone twice.
												phoneList.add(obj.getString("phone"));
											}
										}
									}
									// Message 1 is posted, and the empty-state view hidden, only
									// when at least one phone was collected. Otherwise the
									// empty-state view keeps its layout visibility.
									if (phoneList.size() > 0) {
										if (handler != null) {
											handler.sendEmptyMessage(1);
											noInviteFriendView.setVisibility(View.INVISIBLE);
										}
									}
								}
							}

						} catch (Exception e) {
							Logger.error(logTag, "获取邀请人员列表,数据出错");
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Logger.error(logTag, "获取邀请人员列表失败");
					}
				});
	}

	private void loadInviteCode() {
		// A loading text is shown first. Handler case 2 or 3 later replaces it.
		inviteDesc.setText("正在获取邀请码...");

		JSONObject userImReq = new JSONObject();
		String mImei = getImeiForInvite();
		String entCode = UserSession.getEntCode();

		try {
			userImReq.put("entCode", entCode);
			userImReq.put("deviceId", mImei);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient httpClient = SOSApplication.getAppDataHolder();
		RequestParams params = new RequestParams();
		params.put("userImReqStr", userImReq.toString());

		httpClient.post(InviteFriend.this,AppConfig.getInviteCodeUrl(),
				params, new ResponseHandler2() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						try {
							if (TextUtils.isEmpty(responseString)) {
								Log.e(logTag, "responseString 为空");
								if (handler != null) {
									handler.sendEmptyMessage(3);
								}
							}
							JSONObject jsonObject = new JSONObject(
									responseString);

							if (jsonObject != null) {
								// getString throws if "imData" is missing, and the catch treats
								// that like a failed request by posting 3.
								inviteCode = jsonObject.getString("imData");
								if (TextUtils.isEmpty(inviteCode)) {
									Logger.error(logTag, "获取邀请码为空");

									if (handler != null) {
										handler.sendEmptyMessage(3);
									}

								} else {

									if (handler != null) {
										handler.sendEmptyMessage(2);
									}
								}
							}

						} catch (Exception e) {
							Logger.error(logTag, "获取邀请码,数据出错");
							if (handler != null) {
								handler.sendEmptyMessage(3);
							}
							e.printStackTrace();
						}
					}

					// A transport failure is logged and posts 3, which turns on retry.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {

						Logger.error(logTag, "获取邀请码失败");
						if (handler != null) {
							handler.sendEmptyMessage(3);
						}
					}

				});
	}

	/**
	 * Caches the row's views so getView does not look them up again for recycled rows.
	 */
	static class FriendViewHolder {
		private ImageView headImage;
		private TextView messageText;
	}

	class FriendAdapter extends BaseAdapter {

		private List<String> phones = new ArrayList<String>();

		public FriendAdapter(List<String> phones) {
			this.phones = phones;
		}

		public void setPhones(List<String> phones) {
			this.phones = phones;
		}

		@Override
		public int getCount() {
			return phones.size();
		}

		@Override
		public Object getItem(int position) {
			return phones.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			FriendViewHolder holder = null;
			// A new row view gets a holder stored in its tag. A recycled row reads the holder back
			// from that tag.
			if (convertView == null) {
				holder = new FriendViewHolder();
				convertView = LayoutInflater.from(InviteFriend.this).inflate(
						R.layout.invitefriendlistitem, null);
				holder.headImage = (ImageView) convertView
						.findViewById(R.id.friendheadimg);
				holder.messageText = (TextView) convertView
						.findViewById(R.id.friendmsg);
				convertView.setTag(holder);
			} else {
				holder = (FriendViewHolder) convertView.getTag();
			}

			int icon = IMHelper.getChatHeadIcon(phones.get(position));

			String imageUri = "drawable://" + icon;
			SOSApplication
					.getGlobalImageLoader()
					.displayImage(imageUri, holder.headImage, ImageOptionsUtil.getHeadImageOptions(icon));


			holder.messageText.setText(phones.get(position));

			return convertView;
		}

	}

	/**
	 * Codes: 1 refreshes the friend list; 2 shows the code and clears the retry flag; 3 shows the
	 * retry text and sets the flag.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// setPhones passes the same list the adapter already holds, so the real effect
					// is the data-changed notification.
					adapter.setPhones(phoneList);
					adapter.notifyDataSetChanged();
					break;

				case 2:
					inviteDesc.setText("我的邀请码是" + inviteCode + ",邀请新朋友体验时，填入邀请码");
					inviteCodeFailed = false;
					break;
				case 3:
					inviteDesc.setText("获取邀请码出错，点击重试");
					inviteCodeFailed = true;
					break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Picks the device id sent with both requests. The alternate IMEI is returned only when the
	 * alternate feature is both enabled and preferred; every other case returns getImei().
	 * Example: enabled but not preferred falls through to getImei().
	 */
	private String getImeiForInvite() {
		String mImei = "";
		if (AppConfig.isAlternateImeiEnabled()) {
			if (AppConfig.isAlternateImeiPreferred()) {
				mImei = UserSession.getAlternateImei();
				return mImei;
			} else {
				UserSession.getFallbackImei();
			}
		}
		mImei = UserSession.getImei();
		return mImei;
	}
}
