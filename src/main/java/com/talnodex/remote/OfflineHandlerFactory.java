/*
 * Default factory: every request gets a NormalResponseHandler bound to the given context and
 * request.
 */
package com.talnodex.remote;

import android.content.Context;

import com.talnodex.entity.RequestInfo;
import com.talnodex.upload.handler.NormalResponseHandler;

public class OfflineHandlerFactory implements HandlerFactory {

    @Override
    public AbstractOfflineResponseHandler createHandler(Context context, RequestInfo info) {
        return new NormalResponseHandler(context, info);
    }
}
