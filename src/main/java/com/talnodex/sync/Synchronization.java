/*
 * Downloads table data from the server's downlink URL and writes it into the local database. Each
 * sync asks SyncDbTools for the table's type and last update time and sends them, with the device
 * user id, as a JSON string in the downlinkReqStr parameter. An inner response handler applies the
 * returned JSON and stores its lastUpdateTime under that type, so the next request carries the
 * newer time. syncServiceTime reuses the same endpoint with type "time" and a handler the caller
 * supplies. cancelNetSync and finish are separate clean-up steps for the network and the database
 * helper.
 */
package com.talnodex.sync;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestParams;
import com.talnodex.userdefined.warings.db.SyncWaringTools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;

import org.apache.http.Header;

public class Synchronization {

    private static final String TAG = "Synchronization";
    private Context mContext = null;
    boolean bool = false;
    private SyncDbTools syncTools;
    /**
     * Server-side type looked up for the table of the latest syncTables or syncTablesEx call.
     */
    private String type;
    /**
     * Set only once a request is sent; cancelNetSync uses it to tell whether there is anything to
     * cancel.
     */
    private AsyncHttpClient httpClient;

    public Synchronization(Context context) {
        syncTools = new SyncDbTools(context);
        this.mContext = context;
    }

    /**
     * Overload with no listener; SyncTableResponseHandler null-checks the listener, so passing
     * none is allowed here.
     */
    public void syncTables(String tablename) {
        syncTables(tablename, null);
    }

    public void syncTables(String tableName, SynchronizedListener listener) {
        JSONObject json = new JSONObject();
        try {
            // The request JSON has three keys: deviceId, type and lastUpdateTime, the last two
            // read from SyncDbTools for this table.
            json.put("deviceId", PersistentSharedConfig.getUserId(mContext));
            json.put("type", syncTools.queryType(tableName));
            json.put("lastUpdateTime", syncTools.queryUpdateTime(tableName));
            // Handlers copy this field when they are created, so a later sync on the same instance
            // does not change the type an earlier response is saved under.
            type = json.getString("type");

            RequestParams requestParams = new RequestParams();
            requestParams.put("downlinkReqStr", json.toString());
            httpClient = SOSApplication.getGlobalHttpClient();
            httpClient.get(mContext, Config.getDownlinkUrl(), requestParams,
                    new SyncTableResponseHandler(listener, tableName));

        } catch (Exception e) {
            // A failure while building or sending the request is only printed, so no syncSuccess
            // or syncFailure callback fires for it.
            e.printStackTrace();
        }
    }

