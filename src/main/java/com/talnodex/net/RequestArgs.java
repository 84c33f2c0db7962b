package com.talnodex.net;

import com.talnodex.http.RequestParams;

/**
 * Request parameters under the name some report screens use; the same as RequestParams.
 */
public class RequestArgs extends RequestParams {
}
