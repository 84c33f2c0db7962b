/*
 * Tracks one async request so that a cancel acts only once. setFuture links the running task,
 * markFinished records that it completed, and cancel sets the cancelled flag and passes the cancel
 * on to the task if one is linked. isFinished, and isDone through it, is true after either
 * completion or cancel.
 */
package com.talnodex.http;

import java.util.concurrent.Future;

/**
 * A request sent by {@link AsyncHttpClient}. Cancelling stops it; its handler then hears only
 * onCancel and no outcome.
 */
public class RequestHandle implements HttpRequestHandle, AppRequestHandle {

    private volatile Future<?> future;
    private volatile boolean cancelled;
    private volatile boolean finished;

    void setFuture(Future<?> future) {
        this.future = future;
    }

    void markFinished() {
        finished = true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Once the request is finished or cancelled, a further cancel returns false and changes
        // nothing.
        if (finished || cancelled) {
            return false;
        }
        cancelled = true;
        // The volatile future is read once, so the null check and the cancel see the same value.
        // If setFuture has not run yet, only the flag is set.
        Future<?> f = future;
        if (f != null) {
            f.cancel(mayInterruptIfRunning);
        }
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isFinished() {
        return finished || cancelled;
    }

    public boolean isDone() {
        return isFinished();
    }
}
