/*
 * Shows a fixed web page in a WebView and lets that page report a chosen item back to the app. The
 * server host is the alternate one in renew or alternate-server mode and the default one
 * otherwise. The page URL targets that host on port 8081 and carries the encoded company name and
 * a timestamp. The page calls JavaScriptClient.setTotalPrice, which stores the item fields and
 * posts message 3. The handler then reveals the bottom bar on the main thread.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class TaskDetailAttendanceActivity extends Activity {

	private int price;
	private String itemName;
	private String itemCode;
	private String unit;
	private String startDate;
	private String endDate;
	
	private String entName;
	
	TextView totalPriceView;

	private String serverHost;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_cont_use);
		
		WebView mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		WebSettings mWebSettings = mWebView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);

		mWebSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);

		if (AppConfig.isRenewMode()
				|| AppConfig.useAlternateServer()) {
			serverHost = UserSession.getAlternateServerHost();
		} else {
			serverHost = UserSession.getDefaultServerHost();
		}
		entName = "";
		UserInfo user = loadUserInfo();
		if(user!=null){
			entName=user.getEntName();
		}
		// The page is on port 8081 of the server's host, kept as "host:port" or as a URL; none kept: the app's server.
		String host = Uri.parse(serverHost.contains("://") ? serverHost : "http://"+serverHost).getHost();
		if (TextUtils.isEmpty(host)) {
			host = Uri.parse(AppConfig.getBaseUrl()).getHost();
		}
		// The company name is URL-encoded and added as a bare query segment. The current time
		// makes every load's URL different.
		mWebView.loadUrl("http://"+host+":8081/v40bounds/index.php?t_class=1&t_status=4&integral=10&"+Uri.encode(entName)+"&timestamp="+System.currentTimeMillis());
		// The page reaches setTotalPrice under the name "JavaScriptClient". The name must match
		// what the page's script calls.
		mWebView.addJavascriptInterface(new PriceJsInterface(), "JavaScriptClient");
		
		mWebView.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from following any link, so it always stays on the
			// first page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 阻止页面内的跳转
				return true;
			}
		});
		
		WebChromeClient mWebChromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Activity.setProgress takes 0 to 10000, so a page progress of 50 becomes 5000.
				TaskDetailAttendanceActivity.this.setProgress(newProgress * 100);
			}
		};
		
		if (!(mWebView instanceof WebView)) {
            mWebView.setWebChromeClient(mWebChromeClient);
        } else {
            VdsAgent.setWebChromeClient((WebView) mWebView, mWebChromeClient);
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
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (AppConfig.isRenewMode()) {
			titleText.setText(getString(R.string.setting_renew));
		}
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
			}
		});
	}
	
	private UserInfo loadUserInfo() {
		return new UserInfo.UserInfoBuilder(this).build(UserSession.getAccount(this));
	}

	final class PriceJsInterface {

		@JavascriptInterface
		public void setTotalPrice(int price, String itemName, String itemCode, String unit,
				String startDate, String endDate) {
			
			// Bridge methods run off the main thread. The values are only stored here, and the
			// visible change goes through the handler.
			TaskDetailAttendanceActivity.this.price = price;
			TaskDetailAttendanceActivity.this.itemName = itemName;
			TaskDetailAttendanceActivity.this.itemCode = itemCode;
			TaskDetailAttendanceActivity.this.unit = unit;
			TaskDetailAttendanceActivity.this.startDate = startDate;
			TaskDetailAttendanceActivity.this.endDate = endDate;
			
			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
		}
	}
	
	// Created as a field during construction on the main thread, so handleMessage runs there and
	// may touch views.
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 3:
				
				// Message 3 is the only one handled. It reveals the bottom layout once the page
				// has reported a price.
				findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
				break;
				
			default:
				
				break;
			}
		}
	};
}
