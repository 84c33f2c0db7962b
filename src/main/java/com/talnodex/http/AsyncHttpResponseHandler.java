package com.talnodex.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

/**
 * Receives the outcome of a request sent by {@link AsyncHttpClient}. Callbacks are posted to the
 * main thread, unless the handler uses the pool thread (they then run on the thread that sent the
 * request) or synchronous mode (the client sends on the calling thread and calls back there).
 */
public abstract class AsyncHttpResponseHandler {

    private static Handler mainHandler;

    private String charset = "UTF-8";
    private boolean useSynchronousMode;
    private boolean usePoolThread;

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void onStart() {
    }

    public void onFinish() {
    }

    /** Upload progress of the request body. */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    public void onCancel() {
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean getUseSynchronousMode() {
        return useSynchronousMode;
    }

    public void setUseSynchronousMode(boolean useSynchronousMode) {
        this.useSynchronousMode = useSynchronousMode;
    }

    public boolean getUsePoolThread() {
        return usePoolThread;
    }

    public void setUsePoolThread(boolean usePoolThread) {
        this.usePoolThread = usePoolThread;
    }

    /** Whether the request belongs to the demo (experience) login. */
    public boolean isDemo() {
        return false;
    }

    void deliver(Runnable callback) {
        if (useSynchronousMode || usePoolThread) {
            callback.run();
            return;
        }
        synchronized (AsyncHttpResponseHandler.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(callback);
    }

    void sendStart() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    void sendFinish() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }

    void sendCancel() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onCancel();
            }
        });
    }

    void sendProgress(final int bytesWritten, final int totalSize) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesWritten, totalSize);
            }
        });
    }

    void sendSuccess(final int statusCode, final Header[] headers, final byte[] body) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, body);
            }
        });
    }

    void sendFailure(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, body, error);
            }
        });
    }
}
