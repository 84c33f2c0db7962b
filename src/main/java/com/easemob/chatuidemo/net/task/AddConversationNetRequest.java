/*
 * Sends an AddConversationParam to the add-conversation URL taken from AppConfig and decodes the
 * reply into an AddConversationResult. launch chains the callback, URL and param onto the
 * inherited request builder and then executes it. parseRawJsonData turns the raw JSON text into
 * the result object.
 */
package com.easemob.chatuidemo.net.task;

import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.AddConversationParam;
import com.easemob.chatuidemo.net.entity.AddConversationResult;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.request.BaseNetRequest;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.DebugLog;

/**
 * AddConversationNetRequest
 * <p>
 * 添加会话网络请求
 */
public class AddConversationNetRequest extends BaseNetRequest<AddConversationParam, AddConversationResult> {

    @Override
    public AddConversationResult parseRawJsonData(String jsonStr) {
        DebugLog.logWithLocation(jsonStr);
        try {
            // Null or empty text and any Gson failure both end in a null result, so code using the
            // result must handle null.
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                return gson.fromJson(jsonStr, AddConversationResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void launch(AddConversationParam param, RequestCallback<AddConversationResult> callback) {
        // No request type is set in this chain, unlike the delete and message-list requests, which
        // set POST.
        setNetManagerListener(callback)
                .setUrl(AppConfig.getAddConversationUrl())
                .setParam(param)
                .execute();
    }
}
