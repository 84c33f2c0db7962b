/*
 * Sends a DeleteMessageParam to the delete-message URL from AppConfig as a POST and decodes the
 * reply into a DeleteMessageResult. launch chains the callback, param, URL and request type onto
 * the inherited builder before executing. parseRawJsonData handles the JSON decoding.
 */
package com.easemob.chatuidemo.net.task;

import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.DeleteMessageParam;
import com.easemob.chatuidemo.net.entity.DeleteMessageResult;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.request.BaseNetRequest;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.DebugLog;

/**
 * DeleteMessageNetRequest
 * <p>
 * 删除消息网络请求
 */
public class DeleteMessageNetRequest extends BaseNetRequest<DeleteMessageParam, DeleteMessageResult> {

    @Override
    public DeleteMessageResult parseRawJsonData(String jsonStr) {
        DebugLog.logWithLocation(jsonStr);
        try {
            // An empty response or a Gson exception falls through to return null instead of
            // throwing; the stack trace is printed.
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                return gson.fromJson(jsonStr, DeleteMessageResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void launch(DeleteMessageParam param, RequestCallback<DeleteMessageResult> callback) {
        // Each setter returns the builder, so the order of param, URL and type here does not
        // matter as long as execute comes last.
        setNetManagerListener(callback)
                .setParam(param)
                .setUrl(AppConfig.getDeleteMessageUrl())
                .setRequestType(REQUEST_TYPE_POST)
                .execute();
    }
}
