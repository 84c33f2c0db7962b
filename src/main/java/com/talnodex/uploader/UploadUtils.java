/*
 * Saves each upload request through a RequestDao before posting it, so the handler can later
 * delete the stored record or move it to the offline store. Every path ends in upload(RequestInfo,
 * handler), which persists the request, notifies the saved-listener, then posts with the request's
 * own URL, headers, params and content type. Handlers come from the configured factory, falling
 * back to DefaultResponseHandler, and isSync only switches the handler's synchronous mode. Each
 * upload returns the request id, or -1 when saving fails and nothing is sent.
 */
package com.talnodex.uploader;

import android.content.Context;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.entity.RequestInfo;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.uploader.dao.DefaultRequestDao;
import com.talnodex.uploader.dao.RequestDao;

import java.util.concurrent.ExecutorService;

import org.apache.http.Header;

public class UploadUtils {

	private static final String TAG = "AsyncUploadUtils";

	private Context mContext;

	private AsyncHttpClient mHttpClient;

	private RequestDao mRequestDao;

	private UploadHandlerFactory mResponseHandlerFactory;

	private OnRequestSavedListener mOnSavedListener;

	public UploadUtils(Context context) {
		this(context, new DefaultOfflineUploadHandlerFactory());
	}

	public UploadUtils(Context context, UploadHandlerFactory uploadHandlerFactory) {
		this(context, SOSApplication.getGlobalHttpClient(), new DefaultRequestDao(context.getApplicationContext()),
				uploadHandlerFactory);
	}

	public UploadUtils(Context context, AsyncHttpClient httpClient, UploadHandlerFactory uploadHandlerFactory) {
		this(context, httpClient, new DefaultRequestDao(context.getApplicationContext()), uploadHandlerFactory);
	}

	public UploadUtils(Context context, AsyncHttpClient httpClient, RequestDao requestDao,
			UploadHandlerFactory uploadHandlerFactory) {
		// Only the application context is kept, so this instance does not hold a shorter-lived
		// context that was passed in.
		mContext = context.getApplicationContext();
		// A null client gets a fresh private AsyncHttpClient, not the one from SOSApplication.
		if (httpClient == null) {
			mHttpClient = new AsyncHttpClient();
		} else {
			mHttpClient = httpClient;
		}

		if (requestDao == null) {
			mRequestDao = new DefaultRequestDao(mContext);
		} else {
			mRequestDao = requestDao;
		}
		
		// The factory may be null; upload(request, isSync) falls back to DefaultResponseHandler in
		// that case.
		mResponseHandlerFactory = uploadHandlerFactory;
	}

	public void setThreadPool(ExecutorService threadPool) {
		// Changes the pool of whichever client this instance posts through. For the one- and
		// two-argument constructors, that is the client from SOSApplication.getGlobalHttpClient().
		mHttpClient.setThreadPool(threadPool);
	}

	public void setOnSavedListener(OnRequestSavedListener onSavedListener) {
		this.mOnSavedListener = onSavedListener;
	}

	public int upload(RequestInfo request, AbstractOfflineResponseHandler responseHandler) {

		// Saving comes first; if it returns false, the request is never posted and the caller gets
		// -1.
		boolean results = mRequestDao.saveRequestInfo(request);

		if (results) {
			if (mOnSavedListener != null) {
				// The listener gets the id as it stands after saveRequestInfo, before any network
				// call.
				mOnSavedListener.onRequestSaved(request.getId(), request.getFunction(), request.getRequestData());
			}

			// Even the fallback handler keeps the base-class bookkeeping, deleting the record on
			// success or moving it offline on failure.
			if (responseHandler == null) {
				responseHandler = new DefaultResponseHandler(mContext, request);
			}

			Log.i(TAG, "to upload: " + request);

			mHttpClient.post(mContext, request.getUrl(), request.getHttpHeaders(),
					request.toHttpRequestParams(), request.getContentType(), responseHandler);

			return request.getId();
		} else {
			Log.i(TAG,"save request fail: " + request);

			return -1;
		}
	}

	public int asyncUpload(RequestInfo request) {
		return upload(request, false);
	}

	public int syncUpload(RequestInfo request) {
		return upload(request, true);
	}

	private int upload(RequestInfo request, boolean isSync) {

		AbstractOfflineResponseHandler handler = null;
		if (mResponseHandlerFactory == null) {
			// 不配置， 默认创建DefaultResponseHandler
			handler = new DefaultResponseHandler(mContext, request);
		} else {
			handler = mResponseHandlerFactory.createResponseHandler(mContext, request);
		}
		// A factory may return null, so there is a second fallback after asking it.
		if (handler == null) {
			// 工厂未返回处理器时使用DefaultResponseHandler
			handler = new DefaultResponseHandler(mContext, request);
		}
		// This flag is the only difference between the asyncUpload and syncUpload paths.
		handler.setUseSynchronousMode(isSync);

		return upload(request, handler);
	}

	/**
	 * 包装请求信息，然后上传
	 * 
	 * @param url
	 *            服务器地址
	 * @param function
	 *            请求功能
	 * @param requestParams
	 *            参数( 见 {@link RequestParams} )
	 * @return 请求ID，保存失败返回 -1
	 */
	public int asyncUpload(String url, String function, RequestParams requestParams) {
		RequestInfo request = new RequestInfo(url, function, requestParams);
		return upload(request, false);
	}

	public int syncUpload(String url, String function, RequestParams requestParams) {
		RequestInfo request = new RequestInfo(url, function, requestParams);
		return upload(request, true);
	}

	/**
	 * Only logs the response; the stored record is still handled by
	 * AbstractOfflineResponseHandler.
	 */
	private static class DefaultResponseHandler extends AbstractOfflineResponseHandler {

		public DefaultResponseHandler(Context context, RequestInfo reqeustInfo) {
			super(context, reqeustInfo);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString, RequestInfo requestInfo) {
			Log.i(TAG, "response:" + responseString);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, RequestInfo requestInfo, Throwable throwable) {
			Log.i(TAG, "response:" + responseString);
		}

	}

	/**
	 * Fires after the request is saved and before it is posted, and only when saving succeeded.
	 */
	public interface OnRequestSavedListener {
		/**
		 * 请求保存成功后、上传前通知
		 * 
		 * @param id
		 * @param function
		 * @param requestData
		 */
		public void onRequestSaved(int id, String function, String requestData);
	}

}
