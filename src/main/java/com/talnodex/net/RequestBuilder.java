package com.talnodex.net;

import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;

/**
 * Builds a request address from a base address and its parameters, through HttpClient.
 */
public class RequestBuilder {

	public static String build(boolean encode, String url, RequestParams params) {
		return HttpClient.buildUrl(encode, url, params);
	}
}
