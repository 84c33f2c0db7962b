/*
 * Builds sync requests for the app's sync URL and stores what the server sends back. Each request
 * posts a JSON string under the "downlinkReqStr" parameter, through the application's shared
 * HttpClient. The JSON carries the device id, a type and a last update time read from
 * SyncTimeStore. Response handlers parse the reply, save table data in the store or pass it to
 * dedicated handlers for some table names, and save the returned lastUpdateTime under the
 * request's type. They then report to an optional SyncListener. The type moves from a request to
 * its handler through currentType, which each handler copies when it is constructed, so the
 * handler must be created right after the field is set.
 */
package com.talnodex.sync;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.handler.ApprovalSyncManager;
import com.talnodex.userdefined.warings.handler.IssueWarningHandler;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.UserSession;

import org.apache.http.Header;

public class DataSyncManager2 {
    /**
     * Supplies the type and stored time for every outgoing request, and receives the data and new
     * times from successful replies.
     */
    private SyncTimeStore syncStore;
    private Context context = null;
    /**
     * Holds the type of the most recently started incremental or table sync; handlers copy it when
     * they are created for their own request.
     */
    private String currentType;
    /**
     * Client used by the last incremental, table or time sync. cancelSync cancels through it and
     * then clears it.
     */
    private HttpClient syncClient;
    boolean enabled = false;

    public DataSyncManager2(Context context) {
        syncStore = new SyncTimeStore(context);
        this.context = context;
    }

    /**
     * Handles replies to startIncrementalSync and routes them by table name. The issue warning
     * table saves its time under "issueNotice" and hands the data to IssueWarningHandler. The
     * reply table stores nothing. "v40_apply_info" goes to ApprovalSyncManager. Any other table is
     * stored with its time.
     */
    private final class SyncResponseHandler extends ResponseHandler2 {
        private SyncListener listener;
        /**
         * Fixed when the handler is built, so a later request that changes currentType doesn't
         * change the type this reply is saved under.
         */
        private String type = currentType;
        private String tableName;

        public SyncResponseHandler(SyncListener listener, String tableName) {
            this.listener = listener;
            this.tableName = tableName;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            // The listener is null when the sync was started through startSync.
            if (listener != null)
                listener.onSyncFailure();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            try {
                JsonObject2 json = new JsonObject2(response);

                // For this table, the time and the data are handled only if the reply has a
                // non-null lastUpdateTime. Without one, nothing is saved, but success is still
                // reported.
                if ("ixnofen_issue_waring_tb".equals(tableName)) {
                    if (!json.isNull("lastUpdateTime")) {
                        String lastUpdateTime = json.getString(
                                "lastUpdateTime").toString();
                        syncStore.saveLastUpdateTime(lastUpdateTime, "issueNotice");
                        new IssueWarningHandler(context).handleData(json);
                    }
                } else if(!"ixnofen_issue_waring_reply_tb".equals(tableName)){
                        if ("v40_apply_info".equals(tableName)) {
                            ApprovalSyncManager  approvalSyncManager = new ApprovalSyncManager(context);
                            approvalSyncManager.handleApprovalResult(json);
                        } else {
                            // Data is stored under the type of this handler's request before the
                            // time.
                            syncStore.saveSyncData(json, tableName,
                                    type);
                            // The data is already saved at this point, so a reply without a time
                            // still updates the table but leaves its stored time as it was.
                            if (!json.isNull("lastUpdateTime") ) {
                                String lastUpdateTime = json.get(
                                        "lastUpdateTime").toString();
                                // 拜访计划不保存最后更新时间
                                if (!tableName.equals("ixnofen_visitplans_tb")) {
                                    // The time is not saved for the visit plan table, so its
                                    // stored time is not advanced by this reply.
                                    syncStore.saveLastUpdateTime(lastUpdateTime, type);
                                }
                            }
                        }
                }
                // Reached for every table name once parsing and storing finish without a
                // JsonException.
                if (listener != null)
                    listener.onSyncSuccess();
            } catch (JsonException e) {
                if (listener != null)
                    listener.onSyncFailure();
            }
        }
    }

    /**
     * Handles replies to startTableSync. It stores data and time like the default branch of
     * SyncResponseHandler, with no routing by table. Its listener is called without a null check,
     * so callers must pass one.
     */
    private final class TableSyncHandler extends ResponseHandler2 {
        private SyncListener listener;
        private String type = currentType;
        private String tableName;

        public TableSyncHandler(SyncListener listener, String tableName) {
            this.listener = listener;
            this.tableName = tableName;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            listener.onSyncFailure();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            try {
                JsonObject2 json = new JsonObject2(response);
                syncStore.saveSyncData(json, tableName,
                        type);
                if (!json.isNull("lastUpdateTime")) {
                    String lastUpdateTime = json.getString(
                            "lastUpdateTime").toString();
                    // 拜访计划不保存最后更新时间
                    if (!tableName.equals("ixnofen_visitplans_tb")) {
                        syncStore.saveLastUpdateTime(lastUpdateTime,
                                type);
                    }
                }
                listener.onSyncSuccess();
            } catch (JsonException e) {
                listener.onSyncFailure();
            }
        }

    }

