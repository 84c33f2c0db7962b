/*
 * Fetches the conversation list. launch reads the list URL from AppConfig, logs the URL with the
 * param, then chains the callback, param and URL onto the inherited builder and executes.
 * parseRawJsonData decodes the reply into a GetConversationListResult whose payload is a list of
 * ChatInfo.
 */
package com.easemob.chatuidemo.net.task;

import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.GetConversationListParam;
import com.easemob.chatuidemo.net.entity.GetConversationListResult;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.request.BaseNetRequest;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.DebugLog;

/**
 * GetConversationListRequest
 * <p>
 * 获取会话列表网络请求
 */
public class GetConversationListRequest extends BaseNetRequest
        <GetConversationListParam, GetConversationListResult> {

    @Override
    public GetConversationListResult parseRawJsonData(String jsonStr) {
        DebugLog.logWithLocation(jsonStr);
        try {
            // Null or empty text and any parse exception both yield null, so the caller sees no
            // result rather than an error.
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                return gson.fromJson(jsonStr, GetConversationListResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void launch(GetConversationListParam param, RequestCallback<GetConversationListResult> callback) {
        String url = AppConfig.getConversationListUrl();
        // The param is serialized with a separate Gson instance only for this log line; the
        // request itself receives the param object.
        DebugLog.logWithLocation("url = " + url + "\nparam = " + new Gson().toJson(param));
        setNetManagerListener(callback)
                .setParam(param)
                .setUrl(url)
                .execute();
    }
}
