package com.talnodex.http;

/**
 * Response handler that takes the answer as raw bytes (e.g. a plugin list or a plugin archive).
 */
public abstract class ResponseHandler extends AsyncHttpResponseHandler {
}
