package com.talnodex.http;

/**
 * A pending request as the start-up code holds it; see {@link RequestHandle}.
 */
public interface HttpRequestHandle {

    boolean cancel(boolean mayInterruptIfRunning);

    boolean isFinished();
}
