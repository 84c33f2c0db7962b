/*
 * Base for background tasks that run on the shared AsyncTask pool and, when cancelled, abort the
 * network requests that NetClient built with this task as their tag.
 */
package com.talnodex.util.cache;

import android.os.AsyncTask;
import android.os.Process;

/**
 * 在线程池中执行的任务，取消时同时取消以该任务为tag的网络请求
 *
 * @param <Result> 任务结果类型
 */
public abstract class CancelableAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    public void executeOnPool() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCancelled(Result result) {
        // 在后台线程中取消网络请求
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Cancelling happens on a new low-priority thread because AsyncTask calls
                // onCancelled on the main thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                NetClient.cancelRequests(CancelableAsyncTask.this);
            }
        }).start();
        super.onCancelled(result);
    }

}
