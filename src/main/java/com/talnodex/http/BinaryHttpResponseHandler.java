package com.talnodex.http;

/**
 * A handler that takes the response body as raw bytes (e.g. a downloaded picture).
 */
public abstract class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {
}
