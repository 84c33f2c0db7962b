/*
 * Sends one order detail request to the server and reports the outcome to the handler given at
 * construction. The post carries the device id together with the given kind and code. On either
 * outcome, a message with its what code and the raw response text as obj goes to that handler. So
 * the answer is handled on the handler's thread, not the callback's.
 */
package com.talnodex.userdefined.order;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.util.UserSession;

import org.apache.http.Header;

public class OrderDetailLoader {
    private Handler handler = null;
    private Context context = null;

    /**
     * The handler must not be null, because both callbacks use it without a check.
     */
    public OrderDetailLoader(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
    }

    public void requestDetail(String kind, String code) {
        RequestParams params = new RequestParams();
        params.put("deviceId", UserSession.getDeviceId(context));
        params.put("kind", kind);
        params.put("code", code);
        // The request runs asynchronously. This method returns at once, and only the handler
        // message tells the caller how it ended.
        SOSApplication.getAppDataHolder().post(context, AppConfig.getOrderDetailUrl(), params, new ResponseHandler2() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Message msg = handler.obtainMessage();
                // detail request failed
                msg.what = 9437201;
                msg.obj = response;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Message msg = handler.obtainMessage();
                // detail request succeeded
                msg.what = 9437200;
                msg.obj = response;
                handler.sendMessage(msg);
            }
        });

    }
}
