/*
 * Hosts a web page from the app's assets, with a top bar whose back and close buttons follow the
 * browser history. onCreate first calls loadPage, which wires the clicks, keeps navigation inside
 * the WebView and drives the progress bar. It then calls initData, which enables JavaScript, sets
 * the cache mode and exposes JSInterface as "TopLayoutFunction". Both methods use views found in
 * initView, so those must be bound first.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;

public class ProductGeneralMarketActivity extends BaseActivity implements
		View.OnClickListener {

	private WebView webView;
	private TextView backButton;
	private TextView closeButton;
	private TextView titleText;
	private TextView rightButton;
	private ProgressBar progressBar;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void initData() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// 设置缓存模式
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		JSInterface jsi= new JSInterface(webView, rightButton, titleText, handler);
		// 添加js交互接口类
		webView.addJavascriptInterface(jsi, "TopLayoutFunction");
	}

	/**
	 * Handed to JSInterface; dispatchMessage only defers to the default Handler behaviour.
	 */
	private Handler handler=new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
		}
		
	};
	
	/**
	 * Holds the WebView, the title view, the right-button view and the handler that initData
	 * passes in; JavaScript reaches the object under the name TopLayoutFunction.
	 */
	class  JSInterface{
		private WebView webView;
		private TextView titleView;
		private TextView rightView;
		private Handler handler;
		public JSInterface(WebView webView,TextView rightView,TextView titleView,Handler handler){
			this.webView=webView;
			this.titleView=titleView;
			this.rightView=rightView;
			this.handler=handler;
		}
	}
	
	@Override
	public void initView() {
		backButton = (TextView) findViewById(R.id.tv_back);
		closeButton = (TextView) findViewById(R.id.tv_close);
		titleText = (TextView) findViewById(R.id.tv_title);
		rightButton = (TextView) findViewById(R.id.tv_right1);
		progressBar = (ProgressBar) findViewById(R.id.pb_loading);
		webView = (WebView) findViewById(R.id.webview);
		// A maximum of 100 matches the 0–100 range that onProgressChanged receives; the check that
		// hides the bar depends on it.
		progressBar.setMax(100);
	}

	private void loadPage(String page) {
		backButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		// 载入页面
		webView.loadUrl(page);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		WebChromeClient chromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// For example, progress 40 shows the bar at 40; at 100 it equals the maximum and
				// the bar is hidden; the next load shows it again.
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
				if (progressBar.getProgress() == progressBar.getMax()) {
					progressBar.setVisibility(View.GONE);
				}
			}
		};
		if (webView instanceof WebView) {
			WebView webView = (WebView) this.webView;
			VdsAgent.setWebChromeClient(webView, chromeClient);
		} else {
			webView.setWebChromeClient(chromeClient);
		}
	}

	@Override
	public int getLayout() {
		return (R.layout.activity_product_market_layout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page comes from the app's bundled assets.
		loadPage("file:///android_asset/demo.html");
		initData();
	}

	// 设置回退
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, back steps one page and consumes the key; without history the activity
		// finishes, and super.onKeyDown still receives the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
		case R.id.tv_back:
			// Same rule as the hardware back key: step back in history if possible, otherwise
			// close.
			if (webView.canGoBack())
				webView.goBack();
			else {
				finish();
			}
			break;
		case R.id.tv_close:
			finish();
			break;
		default:
			break;
		}
	}
}
