/*
 * Fetches group-chat messages. launch reads the URL from AppConfig, logs it with the param as
 * JSON, then sets the callback, URL, param and POST on the inherited builder and executes.
 * parseRawJsonData decodes the reply text into a GetMultChatMessagesResult.
 */
package com.easemob.chatuidemo.net.task;

import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.GetMultChatMessagesParam;
import com.easemob.chatuidemo.net.entity.GetMultChatMessagesResult;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.request.BaseNetRequest;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.DebugLog;

/**
 * GetMultChatMessagesNetRequest
 * <p>
 * 获取群聊消息列表网络请求
 */
public class GetMultChatMessagesNetRequest extends BaseNetRequest<GetMultChatMessagesParam, GetMultChatMessagesResult> {


    @Override
    public GetMultChatMessagesResult parseRawJsonData(String jsonStr) {
        DebugLog.logWithLocation(jsonStr);
        try {
            // Empty input skips Gson, and any exception during decoding is printed and swallowed;
            // both paths return null.
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                return gson.fromJson(jsonStr, GetMultChatMessagesResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void launch(GetMultChatMessagesParam param, RequestCallback<GetMultChatMessagesResult> callback) {
        String url = AppConfig.getMultChatMessagesUrl();
        DebugLog.logWithLocation("url = " + url + "\nparam = " + new Gson().toJson(param));
        // POST is set explicitly here, as in the single-chat and delete requests, while the
        // conversation requests leave the type unset.
        setNetManagerListener(callback)
                .setUrl(url)
                .setParam(param)
                .setRequestType(REQUEST_TYPE_POST)
                .execute();
    }
}
