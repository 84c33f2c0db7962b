/*
 * Sends a ModifyConversationParam to the modify-conversation URL from AppConfig and decodes the
 * reply into a ModifyConversationResult. launch chains the callback, URL and param onto the
 * inherited builder and executes it. parseRawJsonData turns the raw JSON text into the result.
 */
package com.easemob.chatuidemo.net.task;

import android.text.TextUtils;

import com.easemob.chatuidemo.net.entity.ModifyConversationParam;
import com.easemob.chatuidemo.net.entity.ModifyConversationResult;
import com.google.gson.Gson;
import com.talnodex.base.http.callback.RequestCallback;
import com.talnodex.base.http.request.BaseNetRequest;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.DebugLog;

/**
 * ModifyConversationNetRequest
 * <p>
 *
 * 修改会话网络请求
 */
public class ModifyConversationNetRequest extends BaseNetRequest
        <ModifyConversationParam, ModifyConversationResult> {

    @Override
    public ModifyConversationResult parseRawJsonData(String jsonStr) {
        DebugLog.logWithLocation(jsonStr);
        try {
            // An empty reply or a decoding exception gives null, so a failed parse cannot be told
            // apart from an empty reply.
            if (!TextUtils.isEmpty(jsonStr)) {
                Gson gson = new Gson();
                return gson.fromJson(jsonStr, ModifyConversationResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void launch(ModifyConversationParam param, RequestCallback<ModifyConversationResult> callback) {
        // As with the add request, no request type is set in this chain.
        setNetManagerListener(callback)
                .setUrl(AppConfig.getModifyConversationUrl())
                .setParam(param)
                .execute();
    }
}
