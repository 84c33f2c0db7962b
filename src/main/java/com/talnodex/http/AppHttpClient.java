package com.talnodex.http;

/**
 * {@link AsyncHttpClient} under the name the start-up code uses; the app's shared client is a
 * {@link HttpClient}.
 */
public class AppHttpClient extends AsyncHttpClient {
}
