package com.talnodex.http;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * The app's HTTP client, with the other names its callers give the same calls. Everything is
 * sent by {@link AsyncHttpClient}.
 */
public class HttpClient extends AppHttpClient {

    public static String buildUrl(boolean shouldEncodeUrl, String url, RequestParams params) {
        return getUrlWithQueryString(shouldEncodeUrl, url, params);
    }

    public static String buildGetUrl(boolean shouldEncodeUrl, String url, RequestParams params) {
        return getUrlWithQueryString(shouldEncodeUrl, url, params);
    }

    public static String buildRequest(boolean shouldEncodeUrl, String url, RequestParams params) {
        return getUrlWithQueryString(shouldEncodeUrl, url, params);
    }

    public static String createRequest(boolean shouldEncodeUrl, String url, RequestParams params) {
        return getUrlWithQueryString(shouldEncodeUrl, url, params);
    }

    /** The GET url of a request (url with the fields as query string); nothing is sent. */
    public static String post(boolean shouldEncodeUrl, String url, RequestParams params) {
        return getUrlWithQueryString(shouldEncodeUrl, url, params);
    }

    public RequestHandle sendRequest(Context context, String url, RequestParams params,
            AsyncHttpResponseHandler handler) {
        return post(context, url, params, handler);
    }

    public RequestHandle sendRequest(Context context, String url, Header[] headers, RequestParams params,
            String contentType, AsyncHttpResponseHandler handler) {
        return post(context, url, headers, params, contentType, handler);
    }

    public RequestHandle send(Context context, String url, Header[] headers, RequestParams params,
            String contentType, AsyncHttpResponseHandler handler) {
        return post(context, url, headers, params, contentType, handler);
    }

    public RequestHandle send(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return post(context, url, params, handler);
    }

    /** Posts the common fields alone. */
    public RequestHandle request(Context context, String url, AsyncHttpResponseHandler handler) {
        return post(context, url, new RequestParams(), handler);
    }

    public RequestHandle request(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return post(context, url, params, handler);
    }

    public RequestHandle postParams(Context context, String url, RequestParams params,
            AsyncHttpResponseHandler handler) {
        return post(context, url, params, handler);
    }

    public RequestHandle postCancelable(Context context, String url, RequestParams params,
            AsyncHttpResponseHandler handler) {
        return post(context, url, params, handler);
    }

    public RequestHandle postIm(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        return post(context, url, params, handler);
    }

    /** Posts the entity's content as the body; contentType null: the entity's own type. */
    public RequestHandle postEntity(Context context, String url, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler handler) {
        final String body;
        try {
            body = EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            handler.sendFailure(0, null, null, e);
            return null;
        }
        if (contentType == null && entity.getContentType() != null) {
            contentType = entity.getContentType().getValue();
        }
        RequestParams params = new RequestParams() {
            @Override
            public String getParamString() {
                return body;
            }
        };
        return post(context, url, null, params, contentType, handler);
    }

    public void setExecutor(ExecutorService executor) {
        setThreadPool(executor);
    }

    public void setTimeouts(int connectTimeoutMillis, int readTimeoutMillis) {
        setTimeout(connectTimeoutMillis, readTimeoutMillis);
    }

    public void cancel(Context context, boolean mayInterruptIfRunning) {
        cancelRequests(context, mayInterruptIfRunning);
    }
}
