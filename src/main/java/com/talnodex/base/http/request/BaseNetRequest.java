package com.talnodex.base.http.request;

import com.talnodex.application.SOSApplication;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.param.JsonParamHolder;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.TalnodexHttpResponseHandler;

import org.apache.http.Header;

/**
 * Base of the typed requests: the param goes out as JSON in "userStr" (JsonParamHolder), the reply
 * is parsed by the subclass and handed to the RequestCallback (a null parse is a failure).
 */
public abstract class BaseNetRequest<Param, Entity> implements NetRequestInterface<Param, Entity> {

    /** Request types: 0 (the default) sends a GET, 1 a POST. */
    public static final int REQUEST_TYPE_GET = 0;
    public static final int REQUEST_TYPE_POST = 1;

    private Param mParam;
    private String mUrl;
    private int mRequestType = REQUEST_TYPE_GET;
    private RequestCallback<Entity> mCallback;
    private RequestHandle mHandle;
    private boolean mCancelled;

    /** Builds the request from param and sends it; the outcome goes to callback. */
    public abstract void launch(Param param, RequestCallback<Entity> callback);

    public BaseNetRequest<Param, Entity> setNetManagerListener(RequestCallback<Entity> callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public BaseNetRequest<Param, Entity> setParam(Param param) {
        mParam = param;
        return this;
    }

    @Override
    public BaseNetRequest<Param, Entity> setUrl(String url) {
        mUrl = url;
        return this;
    }

    @Override
    public BaseNetRequest<Param, Entity> setRequestType(int requestType) {
        mRequestType = requestType;
        return this;
    }

    @Override
    public RequestHandle execute() {
        mCancelled = false;
        RequestParams params = new JsonParamHolder<Param>().setParam(mParam).buildParams();
        HttpClient client = SOSApplication.getAppDataHolder();
        TalnodexHttpResponseHandler handler = new TalnodexHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (mCallback == null || mCancelled) {
                    return;
                }
                Entity entity = parseRawJsonData(responseString);
                if (entity != null) {
                    mCallback.onSuccess(statusCode, entity);
                } else {
                    mCallback.onFailure(statusCode, responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (mCallback != null && !mCancelled) {
                    mCallback.onFailure(statusCode, throwable != null ? throwable.getMessage() : responseString);
                }
            }
        };
        if (mRequestType == REQUEST_TYPE_POST) {
            mHandle = client.post(SOSApplication.getAppContext(), mUrl, params, handler);
        } else {
            mHandle = client.get(SOSApplication.getAppContext(), mUrl, params, handler);
        }
        return mHandle;
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if (mHandle != null) {
            mHandle.cancel(true);
        }
        if (mCallback != null) {
            mCallback.onCancel();
        }
    }
}
