/*
 * Gives every upload a NormalResponseHandler for its request; UploadUtils uses it when built with
 * only a Context.
 */
package com.talnodex.uploader;

import android.content.Context;

import com.talnodex.entity.RequestInfo;
import com.talnodex.uploader.responsehandlers.NormalResponseHandler;

public class DefaultOfflineUploadHandlerFactory implements UploadHandlerFactory {
	@Override
	public AbstractOfflineResponseHandler createResponseHandler(Context context, RequestInfo requestInfo) {
		return new NormalResponseHandler(context, requestInfo);
	}
}
