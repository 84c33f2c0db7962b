package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;

/**
 * 确认订单界面: shows the order page named by the "url" extra, then pays for it. The payment ends
 * on PaySuccessActivity when the billing side answers paid, else on PayFailActivity.
 */
@NickName("qrdd")
@SuppressLint("SetJavaScriptEnabled")
public class OrderConfirmActivity extends UserTrackActivity {

	private String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
		pageUrl = getIntent().getStringExtra("url");

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		if (pageUrl != null) {
			webView.loadUrl(pageUrl);
		}

		findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserTrackLogger.recordTitleClick("fh");
				finish();
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserTrackLogger.recordTitleClick("zf");
				pay();
			}
		});
	}

	private void pay() {
		Class<?> next = Billing.pay(pageUrl) ? PaySuccessActivity.class : PayFailActivity.class;
		Intent intent = new Intent(this, next);
		intent.putExtra("url", pageUrl);
		startActivity(intent);
	}

	/**
	 * Stand-in for the payment service, which is not part of this app: it takes no payment and
	 * answers every order as unpaid.
	 */
	static final class Billing {
		static boolean pay(String orderUrl) {
			return false;
		}
	}
}
