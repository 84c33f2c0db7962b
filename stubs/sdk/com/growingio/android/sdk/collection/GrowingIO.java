// Stand-in for the GrowingIO analytics SDK. Keeps the custom variables and channel locally and
// sends nothing anywhere. trackWebView still installs the page's chrome client.
package com.growingio.android.sdk.collection;

import android.app.Application;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class GrowingIO {
    private static final GrowingIO INSTANCE = new GrowingIO();

    private final Map<String, String> variables = new HashMap<String, String>();
    private String channel;

    /**
     * The application argument is ignored here, so no screen is tracked; the real SDK hooks into
     * the application to follow its activities.
     */
    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        INSTANCE.channel = configuration.getChannel();
        return INSTANCE;
    }

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public static void trackWebView(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public GrowingIO setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public GrowingIO setCS1(String key, String value) {
        return put(key, value);
    }

    public GrowingIO setCS2(String key, String value) {
        return put(key, value);
    }

    public GrowingIO setCS3(String key, String value) {
        return put(key, value);
    }

    public GrowingIO setCS4(String key, String value) {
        return put(key, value);
    }

    public GrowingIO setCS5(String key, String value) {
        return put(key, value);
    }

    private synchronized GrowingIO put(String key, String value) {
        variables.put(key, value);
        return this;
    }
}
