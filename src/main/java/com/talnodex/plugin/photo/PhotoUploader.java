/*
 * Sends one image file as a multipart upload whose form field carries a JSON description with the
 * device id and the current time, and passes the server reply to the caller's handler.
 */
package com.talnodex.plugin.photo;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.entity.RequestInfo;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.util.DateUtil;
import com.talnodex.util.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader {

    public static void uploadPhotograph(String filename, Context context, ResponseHandler2 handler) {
        JSONObject jsondata = new JSONObject(), data = new JSONObject();
        JSONArray array = new JSONArray();
        ResponseHandler2 responseHandler = handler;
        try {
            jsondata.put("type", "pulginphotograph");
            data.put("deviceId", UserSession.getDeviceId(context));
            data.put("renderTime", DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
            jsondata.put("data", data);
            String jsonStr = jsondata.toString();
            // The JSON text travels in the uplinkStr field, while the file is attached by name
            // alongside it in the same multipart request.
            RequestParams params = new RequestParams("uplinkStr", jsonStr);
            params.setFileNames(new String[]{filename});
            params.setMultipart(true);
            RequestInfo info = new RequestInfo(AppConfig.getUrl("pulginphotograph"), "header", params);
            SOSApplication.getAppDataHolder().sendRequest(context, info.getUrl(), info.getHttpHeaders(), info
                    .toHttpRequestParams(), info.getContentType(), responseHandler);
        } catch (JSONException e) {
            // A JSON error is only printed; no request is sent and the handler is not called, so
            // the caller gets no reply.
            e.printStackTrace();
        }
    }

}
