/*
 * Supplies the response handler UploadUtils attaches to each request it posts.
 */
package com.talnodex.uploader;

import android.content.Context;

import com.talnodex.entity.RequestInfo;

public interface UploadHandlerFactory {

	public AbstractOfflineResponseHandler createResponseHandler(Context context, RequestInfo requestInfo) ;
	
}
