/*
 * Opens the address passed in the "loadUrl" extra in a full-screen WebView with JavaScript and
 * built-in zoom enabled. The back key steps back through the WebView history while it has any and
 * closes the activity once it has none.
 */
package com.talnodex.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.growingio.android.sdk.agent.VdsAgent;

public class WebViewActivity extends Activity {
    private WebView showwebView;
    private String loadurl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        loadIntentExtras();
        initwebview();

    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        // Read before initwebview, which loads this value.
        loadurl = intent.getStringExtra("loadUrl");
    }

    private void initwebview() {

        showwebView = (WebView) findViewById(R.id.webview);

        // Both settings calls act on the same WebSettings object, so reading it again below keeps
        // this JavaScript setting.
        showwebView.getSettings().setJavaScriptEnabled(true);
        showwebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // 设置可以支持缩放
        WebSettings mWebSettings = showwebView.getSettings();
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setBuiltInZoomControls(true);

        showwebView.loadUrl(loadurl);

        VdsAgent.setWebChromeClient(showwebView, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        showwebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    //点击返回上一页面而不是退出浏览器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with history is consumed and navigates the page back instead of leaving.
        if (showwebView.canGoBack() && (keyCode == KeyEvent.KEYCODE_BACK)) {
            showwebView.goBack();
            return true;
        }else{
        	// Back with no history closes the screen; any other key returns false, leaving it
        	// unhandled here.
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		finish();
        	}
        	return false;
        }
    }
}
