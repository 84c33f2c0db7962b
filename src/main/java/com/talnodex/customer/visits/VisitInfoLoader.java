/*
 * Sends a customer visit query to the visit service and reports the result through the caller's
 * Handler. requestVisits builds the request and returns at once. Later the inner response handler
 * parses the "data" array and sorts it by sign-in time. It then sends VISIT_SUCCESS_MSG with the
 * list as obj, or VISIT_ERR_MSG with no payload when the request fails.
 */
package com.talnodex.customer.visits;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.customer.dao.VisitInfo;
import com.talnodex.customer.utils.Constants;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.http.Header;

/**
 * 请求客户的拜访记录，结果通过Handler返回
 */
public class VisitInfoLoader {

    /**
     * Receives both result messages, which are processed on the thread of this Handler's Looper.
     */
    private Handler handler;
    private Context context;
    private String customerCode;

    public VisitInfoLoader(Handler handler, Context context, String customerCode) {
        super();
        this.handler = handler;
        this.context = context;
        this.customerCode = customerCode;
    }

    /**
     * The JSON body goes into one form field named downlinkReqStr, for example
     * {"type":"customerDistribution","deviceId":...,"customerCode":...}. A JsonException while
     * building is only printed, so the request is still sent with whatever keys were added. The
     * handle returned is the one from sendRequest.
     */
    public RequestHandle requestVisits(){
        JsonObject2 jsonObject = new JsonObject2();
        try {
            jsonObject.put("type", "customerDistribution");
            jsonObject.put("deviceId", UserSession.getDeviceId(context));
            jsonObject.put("customerCode", customerCode);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("downlinkReqStr", jsonObject.toString());

        VisitResponseHandler responseHandler = new VisitResponseHandler();
        return SOSApplication.getAppDataHolder().sendRequest(context, com.talnodex.config.AppConfig.getVisitUrl(), params,
            responseHandler);
    }

    /**
     * Fills the passed list in place from each object in the "data" array. Only employeeCode,
     * employeeName, signInTime and visitTime are copied into the VisitInfo; other keys are
     * ignored. A JsonException is printed and stops parsing, so entries added before it stay and
     * the caller still reports success with a partial or empty list.
     */
    private void parseVisits(String response, ArrayList<VisitInfo> visitInfos) {
        JsonObject2 jsonObject;
        try {
            jsonObject = new JsonObject2(response);
            JsonArray baseArr = jsonObject.getJsonArray("data");
            for (int i = 0; i < baseArr.length(); i++) {
                VisitInfo visitInfo = new VisitInfo();
                Iterator it = ((JsonObject2)baseArr.get(i)).keys();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    String value = ((JsonObject2)baseArr.get(i)).getString(key);

                    if ("employeeCode".equals(key)) {
                        visitInfo.setCode(value);
                    } else if ("employeeName".equals(key)) {
                        visitInfo.setName(value);
                    } else if ("signInTime".equals(key)) {
                        visitInfo.setServiceTime(value);
                    }else if ("visitTime".equals(key)) {
                        visitInfo.setTime(value);
                    }
                }
                visitInfos.add(visitInfo);
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Newest sign-in first, so 1700000000000 sorts before 1690000000000. A missing or non-numeric
     * signInTime sorts after all the others.
     */
    private void sortByServiceTime(ArrayList<VisitInfo> visitInfos) {
        Collections.sort(visitInfos, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareServiceTime((VisitInfo)o1, (VisitInfo)o2);
            }

            // 按签到时间倒序
            public int compareServiceTime(VisitInfo o1, VisitInfo o2) {
                // Passing o2 first reverses the natural order, and Long.compare avoids the
                // overflow that subtracting two longs could cause.
                return Long.compare(o2.getServiceTimeValue(), o1.getServiceTimeValue());
            }
        });
    }

    /**
     * It is non-static, so its callbacks can reach the enclosing loader's handler and parsing
     * methods.
     */
    private final class VisitResponseHandler extends ResponseHandler2 {

        @Override
        public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
            // obtainMessage sets this handler as the message target, so sendMessage delivers the
            // message back to it.
            Message message = handler.obtainMessage();
            message.what = Constants.VISIT_ERR_MSG;
            handler.sendMessage(message);
        }

        @Override
        public void onSuccess(int arg0, Header[] arg1, String arg2) {
            ArrayList<VisitInfo> visitInfos = new ArrayList<VisitInfo>();
            parseVisits(arg2, visitInfos);
            sortByServiceTime(visitInfos);

            Message message = handler.obtainMessage();
            message.what = Constants.VISIT_SUCCESS_MSG;
            message.obj = visitInfos;
            handler.sendMessage(message);
        }

    }


}
