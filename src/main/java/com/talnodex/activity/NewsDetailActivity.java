/*
 * Shows a web page from the "url" intent extra in a WebView with JavaScript enabled, keeping link
 * navigation inside that WebView. A WebChromeClient shows the progress bar while a page loads and,
 * when progress reaches 100, hides it and reveals the bottom line view. The go-back text view
 * reports the click to VdsAgent and then closes the activity.
 */
package com.talnodex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.sales.R;


@NickName("xxzx")
@SuppressLint("SetJavaScriptEnabled")
public class NewsDetailActivity extends UserTrackActivity {

	private ProgressBar progressBar;
	private View bottomLine;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read as Serializable and cast, so it must have been put as a String.
        String url = (String) getIntent().getSerializableExtra("url");
        setContentView(R.layout.news_detail);
        progressBar = (ProgressBar)findViewById(R.id.myProgressBar);
        bottomLine = findViewById(R.id.bottom_line);
        WebView webView=(WebView)findViewById(R.id.news_detail_view);
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebChromeClient chromeCient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 实时更新进度
                setProgress(newProgress);
                // The bar is made visible on every update, so it reappears when a later page
                // starts loading after it was hidden.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                progressBar.setMax(100);
                System.out.println("--------------------progress:" + newProgress);
                System.out.println("mProgressBar.getProgress()=======" + progressBar.getProgress());
                // The check runs on the bar's own values after they are set, so the bar is hidden
                // only when progress equals 100.
                if (progressBar.getProgress() == progressBar.getMax()) {
                  progressBar.setVisibility(View.GONE);//隐藏滚动条
                  bottomLine.setVisibility(View.VISIBLE);//显示界面底部横线
                }
            }
        };

        if(!(webView instanceof WebView)) {
          webView.setWebChromeClient(chromeCient);
        }else {
          VdsAgent.setWebChromeClient((WebView)webView, chromeCient);
        }
        TextView textView=(TextView)this.findViewById(R.id.go_back);
        textView.setOnClickListener(new View.OnClickListener() {
          @Override
          @Instrumented
          public void onClick(View v) {
            VdsAgent.onClick(this, v);
            NewsDetailActivity.this.finish();
          }
        });




	}
  
}