    /**
     * Sends the same request as syncTables, but every response goes through exeSyncTable with no
     * special case for the warning tables. The listener is called without a null check, so callers
     * must pass one.
     */
    public void syncTablesEx(String tableName, SynchronizedListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", PersistentSharedConfig.getUserId(mContext));
            json.put("type", syncTools.queryType(tableName));
            json.put("lastUpdateTime", syncTools.queryUpdateTime(tableName));
            type = json.getString("type");
            RequestParams requestParams = new RequestParams();
            requestParams.put("downlinkReqStr", json.toString());
            httpClient = SOSApplication.getGlobalHttpClient();
            httpClient.get(mContext, Config.getDownlinkUrl(), requestParams,
                    new SyncTableExResponseHandler(listener, tableName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void syncServiceTime(TalnodexHttpResponseHandler responseHandler) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "time");
            // Type "time" with an empty lastUpdateTime asks the same endpoint for the server time
            // instead of table rows.
            json.put("lastUpdateTime", "");
            json.put("deviceId", PersistentSharedConfig.getUserId(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is sent even if building the JSON failed part way, carrying only the keys
        // put before the exception.
        httpClient = SOSApplication.getGlobalHttpClient();
        RequestParams params = new RequestParams("downlinkReqStr", json.toString());
        httpClient.get(mContext, Config.getDownlinkUrl(), params, responseHandler);
    }

    // 关闭数据库
    public void finish() {
        if (syncTools != null) {
            syncTools.close();
        }
    }

    // 取消网络连接
    public void cancelNetSync() {
        if (httpClient != null) {
            // Cancels the requests tied to mContext on the shared client, passing true for the
            // second argument.
            httpClient.cancelRequests(mContext, true);
            // Clearing the field makes a second call a no-op until the next sync fetches the
            // client again.
            httpClient = null;
        }
    }

    private final class SyncTableExResponseHandler extends TalnodexHttpResponseHandler {
        private SynchronizedListener listener = null;
        private String tableName = null;
        /**
         * This initializer runs while the handler is being built, right after syncTablesEx assigns
         * the outer type, so it keeps that call's value.
         */
        private final String type = Synchronization.this.type;

        public SyncTableExResponseHandler(SynchronizedListener listener, String tableName) {
            this.listener = listener;
            this.tableName = tableName;
        }

        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            listener.syncFailure();
        }

        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            try {
                JSONObject jsonobj = new JSONObject(responseString);
                // Rows are applied before the timestamp is saved, so the stored time moves forward
                // only after exeSyncTable returns.
                syncTools.exeSyncTable(jsonobj, tableName, type);
                if (!jsonobj.isNull("lastUpdateTime")) {
                    String lastUpdateTime = jsonobj.getString("lastUpdateTime");
                    // ixnofen_visitplans_tb never gets a new time saved here, so its next request
                    // sends whatever queryUpdateTime already returns.
                    if (!tableName.equals("ixnofen_visitplans_tb")) {
                        syncTools.saveUpdateTime(lastUpdateTime, type);
                    }
                }
                listener.syncSuccess();
            } catch (JSONException e) {
                listener.syncFailure();
            }
        }
    }

    private final class SyncTableResponseHandler extends TalnodexHttpResponseHandler {
        private SynchronizedListener listener = null;
        private String tableName = null;
        private final String type = Synchronization.this.type;

        public SyncTableResponseHandler(SynchronizedListener listener, String tableName) {
            this.listener = listener;
            this.tableName = tableName;
        }

        /**
         * The listener can be null when the request came through the one-argument syncTables.
         */
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            if (listener != null) {
                listener.syncFailure();
            }
        }

        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            try {
                JSONObject jsonobj = new JSONObject(responseString);
                // Both warning tables skip exeSyncTable and go to SyncWaringTools, with their
                // times saved under fixed keys rather than the queried type. If the response has
                // no lastUpdateTime, nothing is stored, yet the listener still gets syncSuccess.
                if ("ixnofen_issue_waring_tb".equals(tableName)) {
                    if (!jsonobj.isNull("lastUpdateTime")) {
                        String lastUpdateTime = jsonobj.getString("lastUpdateTime");
                        syncTools.saveUpdateTime(lastUpdateTime, "issueNotice");
                        SyncWaringTools waringTools = new SyncWaringTools(mContext);
                        waringTools.syncTab(jsonobj);
                    }
                } else if ("ixnofen_issue_waring_reply_tb".equals(tableName)) {
                    if (!jsonobj.isNull("lastUpdateTime")) {
                        String lastUpdateTime = jsonobj.getString("lastUpdateTime");
                        syncTools.saveUpdateTime(lastUpdateTime, "acceptNotice");
                        SyncWaringTools waringTools = new SyncWaringTools(mContext);
                        waringTools.syncTab(jsonobj);
                    }
                } else {
                    syncTools.exeSyncTable(jsonobj, tableName, type);
                    if (!jsonobj.isNull("lastUpdateTime")) {
                        // get(...).toString() accepts the value in whatever JSON type the server
                        // sent.
                        String lastUpdateTime = jsonobj.get("lastUpdateTime").toString();
                        if (!tableName.equals("ixnofen_visitplans_tb")) {
                            syncTools.saveUpdateTime(lastUpdateTime, type);
                        }
                    }
                }
                if (listener != null) {
                    listener.syncSuccess();
                }
            } catch (JSONException e) {
                if (listener != null) {
                    listener.syncFailure();
                }
            }
        }
    }

}
