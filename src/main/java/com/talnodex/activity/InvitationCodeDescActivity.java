/*
 * Shows the invitation-code explanation page in a WebView. onCreate loads the configured page with
 * JavaScript enabled and content fitted to the screen width. It also forwards page-load progress
 * to the window progress indicator, sets the title, and makes the back view close the activity.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.sales.R;

/**
 * 什么是邀请码：H5展示
 *
 */
@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class InvitationCodeDescActivity extends Activity {


	/** 加载H5的WebView **/
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_cont_use);
		WebView webView = (WebView) this.findViewById(R.id.webview);
		// 不显示OverScroll Shadow
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The wide viewport plus overview mode makes a wide page zoom out to fit the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webView.loadUrl(AppConfig.getInvitationCodeDescUrl());
		final WebChromeClient wvcc = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs from 0 to 100, while Activity.setProgress expects 0 to
				// 10000; for example, 50 becomes 5000.
				InvitationCodeDescActivity.this.setProgress(progress*100);
			}
		};
		// This check is always true, so the chrome client is installed through the analytics
		// agent's setter.
		if(webView instanceof  WebView){
			VdsAgent.setWebChromeClient((WebView)webView,wvcc);
		}else {
			webView.setWebChromeClient(wvcc);
		}
		TextView titleText = (TextView)this.findViewById(R.id.title_text);
		titleText.setText("什么是邀请码");
		TextView backButton = (TextView)this.findViewById(R.id.go_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				InvitationCodeDescActivity.this.finish();
			}
		});

	}

}
