package com.talnodex.http;

/**
 * {@link RequestParams} under the name the start-up code uses.
 */
public class AppRequestParams extends RequestParams {

    public AppRequestParams() {
        super();
    }

    public AppRequestParams(String key, String value) {
        super(key, value);
    }
}
