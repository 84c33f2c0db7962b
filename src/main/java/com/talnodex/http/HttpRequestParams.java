package com.talnodex.http;

/**
 * {@link RequestParams} under the name the start-up code uses.
 */
public class HttpRequestParams extends RequestParams {

    public HttpRequestParams() {
        super();
    }

    public HttpRequestParams(String key, String value) {
        super(key, value);
    }
}
