/*
 * Creates the response handler used for the upload of one request.
 */
package com.talnodex.remote;

import android.content.Context;

import com.talnodex.entity.RequestInfo;

public interface HandlerFactory {
    AbstractOfflineResponseHandler createHandler(Context context, RequestInfo info);
}
