/*
 * Fetches single-chat messages. launch reads the URL from AppConfig, logs it with the param as
 * JSON, then sets the callback, param, POST and URL on the inherited builder and executes.
 * parseRawJsonData decodes the reply text into a GetSingleChatMessagesResult.
 */
package com.easemob.chatuidemo.net.task;

import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.GetSingleChatMessagesParam;
import com.easemob.chatuidemo.net.entity.GetSingleChatMessagesResult;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.request.BaseNetRequest;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.DebugLog;

/**
 * GetSingleChatMessagesNetRequest
 * <p>
 * 获取单聊消息列表网络请求
 */
public class GetSingleChatMessagesNetRequest extends BaseNetRequest<GetSingleChatMessagesParam, GetSingleChatMessagesResult> {
    @Override
    public GetSingleChatMessagesResult parseRawJsonData(String jsonStr) {

        DebugLog.logWithLocation(jsonStr);
        try {
            // A null or empty response, or any exception thrown by Gson, leads to the null
            // returned at the end.
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                return gson.fromJson(jsonStr, GetSingleChatMessagesResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void launch(GetSingleChatMessagesParam param, RequestCallback<GetSingleChatMessagesResult> callback) {
        String url = AppConfig.getSingleChatMessagesUrl();
        DebugLog.logWithLocation("url = " + url + "\nparam = " + new Gson().toJson(param));
        // The builder calls can appear in any order before execute; execute must stay last so that
        // the URL and param are already set when the request starts.
        setNetManagerListener(callback)
                .setParam(param)
                .setRequestType(REQUEST_TYPE_POST)
                .setUrl(url)
                .execute();
    }
}
