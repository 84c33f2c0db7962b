/*
 * Ties the outcome of an HTTP upload to the request stored for offline retry. Subclasses interpret
 * the response, and this class then deletes the stored request or flags it offline.
 */
package com.talnodex.remote;

import android.content.Context;

import com.talnodex.http.ResponseHandler2;
import com.talnodex.entity.RequestInfo;
import com.talnodex.log.Logger;
import com.talnodex.upload.dao.DefaultRequestDao;
import com.talnodex.upload.dao.RequestDao;

import org.apache.http.Header;

public abstract class AbstractOfflineResponseHandler extends ResponseHandler2 {

	protected Context context;

	protected RequestInfo requestInfo;

	protected RequestDao requestDao;

	public AbstractOfflineResponseHandler(Context context, RequestInfo requestInfo) {
		this.context = context;
		this.requestInfo = requestInfo;
		requestDao = new DefaultRequestDao(this.context);
	}

	public abstract void handleFailure(final int statusCode, final Header[] headers, final String responseString,
			final RequestInfo requestInfo, final Throwable error);

	public abstract boolean handleResponse(final int statusCode, final Header[] headers, final String responseString,
			final RequestInfo requestInfo);

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
		// Only flags a request not yet marked, so a retry that fails again does not call
		// markOffline a second time.
		if (requestInfo.getOffline() == 0) {
			requestDao.markOffline(requestInfo);
		}
		handleFailure(statusCode, headers, responseString, requestInfo, error);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		// A true return means the response was handled, so the stored request is removed; false
		// keeps it, flagged offline, for a later attempt.
		if (handleResponse(statusCode, headers, responseString, requestInfo)) {
			Logger.debug("AbstractOfflineResponseHandler", "request: " + requestInfo);
			Logger.debug("AbstractOfflineResponseHandler", "response: " + responseString);
			requestDao.deleteRequest(requestInfo);
		} else {
			if (requestInfo.getOffline() == 0) {
				requestDao.markOffline(requestInfo);
			}
		}
	}
}
