/*
 * Every 180 interval units, while offline upload is not disabled, it loads the current user's
 * queued HTTP requests and sends those that are due. A request is due when it is already marked
 * offline or was queued at least 30 minutes ago; due requests are marked offline and sent through
 * one shared HttpClient. Each send gets a response handler from the factory, or
 * NormalResponseHandler when the factory gives none. The client set up in onCreate runs requests
 * on a single pooled thread; the public setters can replace the factory, the pool or the whole
 * client.
 */
package com.talnodex.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.HttpClientImpl;
import com.talnodex.entity.RequestInfo;
import com.talnodex.log.Logger;
import com.talnodex.remote.HandlerFactory;
import com.talnodex.remote.OfflineHandlerFactory;
import com.talnodex.upload.dao.DefaultRequestDao;
import com.talnodex.upload.handler.NormalResponseHandler;
import com.talnodex.remote.AbstractOfflineResponseHandler;
import com.talnodex.util.UserSession;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AutoUploadOfflineService extends TimedService {

    private static final String TAG = "AutoUploadOfflineService";
    private HandlerFactory mResponseHandlerFactory;
    private HttpClient httpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "AutoUploadOfflineService oncreate");
        httpClient = new HttpClientImpl();
        // One thread with an unbounded queue sends requests one after another; with core timeout
        // allowed, the thread ends after 1 second idle and is recreated on the next send.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 1,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        threadPool.allowCoreThreadTimeOut(true);
        httpClient.setThreadPool(threadPool);
        // No retries, so a failed send is only tried again on a later run.
        httpClient.setMaxRetriesAndTimeout(0, 1000);
        mResponseHandlerFactory = new OfflineHandlerFactory();
        super.setDeamonService(false);
        super.setIntentRedelivery(false);
        super.setStrict(false);
    }

    public void setResponseHandlerFactory(
            HandlerFactory responseHandlerFactory) {
        this.mResponseHandlerFactory = responseHandlerFactory;
    }

    public void setThreadPool(ExecutorService threadPool) {
        this.httpClient.setThreadPool(threadPool);
    }

    public void setSynchronus() {
        // The new client gets no thread pool from this method and takes the same retry and timeout
        // settings as in onCreate.
        this.httpClient = new HttpClientImpl();
        this.httpClient.setMaxRetriesAndTimeout(0, 1000);
    }

    @Override
    public boolean needDoWork() {
        return !AppConfig.isOfflineUploadDisabled();
    }

    @Override
    public long getTimeInterval() {
        return 180;
    }

    @Override
    public void execute(Intent intent) {
        try {
            String userCode = UserSession.getUserCode();
            // Without a logged-in user code there is no request store to read, so the run is
            // skipped.
            if (TextUtils.isEmpty(userCode)) {
                return;
            }

            DefaultRequestDao requestDao = new DefaultRequestDao(this, userCode);
            List<RequestInfo> requests = requestDao.loadAllRequests();
            if (requests != null && requests.size() > 0) {
                Logger.info(TAG, "to upload offline data, " + requests.size());

                for (RequestInfo requestInfo : requests) {
                	/**
                	 * 1、如果已经是离线的，直接执行
                	 * 2、如果不是离线，并且时间距今小于半个小时，就先不执行
                	 * 3、如果不是离线，并且时间距今不小于半个小时，也执行
                	 */
                	if (requestInfo.getOffline() != 0 || System.currentTimeMillis() - requestInfo.getTimestamp() >= 1800000L) {
                		// Marked offline before sending, so on later runs it counts as due
                		// regardless of its age; a request queued 20 minutes ago and never marked
                		// is skipped until it reaches 30 minutes.
                		requestInfo.setOffline(1);
                        AbstractOfflineResponseHandler responseHandler = null;
                        // A null factory, or a factory that returns null, falls back to
                        // NormalResponseHandler.
                        if (mResponseHandlerFactory != null) {
                            responseHandler = mResponseHandlerFactory.createHandler(getApplicationContext(), requestInfo);
                        }
                        if (responseHandler == null)
                            responseHandler = new NormalResponseHandler(getApplicationContext(), requestInfo);
                        // The handler is told to use a pool thread, matching a client that sends
                        // through a thread pool.
                        responseHandler.setUsePoolThread(true);
                        // Sends are queued without waiting, so the loop returns before responses
                        // arrive.
                        httpClient.sendRequest(this, requestInfo.getUrl(), requestInfo.getHttpHeaders(), requestInfo.toHttpRequestParams(),
                                requestInfo.getContentType(), responseHandler);
                	}
                }
            } else
                Logger.info(TAG, "no offline data to upload");
        } catch (Exception e) {
            // Any exception ends this run after logging and the timer keeps going; the next run
            // tries again.
            Logger.error(TAG, "execute AutoUploadOfflineService: " + Log.getStackTraceString(e));
        }
    }

}
