package com.talnodex.http;

/**
 * A pending request as the customer sync holds it; see {@link RequestHandle}.
 */
public interface AppRequestHandle {

    boolean cancel(boolean mayInterruptIfRunning);

    boolean isFinished();
}
