/*
 * Handles each start intent on the IntentService worker thread, one at a time. onHandleIntent maps
 * the request's type to a report kind, a code and a day. It sends these as one JSON string under
 * downlinkReqStr to the report address and turns the data rows into Parcelables of the matching
 * model class. It then broadcasts them with the request and an error code. No state is kept
 * between intents, and an intent without a Request gets no broadcast.
 */
package com.talnodex.report;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.report.model.LocationInfo;
import com.talnodex.report.model.OrganizationInfo;
import com.talnodex.report.model.Request;
import com.talnodex.report.model.TrajectoryInfo;
import com.talnodex.report.model.VisitInfo;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.NetClient;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The report service of the visit-trajectory screens (started by the action "com.ixnofen.report.ReportService" with a
 * Request under "REQUEST"): asks the server's report downlink for what the request's type names (11 the organisation
 * tree, 9/1 one location, 10/2 the locations of a group, 12/3 a trajectory of the day, any other the visit list of the
 * request's code or id) and broadcasts the answer the way BaseActivity reads it.
 */
public class ReportService extends IntentService {

    /**
     * The name given is that of the worker thread.
     */
    public ReportService() {
        super("ReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing intent or REQUEST extra returns here with no broadcast, so the screen that
        // asked hears nothing back.
        Request request = intent == null ? null : (Request) intent.getParcelableExtra("REQUEST");
        if (request == null) {
            return;
        }
        int type = request.getType();
        // code falls back to id; when both are null the query sends "-1".
        String code = request.getCode() != null ? request.getCode() : request.getId();
        // E.g. type 10 gives reportLocation and later a list of LocationInfo rows, while type 9
        // gives the same kind but only its first row.
        String kind = type == 11 ? "reportOrganization" : type == 9 || type == 1 || type == 10 || type == 2 ? "reportLocation"
                : type == 12 || type == 3 ? "reportTrajectoryNew" : "reportVisitTrajectory";
        // The day is the first non-null of start date, extra and from date; when all are null an
        // empty time is sent.
        String day = request.getStartDate() != null ? request.getStartDate()
                : request.getExtra() != null ? request.getExtra() : request.getFromDate();
        if (type == 6) {
            request.setAction(6); // a group spread answers as the visit screen's reload of one organisation (action 6)
        }
        Intent answer = new Intent("com.ixnofen.report.service.broadcast");
        // Limits delivery of the broadcast to this app's own package.
        answer.setPackage(getPackageName());
        answer.putExtra("REQUEST_TYPE", request);
        // 0 success, 1 socket timeout, 2 I/O failure or an answer with no text or no data member,
        // 3 a runtime failure such as text that is not a JSON object.
        int exception = 0;
        try {
            JsonObject q = new JsonObject();
            q.addProperty("type", kind);
            q.addProperty("deviceId", UserSession.getDeviceId());
            q.addProperty("code", code == null ? "-1" : code);
            q.addProperty("time", day == null ? "" : day);
            RequestParams params = new RequestParams();
            params.put("downlinkReqStr", q.toString());
            String text = NetClient.getString(this, HttpClient.buildUrl(true, AppConfig.getReportUrl(), params));
            JsonObject o = text == null ? null : new JsonParser().parse(text).getAsJsonObject();
            if (o == null || !o.has("data")) {
                exception = 2;
            } else {
                answer.putExtra("REPORT_UPDATETIME", o.has("lastUpdateTime") ? o.get("lastUpdateTime").getAsString() : null);
                JsonArray rows = o.getAsJsonArray("data");
                Gson gson = new Gson();
                Class<? extends Parcelable> cls = type == 11 ? OrganizationInfo.class : kind.equals("reportLocation")
                        ? LocationInfo.class : type == 12 || type == 3 ? TrajectoryInfo.class : VisitInfo.class;
                ArrayList<Parcelable> items = new ArrayList<Parcelable>();
                for (int i = 0; i < rows.size(); i++) {
                    items.add(gson.fromJson(rows.get(i), cls));
                }
                // Single-result types send one Parcelable, or null when no rows came. The other
                // types send a list only when it has rows, so no rows leaves the extra absent.
                if (type == 11 || type == 9 || type == 1 || type == 12 || type == 3) {
                    answer.putExtra("com.ixnofen.report.broadcast.data", items.isEmpty() ? null : items.get(0));
                } else if (!items.isEmpty()) {
                    answer.putParcelableArrayListExtra("com.ixnofen.report.broadcast.data", items);
                }
            }
        } catch (SocketTimeoutException e) {
            // This catch must stay before the IOException one, since SocketTimeoutException is its
            // subclass.
            exception = 1;
        } catch (java.io.IOException e) {
            exception = 2;
        } catch (RuntimeException e) {
            exception = 3;
        }
        // Reached on every path past the request check, success included.
        answer.putExtra("REPORT_SERVICE_EXCEPTION", exception);
        sendBroadcast(answer);
    }
}
