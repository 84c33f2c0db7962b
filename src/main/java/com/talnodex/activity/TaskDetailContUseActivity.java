/*
 * Shows a task-detail web page whose query is built from values passed in the starting Intent.
 * readIntentParams runs first so that t_class, t_status and integral are set before the URL is
 * built. The WebView gets JavaScript and a scaled layout, and progress is reported to the
 * activity. The back button records a title click before closing. messageHandler reacts to message
 * 3 by showing a toast and opening AboutActivity to update the version.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.about.AboutActivity;
import com.talnodex.util.ToastUtil;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
@NickName("jfrwxq")
public class TaskDetailContUseActivity extends UserTrackActivity {
	private int tClass;
	private int tStatus;
	private int integral;
	// Starts as an empty string but is overwritten by readIntentParams, and ends up null if the
	// Intent carries no "flag" extra.
	String flag = "";
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_cont_use);
		// Must run before loadUrl, because the query string reads the fields this fills.
		readIntentParams();
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);//禁用越界滚动效果
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Parameters are appended straight after TASK_DETAIL_URL, so that constant has to end
		// where a query can start. For example, t_class 2, t_status 1 and integral 5 add
		// "t_class=2&t_status=1&integral=5".
		webView.loadUrl(AppConfig.TASK_DETAIL_URL+"t_class="+tClass+"&t_status="+tStatus+"&integral="+integral);

		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Scales the 0–100 WebView progress to the 0–10000 range of Activity.setProgress
				// (for example, 30 becomes 3000).
				TaskDetailContUseActivity.this.setProgress(newProgress*100);
			}
		};
		if (!(webView instanceof WebView)) {
			webView.setWebChromeClient(chromeClient);
		}
		else {
			VdsAgent.setWebChromeClient(webView, chromeClient);
		}
		TextView goBack = (TextView) findViewById(R.id.go_back);
		goBack.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The click is logged under the code "fh" before the activity closes.
				UserTrackLogger.recordTitleClick("fh");
				finish();
			}
		});
	}

	private void readIntentParams(){
		// Missing extras fall back to t_class 1, t_status 1 and integral 0.
		tClass = getIntent().getIntExtra("t_class", 1);
		tStatus = getIntent().getIntExtra("t_status", 1);
		integral = getIntent().getIntExtra("integral",0);
		flag = getIntent().getStringExtra("flag");
	}
	// Bound to the main looper because it is created during construction, so it can show toasts
	// and start activities.
	private Handler messageHandler =new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 3:
					ToastUtil.show(TaskDetailContUseActivity.this,"检查版本状态...");
					Intent intent = new Intent(TaskDetailContUseActivity.this,AboutActivity.class);
					intent.putExtra("todo", "updateVersion");
					startActivity(intent);
					break;
			}
		};
	};

}