    /**
     * Handles the reply to requestInitialSync. The whole reply goes to the one-argument
     * saveSyncData, and any exception, not only JsonException, is reported as failure.
     */
    private final class InitialSyncHandler extends ResponseHandler2 {
        private SyncListener listener;

        public InitialSyncHandler(SyncListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
            if (listener != null) {
                listener.onSyncFailure();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            Logger.debug("Test", response + ", " + statusCode);
            try {
                JsonObject2 json = new JsonObject2(response);
                syncStore.saveSyncData(json);
                if (listener != null) {
                    listener.onSyncSuccess();
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onSyncFailure();
                }
            }
        }
    }

    public RequestHandle requestInitialSync(String[] initialTables,
                                            SyncListener listener) {
        // One request covers several tables. lastUpdateTime is a nested object whose keys are each
        // table's type, not its table name, and whose values are the stored times.
        JsonObject2 json = new JsonObject2();
        try {
            json.put("type", "initial");
            json.put("entCode", UserSession.getEntCode());
            json.put("deviceId", UserSession.getDeviceId(context));
            JsonObject2 lastUpdateTime = new JsonObject2();
            for (int i = 0; i < initialTables.length; i++) {
                lastUpdateTime.put(syncStore.getType(initialTables[i]),
                        syncStore.getLastUpdateTime(initialTables[i]));
            }
            // The nested object is sent as a string value inside the outer JSON, not as a JSON
            // object.
            json.put("lastUpdateTime", lastUpdateTime.toString());
        } catch (JsonException e) {
            // On a JsonException, the request is still posted with whatever fields were put before
            // the error.
            e.printStackTrace();
        }
        // This local variable hides the field, so cancelSync does not reach this request. The
        // returned RequestHandle is how a caller can track it.
        HttpClient syncClient = SOSApplication.getAppDataHolder();
        RequestParams params = new RequestParams("downlinkReqStr", json.toString());
        return syncClient.post(context, AppConfig.getSyncUrl(),
                params, new InitialSyncHandler(listener));
    }

    /**
     * data syn
     *@param tableName table name
     */
    public void startSync(String tableName) {
        // No listener is given, so the result of this sync is not reported to anyone.
        startIncrementalSync(tableName, null);
    }

    public void startIncrementalSync(String tableName, SyncListener listener) {
        JsonObject2 json = new JsonObject2();
        try {
            json.put("deviceId", UserSession.getDeviceId(context));
            json.put("type",
                    syncStore.getType(tableName));
            json.put("lastUpdateTime", syncStore.getLastUpdateTime(tableName));
            // This only logs the stored time for the approval table; the request itself is the
            // same for every table.
            if("v40_apply_info".equals(tableName)){
                 Logger.debug("Approve","增量更新 lastUpdateTime" + syncStore.getLastUpdateTime(tableName));
            }
            // Must be set before the handler below is constructed, because the handler copies it.
            // Otherwise the reply would be saved under the previous request's type.
            currentType = json.getString("type");

            RequestParams params = new RequestParams();
            params.put("downlinkReqStr", json.toString());
            syncClient = SOSApplication.getAppDataHolder();
            syncClient.post(context, AppConfig.getSyncUrl(),
                    params, new SyncResponseHandler(listener, tableName));
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onSyncFailure();
        }
    }

    /**
     * @param tableName table name
     * @param listener call back
     */
    public void startTableSync(String tableName,
                               SyncListener listener) {
        // Builds the same request as startIncrementalSync, but its reply goes to TableSyncHandler.
        // An exception here is only printed, and the listener is not called.
        JsonObject2 json = new JsonObject2();
        try {
            json.put("deviceId", UserSession.getDeviceId(context));
            json.put("type", syncStore.getType(tableName));
            json.put("lastUpdateTime", syncStore.getLastUpdateTime(tableName));
            currentType = json.getString("type");
            RequestParams params = new RequestParams();
            params.put("downlinkReqStr", json.toString());
            syncClient = SOSApplication.getAppDataHolder();
            syncClient.post(context, AppConfig.getSyncUrl(),
                    params, new TableSyncHandler(listener, tableName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for type "time" with an empty lastUpdateTime. Nothing is stored here; the caller's
     * handler deals with the reply.
     */
    public void requestTimeSync(ResponseHandler2 handler) {
        JsonObject2 json = new JsonObject2();
        try {
            json.put("type", "time");
            json.put("lastUpdateTime", "");
            json.put("deviceId",
                    UserSession.getDeviceId(context));
        } catch (JsonException e) {
            e.printStackTrace();
        }

        syncClient = SOSApplication.getAppDataHolder();
        RequestParams params = new RequestParams("downlinkReqStr",
                json.toString());
        syncClient.post(context, AppConfig.getSyncUrl(),
                params, handler);
    }

    /**
     * 取消同步连接
     */
    public void cancelSync() {
        // Clearing the field after cancelling makes a second call do nothing until another sync
        // sets it again.
        if (syncClient != null) {
            syncClient.cancel(context, true);
            syncClient = null;
        }
    }
}
