package com.talnodex.logutil.upload;

/**
 * Hears how a log upload goes. onError is a local fault (a zip that cannot be read); unless the
 * listener tells the two apart it counts as a failure, and so does finding no logs to send.
 */
public interface UploadListener {

    /** Bytes sent so far out of all the zips' bytes. */
    void onProgress(long uploaded, long total);

    void onSuccess();

    void onFailure();

    void onCancel();

    default void onError() {
        onFailure();
    }

    default void onNoLogs() {
        onFailure();
    }
}
