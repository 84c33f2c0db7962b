/*
 * Opens a web page built from the session's base-URL host and the user's enterprise name, and
 * receives a total price from the page through a JavaScript bridge. onCreate prepares the WebView,
 * picks the base URL, loads the page and registers TotalPriceBridge as JavaScriptClient. When the
 * page calls setTotalPrice, the values are saved in this activity and message 3 is sent to
 * messageHandler, which shows the bottom layout on the main thread. Links inside the page are not
 * followed, and the back button finishes the activity.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.UserSession;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class TaskDetailVisitCustomerActivity extends Activity {
	TextView totalPriceView;

	// This field and the pricePart fields change only through the bridge, on the WebView's bridge
	// thread, taking whatever the page sends.
	private int totalPrice;
	private String pricePart1;
	private String pricePart2;
	private String pricePart3;
	private String pricePart4;
	private String pricePart5;
	private String baseUrl;
	private String entName;
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_cont_use);

		WebView webView = (WebView) findViewById(R.id.webview);

		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);//禁用越界滚动效果
		WebSettings webSettings = webView.getSettings();
		// The page can call JavaScriptClient only while JavaScript is enabled.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		//下面是对登录信息的处理
		if(AppConfig.isRenewMode() || AppConfig.useAlternateBaseUrl()){
			// If either renew mode or the alternate-URL switch is set, the alternate base URL is
			// chosen.
			baseUrl = UserSession.getAlternateBaseUrl();
		} else{
			baseUrl = UserSession.getBaseUrl();
		}
		// Starts empty so that the encode call below has a value even when no user is found.
		entName = "";
		UserInfo user = loadUserInfo();
		if (user != null) {
			entName = user.getEntName();
		}
		// Only the host of baseUrl is kept, with the scheme and port fixed to http and 8081. The
		// enterprise name is percent-encoded ("A B" becomes "A%20B"), and the millisecond
		// timestamp makes every request URL differ.
		webView.loadUrl("http://" + Uri.parse(baseUrl).getHost() + ":8081/v40bounds/index.php?t_class=1&t_status=4&integral=10&"+
				Uri.encode(entName) + "&timestamp="+  System.currentTimeMillis());
		webView.addJavascriptInterface(new TotalPriceBridge(), "JavaScriptClient");
		webView.setWebViewClient(new WebViewClient(){
			//拦截页面内的链接跳转，不加载新页面
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops any navigation started by the page, so the WebView stays on
				// this page.
				return true;
			}
		});

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Scales 0–100 WebView progress into the 0–10000 range that setProgress expects;
				// 20 becomes 2000.
				TaskDetailVisitCustomerActivity.this.setProgress(newProgress * 100);

			}
		};
		if (!(webView instanceof WebView)) {
			webView.setWebChromeClient(chromeClient);
		}
		else {
			// The chrome client is passed to VdsAgent rather than being set on the WebView
			// directly.
			VdsAgent.setWebChromeClient(webView, chromeClient);
		}


		TextView goBack = (TextView) findViewById(R.id.go_back);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});
		totalPriceView = (TextView) findViewById(R.id.total_price);
		TextView confirm = (TextView) findViewById(R.id.confirm);
		TextView pageTitle = (TextView) findViewById(R.id.title_text);
		if (AppConfig.isRenewMode()) {
			// In renew mode the title is set to the setting_renew string.
			pageTitle.setText(getString(R.string.setting_renew));
		}

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				// Confirm only reports the click to VdsAgent.
				VdsAgent.onClick(this, v);
			}
		});

	}

	/**
	 * 读取用户信息
	 */
	private UserInfo loadUserInfo(){
		UserInfo.UserInfoBuilder builder = new UserInfo.UserInfoBuilder(this);
		// Returns null when no user can be built; onCreate then keeps entName empty.
		return builder.build(UserSession.getCurrentAccount(this));
	}

	// Created along with the activity on the main thread, so message handling runs there.
	private Handler messageHandler =new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 3:
					// The bottom layout shows after the page reports a price; other message codes
					// have no effect.
					TaskDetailVisitCustomerActivity.this.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
					break;
			}
		};
	};

	final class TotalPriceBridge {
		@JavascriptInterface
		public void setTotalPrice(int totalPrice, String pricePart1, String pricePart2, String pricePart3, String pricePart4, String pricePart5){
			TaskDetailVisitCustomerActivity.this.totalPrice =  totalPrice;
			TaskDetailVisitCustomerActivity.this.pricePart1 =  pricePart1;
			TaskDetailVisitCustomerActivity.this.pricePart2 =  pricePart2;
			TaskDetailVisitCustomerActivity.this.pricePart3 =  pricePart3;
			TaskDetailVisitCustomerActivity.this.pricePart4 =  pricePart4;
			TaskDetailVisitCustomerActivity.this.pricePart5 =  pricePart5;
			Message msg = new Message();
			msg.what = 3;
			// The bridge thread may not touch views, so showing the layout is handed off to
			// messageHandler.
			messageHandler.sendMessage(msg);
		}
	}

}
