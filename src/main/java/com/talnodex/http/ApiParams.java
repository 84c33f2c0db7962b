package com.talnodex.http;

/**
 * {@link RequestParams} for the customer calls. In uplink mode the request carries data to the
 * server (a multipart body, as the other uplink uploads send it).
 */
public class ApiParams extends RequestParams {

    public ApiParams() {
        super();
    }

    public ApiParams(String key, String value) {
        super(key, value);
    }

    public void setUplinkMode(boolean uplink) {
        setUseMultipart(uplink);
    }
}
