/*
 * Stores each outgoing request in the offline request store before sending it over HTTP, so the
 * response handler can later delete it or flag it offline. The public upload calls wrap function
 * code, body and params in a RequestInfo and pick a response handler. They return the stored id,
 * or -1 when saving fails. An optional listener hears of every saved request before it is sent.
 */
package com.talnodex.remote;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.entity.RequestInfo;
import com.talnodex.log.Logger;
import com.talnodex.upload.dao.DefaultRequestDao;
import com.talnodex.upload.dao.RequestDao;
import com.talnodex.upload.handler.NormalResponseHandler;

public class OfflineUploader {
    private Context context;

    private HttpClient httpSender;

    private RequestDao requestDao;

    private HandlerFactory handlerFactory;

    public OfflineUploader(Context context) {
        this(context, new OfflineHandlerFactory());
    }

    public OfflineUploader(Context context, HandlerFactory handlerFactory) {
        // The app-wide data holder serves as the HTTP client, and the request store is opened with
        // the application context.
        this(context, SOSApplication.getAppDataHolder(), new DefaultRequestDao(context.getApplicationContext()),
                handlerFactory);
    }

    public OfflineUploader(Context context, HttpClient httpSender, RequestDao requestDao, HandlerFactory handlerFactory) {
        super();
        // Stores the application context, which every handler created here receives.
        this.context = context.getApplicationContext();
        // A null client or store falls back to a fresh default; handlerFactory may stay null, and
        // uploadInternal then uses NormalResponseHandler.
        if (httpSender == null) {
            this.httpSender = new HttpClient();
        } else {
            this.httpSender = httpSender;
        }
        if (requestDao == null) {
            this.requestDao = new DefaultRequestDao(this.context);
        } else {
            this.requestDao = requestDao;
        }
        this.handlerFactory = handlerFactory;
    }


    public void setUploadListener(UploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    private UploadListener uploadListener;

    public interface UploadListener {
        public void onRequestSaved(int id, String function, String requestData);
    }

    /**
     * Returns the id assigned when the request was saved, or -1 if saving failed, in which case
     * nothing is sent.
     */
    public int doUpload(RequestInfo requestInfo,
                        AbstractOfflineResponseHandler responseHandler) {
        int id = -1;
        Logger.info("AsyncUploadUtils", "开始离线上传  upload ＝1＝");
        // Saving comes first because the response handler deletes or updates this stored row once
        // the request finishes.
        if (requestDao.saveRequest(requestInfo)) {
            Logger.info("AsyncUploadUtils", "开始离线上传  upload ＝2＝");
            if (uploadListener != null) {
                uploadListener.onRequestSaved(requestInfo.getId(), requestInfo.getFunction(),
                        requestInfo.getRequestData());
            }
            // Reached only when a direct caller passes null; uploadInternal always supplies a
            // handler.
            if (responseHandler == null) {
                responseHandler = new NormalResponseHandler(context,
                        requestInfo);
            }
            Logger.info("AsyncUploadUtils", "to upload: " + requestInfo);
            if (requestInfo.getFunction() != null && requestInfo.getFunction().equals("54")) {
                Logger.info("AsyncUploadUtils", "离线图片上传开始");
            }
            httpSender.send(context,
                    requestInfo.getUrl(), requestInfo.getHttpHeaders(),
                    requestInfo.toHttpRequestParams(), requestInfo.getContentType(),
                    responseHandler);
            id = requestInfo.getId();
        } else {
            Logger.info("AsyncUploadUtils", "save request fail: " + requestInfo);
        }
        return id;
    }

    private int uploadInternal(RequestInfo requestInfo,
                               boolean useSynchronousMode, AbstractOfflineResponseHandler responseHandler) {
        Logger.info("AsyncUploadUtils", "开始离线上传  upload ＝a＝");
        if (responseHandler == null && handlerFactory != null) {
            responseHandler = handlerFactory.createHandler(context,
                    requestInfo);
        }
        if (responseHandler == null) {
            responseHandler = new NormalResponseHandler(context,
                    requestInfo);
        }
        Logger.info("AsyncUploadUtils", "开始离线上传  upload ＝b＝" + useSynchronousMode);
        // The mode flag is set on the handler before sending; upload passes false and
        // uploadSynchronous passes true.
        responseHandler.setUseSynchronousMode(useSynchronousMode);
        return doUpload(requestInfo, responseHandler);
    }

    private int uploadWithDefaultHandler(RequestInfo requestInfo,
                                         boolean useSynchronousMode) {
        return uploadInternal(requestInfo, useSynchronousMode, null);
    }

    public int upload(String function, String requestData,
                      RequestParams requestParams) {
        RequestInfo requestInfo = new RequestInfo(function,
                requestData, requestParams);
        return uploadWithDefaultHandler(requestInfo, false);
    }

    public int uploadSynchronous(String function, String requestData, RequestParams requestParams) {
        RequestInfo requestInfo = new RequestInfo(function,
                requestData, requestParams);
        Logger.info("AsyncUploadUtils", "request params is [" + requestParams.toString()
                + "]");
        return uploadWithDefaultHandler(requestInfo, true);
    }
}
