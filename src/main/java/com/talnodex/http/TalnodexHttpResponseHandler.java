package com.talnodex.http;

import android.util.Log;

import com.talnodex.config.Config;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * 通过重写AsyncHttpResponseHandler中的方法实现对所有http请求结果在此处统一处理的目的
 *
 */
public abstract class TalnodexHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final String LOG_TAG = "TextHttpResponseHandler";

    /**
     * Creates a new TalnodexHttpResponseHandler
     */
    public TalnodexHttpResponseHandler() {
        // UTF-8 is the default when no charset is given.
        this("UTF-8");
    }

    /**
     * Creates a new TalnodexHttpResponseHandler, with the given character set
     *
     * @param encoding result string encoding
     */
    public TalnodexHttpResponseHandler(String encoding) {
        super();
        setCharset(encoding);
    }

    /**
     * Called when response is received.
     */
    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    /**
     * Called when the request failed.
     */
    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    /**
     * Attempts to encode response bytes as string of set encoding
     *
     * @param charset     charset to create string with
     * @param stringBytes response bytes
     * @return String of set encoding or null
     */
    public static String getResponseString(byte[] stringBytes, String charset) {
        try {
            // Null bytes give null. A charset name the platform does not support is logged and
            // also gives null, so subclasses must accept a null response string.
            String toReturn = (stringBytes == null) ? null : new String(stringBytes, charset);
            // A leading byte order mark (U+FEFF) is dropped, so parsers see the payload from its
            // first real character.
            if (toReturn != null && toReturn.startsWith("\ufeff")) {
                return toReturn.substring(1);
            }
            return toReturn;
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Encoding response into string failed", e);
            return null;
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        Log.i("Test", "TalnodexHttpResponseHandler onSuccess");
        // The bytes are decoded with the handler's charset and passed to the String overload that
        // subclasses implement.
        onSuccess(statusCode, headers, getResponseString(responseBytes, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes,
            Throwable error) {
        Log.i("Test", "TalnodexHttpResponseHandler onFailure: " + statusCode + ", " + Log.getStackTraceString(error));
        // Failures are decoded the same way, and a null body arrives as a null string.
        onFailure(statusCode, headers, getResponseString(responseBytes, getCharset()), error);
    }

    @Override
    public boolean isDemo() {
        return Config.isDemo();
    }
}
