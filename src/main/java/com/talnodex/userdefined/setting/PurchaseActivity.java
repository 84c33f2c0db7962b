/*
 * Shows a purchase web page inside an embedded WebView, with a native open button below it.
 * onCreate builds the page address from the signed-in user, loads it, and wires up a progress bar,
 * a client that keeps links in the view, and a JavaScript bridge. When the page's script reports
 * that it is ready, the bridge posts a message to messageHandler, which reveals the bottom bar on
 * the main thread. The button therefore stays hidden until the page calls back. The back key steps
 * through WebView history before closing the screen.
 */
package com.talnodex.userdefined.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.talnodex.activity.ChooseSetMealActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.user.UserInfo;
import com.talnodex.util.UserSession;

/**
 * 购买正式版的 WebView 页面
 */
@NickName("zxgm")
@SuppressLint("NewApi")
public class PurchaseActivity extends UserTrackActivity implements View.OnClickListener {
    private WebView webView;
    private Button openButton; // 立即开通
    private RelativeLayout bottomLayout;
    private ProgressBar progressBar;
    /**
     * Exposed to page script under the name "JavaScriptClient". Its method runs on a WebView
     * thread, not the UI thread, so it touches no views and only posts message 3 for
     * messageHandler to handle.
     */
    final class JavascriptBridge {
        @JavascriptInterface
        public void onPageFinished() {
            Message meg = new Message();
            meg.what = 3;
            messageHandler.sendMessage(meg);
        }
    }

    private class PurchaseWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // 在当前 WebView 中打开链接
            view.loadUrl(url);
            // Returning true tells the WebView that the load was handled here, so tapped links
            // replace the current page instead of opening an external browser.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        progressBar = (ProgressBar) findViewById(R.id.myProgressBar);
        boolean isenterprise = AppConfig.isEnterprise();
        Context mContext = PurchaseActivity.this;
        UserInfo userInfo = new UserInfo.UserInfoBuilder(mContext).build(UserSession.getAccount(mContext));
        webView = (WebView) findViewById(R.id.webview);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);// 去除边界阴影
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 设置webview支持JavaScript，想要添加JavaScript接口这一步是必不可少的
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 支持内容重新布局
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // The query adds user, cusname and timestamp. The user is the personal account unless the
        // app is an enterprise or enterprise-member build. cusname is the URL-encoded enterprise
        // name, or empty when no UserInfo was built. timestamp is the current epoch milliseconds,
        // so every load has a different query.
        StringBuilder sb = new StringBuilder("https://purchase.example/web/index.php?page=mobile&action=pay");
        String user = (!AppConfig.isEnterprise() && !AppConfig.isEnterpriseMember()) ? UserSession.getPersonalUser() : UserSession.getEnterpriseUser();
        sb.append("&user=").append(user);
        String entName = userInfo != null ? userInfo.getEntName() : "";
        sb.append("&cusname=").append(Uri.encode(entName));
        String time = "" + System.currentTimeMillis();
        sb.append("&timestamp=").append(time);
        webView.loadUrl(sb.toString());// 传入拼接好的 URL 访问参数
        VdsAgent.setWebChromeClient(webView, new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // progress runs from 0 to 100. Each update mirrors it to the window progress and
                // shows the bar. Once it equals the maximum of 100, for example progress 100 after
                // a finished load, the bar is hidden again.
                PurchaseActivity.this.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.setMax(100);
                System.out.println("--------------------progress:" + progress);
                System.out.println("mProgressBar.getProgress()="+"======"+progressBar.getProgress());
                if(progressBar.getProgress()==progressBar.getMax()){
                    progressBar.setVisibility(View.GONE);
                }
            }

        });
        webView.setWebViewClient(new PurchaseWebViewClient()); // 凡是跳转（图片、链接... ...）都是覆盖 webView 而不会调用到默认浏览器
        // The name given here must match the object name the page script calls. Without this line,
        // the bottom bar never appears.
        webView.addJavascriptInterface(new JavascriptBridge(), "JavaScriptClient");
        ((ImageView) findViewById(R.id.top_left_Btn)).setOnClickListener(this);
        TextView cancelBtn = (TextView) findViewById(R.id.top_activity_call_back);
        cancelBtn.setText(getResources().getString(R.string.more_name));
        cancelBtn.setOnClickListener(this);
        findViewById(R.id.top_right_btn).setVisibility(View.GONE);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        openButton = (Button) findViewById(R.id.immediate_open);
        openButton.setOnClickListener(this);
        TextView topTitle = (TextView) findViewById(R.id.top_activity_name);
        // Enterprise users get the renewal title and a relabelled button. Others keep the buy
        // title and the button text from the layout.
        if (isenterprise) {
            topTitle.setText(getResources().getString(R.string.setting_official_version));
            openButton.setText(getResources().getString(R.string.setting_renew));
        } else {
            topTitle.setText(getResources().getString(R.string.setting_buy_official_version));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only while the WebView has history. On the first page it falls
        // through to the default handling, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // goBack()表示返回WebView的上一页面
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created along with the activity on the main thread, so handleMessage runs there. Only
     * message 3 from JavascriptBridge has an effect.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3:
                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
        // Both the text back control and the arrow fall through to the same branch, which logs
        // "fh" and closes the page.
        case R.id.top_activity_call_back:
        case R.id.top_left_Btn: // 关闭WebView界面
            UserTrackLogger.recordTitleClick("fh");
            finish();
            break;
        case R.id.immediate_open: // 立即开通
            UserTrackLogger.recordTitleClick("gm");
            startActivity(new Intent(this, ChooseSetMealActivity.class));
            break;
        default:
            break;
        }
    }
}
