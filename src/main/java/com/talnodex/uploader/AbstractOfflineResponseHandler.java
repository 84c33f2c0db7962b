/*
 * Base response handler for stored upload requests. It holds the RequestInfo the upload was built
 * from and a DefaultRequestDao, and it updates the request store on each HTTP outcome before
 * handing over to a subclass callback that also receives the RequestInfo. A failed request that is
 * not yet offline is moved to the offline store, and a successful one is deleted. Subclasses
 * implement only the two RequestInfo-taking callbacks.
 */
package com.talnodex.uploader;

import android.content.Context;
import android.util.Log;

import com.talnodex.entity.RequestInfo;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.uploader.dao.DefaultRequestDao;
import com.talnodex.uploader.dao.RequestDao;

import org.apache.http.Header;

public abstract class AbstractOfflineResponseHandler extends TalnodexHttpResponseHandler {

	private static final String TAG = "AbstractOfflineResponseHandler";
	protected Context mContext;
	protected RequestInfo mRequestInfo;
	protected RequestDao mRequestDao;

	public AbstractOfflineResponseHandler(Context context, RequestInfo requestInfo) {
		this.mContext = context;
		this.mRequestInfo = requestInfo;
		this.mRequestDao = new DefaultRequestDao(this.mContext);
	}

	/**
	 * 更新请求信息
	 * @param requestInfo
	 */
	public void setRequestInfo(RequestInfo requestInfo) {
		// Both outcome methods act on whichever RequestInfo was set most recently.
		mRequestInfo = requestInfo;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		//上传失败，数据转存到离线库
		if(mRequestInfo.getOffline() == 0) {
			mRequestDao.updateRequestInfoToOffline(mRequestInfo);
		}
		
		Log.i(TAG, "request: " + mRequestInfo);
		Log.i(TAG, "response: " + responseString);

		onFailure(statusCode, headers, responseString, mRequestInfo, throwable);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		//上传成功，删除数据
		Log.i(TAG, "request: " + mRequestInfo);
		Log.i(TAG, "response: " + responseString);
		
		// The record is deleted before the subclass callback runs, so it is already gone when that
		// callback sees the RequestInfo.
		mRequestDao.deleteRequestInfo(mRequestInfo);
		
		onSuccess(statusCode, headers, responseString, mRequestInfo);
	}

	public abstract void onSuccess(int statusCode, Header[] headers, String responseString, RequestInfo requestInfo);

	public abstract void onFailure(int statusCode, Header[] headers, String responseString, RequestInfo requestInfo, Throwable throwable);

}
