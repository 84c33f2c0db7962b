/*
 * Requests a customer's visit records over HTTP and reports the outcome to a handler.
 * requestCustomerDistribution sends the query through the application's shared client. On failure,
 * the inner response handler posts VISIT_ERR_MSG. On success, it parses the reply with parseJson,
 * orders it with sort, and posts the list as VISIT_SUCCESS_MSG.
 */
package com.talnodex.customer.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.customer.dao.VisitInfo;
import com.talnodex.customer.utils.Constants;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.util.json.JSONArray;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.Header;

public class VisitThread {

    private Handler handler;
    private Context context;
    private String code;

    public VisitThread(Handler mHandler, Context mContext, String mCode) {
        super();
        this.handler = mHandler;
        this.context = mContext;
        this.code = mCode;
    }

    public RequestHandle requestCustomerDistribution() {
        JSONObject json = new JSONObject();
        // A JSONException here is only printed, and the request still goes out with whatever keys
        // were put before it.
        try {
            json.put("type", "customerDistribution");
            json.put("deviceId", PersistentSharedConfig.getUserId(context));
            json.put("customerCode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams requestParams = new RequestParams();
        // The whole JSON query travels as a single downlinkReqStr parameter of a GET request to
        // the downlink URL.
        requestParams.put("downlinkReqStr", json.toString());
        AsyncHttpClient httpClient = SOSApplication.getGlobalHttpClient();
        RequestHandle handle = httpClient.get(context,
                Config.getDownlinkUrl(), requestParams,
                new LoadDataHttpResponseHandler());
        // The handle goes back to the caller, while the outcome arrives only through the handler
        // messages.
        return handle;
    }

    private final class LoadDataHttpResponseHandler extends
            TalnodexHttpResponseHandler {

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            // The error message carries no obj, and the status code, headers and body are dropped.
            Message msg = handler.obtainMessage();
            msg.what = Constants.VISIT_ERR_MSG;
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              String responseString) {
            // A reply that fails to parse still yields a success message, carrying the visits read
            // before the failure or an empty list.
            ArrayList<VisitInfo> visits = new ArrayList<VisitInfo>();
            parseJson(responseString, visits);
            // A visit with a missing or non-numeric signInTime sorts after all the others.
            sort(visits);
            Message msg = handler.obtainMessage();
            msg.what = Constants.VISIT_SUCCESS_MSG;
            msg.obj = visits;
            handler.sendMessage(msg);

        }

    }

    private void parseJson(String respon, ArrayList<VisitInfo> visits) {
        try {
            JSONObject json = new JSONObject(respon);
            JSONArray data = json.getJSONArray("data");
            // Each element of data must be a JSON object. Of its keys only the four below are
            // used, each read as a string and copied to the matching field; all other keys are
            // ignored.
            for (int i = 0; i < data.length(); i++) {
                VisitInfo v = new VisitInfo();
                Iterator keys = ((JSONObject) data.get(i))
                        .keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = ((JSONObject) data.get(i))
                            .getString(key);
                    if ("employeeCode".equals(key)) {
                        v.setCode(value);
                    } else if ("employeeName".equals(key)) {
                        v.setName(value);
                    } else if ("signInTime".equals(key)) {
                        v.setServiceTime(value);
                    } else if ("visitTime".equals(key)) {
                        v.setTime(value);
                    }
                }

                visits.add(v);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /** Sorts visits by sign-in time, newest first. */
    private void sort(ArrayList<VisitInfo> visits) {
        Collections.sort(visits, new Comparator<VisitInfo>() {
            @Override
            public int compare(VisitInfo lhs, VisitInfo rhs) {
                // The arguments are swapped so that larger values come first: comparing 5 with 9
                // returns Long.compare(9, 5), which is positive, so 9 sorts ahead.
                // Collections.sort is stable, so equal values keep their parse order.
                return Long.compare(rhs.getServiceTimeValue(), lhs.getServiceTimeValue());
            }
        });
    }
}
