package com.talnodex.http;

/**
 * A {@link HttpClient} of its own, for a service that sets its own thread pool and retries.
 */
public class HttpClientImpl extends HttpClient {
}
