/*
 * Shows a web page of set-meal plans for the current user and carries the chosen plan into an
 * order confirmation screen. onCreate loads the plan page into a WebView and exposes JsBridge to
 * the page's script. When the page reports a selection through setTotalPrice, the values are
 * stored in fields, and a message to handler updates the total price and shows the bottom bar on
 * the UI thread. Tapping confirm builds a check URL from those stored fields and hands it to
 * OrderConfirmActivity, so the confirm URL reflects whatever the page last reported.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.UserSession;

/**
 * 选择套餐界面
 * 
 * 
 */
@NickName("gm")
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class ChooseSetMealActivity extends UserTrackActivity {
	TextView totalPriceView;
	private String userId;
	private String entName;
	// These six fields are written only by JsBridge.setTotalPrice and read by the handler and the
	// confirm click; until the page calls setTotalPrice, totalPrice is 0 and the strings are null.
	private int totalPrice;
	private String orgSum;
	private String month;
	private String freeMembers;
	private String count;
	private String freeNumber;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_setmeal);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// Renewal or upgrade flows identify the user by login id, and every other flow uses the
		// user id; the chosen value goes into both the plan URL and the confirm URL.
		if (AppConfig.isRenewal() || AppConfig.isUpgrade()) {
			userId = UserSession.getLoginId();
		} else {
			userId = UserSession.getUserId();
		}

		entName = "";
		UserInfo userInfo = loadUserInfo();
		if (userInfo != null) {
			entName = userInfo.getEntName();
		}

		// The company name is URI-encoded because it may hold spaces or non-ASCII text, and the
		// current time is appended so each load requests a distinct URL.
		String url = "http://reg.v40.service.example/web/?page=mobile&action=open2&user="
				+ userId
				+ "&cusname="
				+ Uri.encode(entName)
				+ "&timestamp="
				+ System.currentTimeMillis();
		webView.loadUrl(url);
		// The page's script reaches JsBridge under the name JavaScriptClient, so renaming it here
		// breaks the page's calls.
		webView.addJavascriptInterface(new JsBridge(), "JavaScriptClient");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from following any link or redirect, so the
				// view stays on the plan page.
				return true;
			}
		});

		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView progress runs from 0 to 100 while the window progress scale runs to
				// 10000, so a progress of 45 becomes 4500.
				setProgress(newProgress * 100);
			}
		};
		if (webView instanceof WebView) {
			VdsAgent.setWebChromeClient(webView, webChromeClient);
		} else {
			webView.setWebChromeClient(webChromeClient);
		}

		TextView tv_bar = (TextView) findViewById(R.id.go_back);
		tv_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("fh");
				finish();
			}
		});

		totalPriceView = (TextView) findViewById(R.id.total_price);
		TextView confirmView = (TextView) findViewById(R.id.confirm);

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (AppConfig.isRenewal()) {
			titleView.setText(getString(R.string.setting_renew));
		}

		confirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				UserTrackLogger.recordTitleClick("qr");
				String url = "http://reg.v40.service.example/web/?page=mobile"
						+ "&action=check" + "&user=" + userId + "&cusname="
						+ Uri.encode(entName) + "&timestamp=" + System.currentTimeMillis()
						+ "&month=" + Uri.encode(month) + "&total=" + totalPrice + "&freem="
						+ Uri.encode(freeMembers) + "&freen=" + Uri.encode(freeNumber) + "&orgsum=" + Uri.encode(orgSum) + "&count=" + Uri.encode(count);
				Intent intent = new Intent(ChooseSetMealActivity.this,
						OrderConfirmActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
	}

	private UserInfo loadUserInfo() {
		return new UserInfo.UserInfoBuilder(this).build(UserSession.getAccount(this));
	}

	final class JsBridge {

		/**
		 * Set total price of selected plans.
		 */
		@JavascriptInterface
		public void setTotalPrice(int totalPrice, String orgSum, String month, String freeMembers, String count, String freeNumber) {
			// The page's script calls this on a thread other than the UI thread, so it only stores
			// the values and posts message 3 for the handler, which owns the view updates.
			ChooseSetMealActivity.this.totalPrice = totalPrice;
			ChooseSetMealActivity.this.orgSum = orgSum;
			ChooseSetMealActivity.this.month = month;
			ChooseSetMealActivity.this.freeMembers = freeMembers;
			ChooseSetMealActivity.this.count = count;
			ChooseSetMealActivity.this.freeNumber = freeNumber;
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}

	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				totalPriceView.setText("合计:  " + totalPrice + "  元");
				findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}

	};

}
