package com.talnodex.http;

/**
 * A handler that takes the response body as text; the app's usual request callback.
 */
public abstract class ResponseHandler2 extends TalnodexHttpResponseHandler {
}
