/*
 * Downloads customer data from the downlink endpoint in two independent streams: paged customer
 * master records, and one initial request for two related tables. startSync fires whichever
 * streams UserSession reports as unsynced. The inner callbacks persist responses through
 * SyncTimeStore, set the session flags and clear the in-progress booleans. Once both session flags
 * are true, a CustomerModle event goes out on the default EventBus. Posted requests are kept in a
 * shared list so that reset or a new start can cancel them.
 */
package com.talnodex.sync;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.CustomerModle;
import com.talnodex.http.AppHttpClient;
import com.talnodex.http.AppRequestHandle;
import com.talnodex.http.AppRequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

import de.greenrobot.event.EventBus;

public class CustomerSyncManager {

    /**
     * Created lazily by getInstance; reset nulls it so the next call builds a new manager with a
     * new SyncTimeStore.
     */
    private static CustomerSyncManager instance = null;
    
    private Context context;

    private SyncTimeStore store;

    /**
     * Grows by one handle per posted request, including every page, and is emptied only by
     * cancelAllRequests.
     */
    private List<AppRequestHandle> requests;

    /**
     * In-progress guards checked by startSync; each callback clears its own flag when it finishes
     * or fails.
     */
    private boolean customerSyncing = false;
    private boolean relateSyncing = false;

    public CustomerSyncManager(Context context) {
        this.context = context;
        this.requests = new ArrayList<AppRequestHandle>();
        this.store = new SyncTimeStore(context);
    }
    
    /**
     * Not synchronized, and the Context from the first call is kept until reset; contexts passed
     * later are ignored.
     */
    public static CustomerSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerSyncManager(context);
        }
        return instance;
    }

    public void startSync() {

        if (customerSyncing || relateSyncing) {
            return;
        }

        if (AppConfig.isSyncBlocked()) {
            return;
        }
        // Drops handles left from an earlier run before new ones are added.
        cancelAllRequests();
        
        // Both branches can run in one call, giving two concurrent requests whose callbacks may
        // finish in either order.
        if (!UserSession.isCustomerSynced()) {
            customerSyncing = true;
            syncPage("v30_md_customer", UserSession.getCustomerVersion());
        }
        if (!UserSession.isCustomerRelateSynced()) {
            relateSyncing = true;
            syncRelatedInfo();
        }
    }

    public void reset() {
        cancelAllRequests();
        customerSyncing = false;
        relateSyncing = false;
        instance = null;
    }

    private void cancelAllRequests() {
        if (requests != null) {
            Logger.info("SyncCustomerRelate", "to cancel all sync request");
            for (AppRequestHandle request : requests) {
                request.cancel(true);
            }
            Logger.info("SyncCustomerRelate", "all sync request canceled");
            requests.clear();
        }
    }

    private void syncRelatedInfo() {
        requestInitialSync(new String[]{"v40_customer_info", "v30_ref_customer_employee"});
    }
    
    /**
     * 初始化请求，将各表的最后更新时间一并提交
     * 
     * @param types 需要同步的表名
     */
    private AppRequestHandle requestInitialSync(String[] types) {
        // Returns null when sync is blocked or the client gives no handle; syncRelatedInfo ignores
        // the result.
        AppRequestHandle request = null;
        if (!AppConfig.isSyncBlocked()) {
            JsonObject2 json = new JsonObject2();
            try {
                json.put("type", "initial");
                json.put("entCode", UserSession.getEntCode());
                json.put("deviceId", UserSession.getDeviceId(context));
                JsonObject2 lastUpdateJson = new JsonObject2();
                for (int i = 0; i < types.length; i++) {
                    // Keys are the store's request type codes, not the table names; the map is
                    // sent as a nested JSON string rather than as an object.
                    lastUpdateJson.put(store.getRequestType(types[i]), store.getLastUpdateTime(types[i]));
                }
                json.put("lastUpdateTime", lastUpdateJson.toString());
            } catch (JsonException e) {
                e.printStackTrace();
            }
            Logger.info("SyncCustomerRelate", "initalPart -------------------" + json.toString());
            AppHttpClient client = SOSApplication.getAppDataHolder();//创建一个http请求的客户端
            AppRequestParams params = new AppRequestParams("downlinkReqStr", json.toString());//请求的参数
            request = client.post(context, AppConfig.getDownlinkUrl(), params, new InitialSyncCallback());
            if (request != null) {
                requests.add(request);
            }
        }
        return request;
    }

    /**
     * @param entityType ，标志每次请求更新的表名
     * 
     */
    private void syncPage(String entityType, String version) {
        //封装下行请求参数
        JsonObject2 json = new JsonObject2();
        String type = store.getRequestType(entityType);
        // The page size 2000 must match the pageSize sent below and the threshold in
        // MorePageCallback.
        int pageIndex = store.getPageIndex(2000);
        try {
            json.put("type", type);
            json.put("deviceId", UserSession.getDeviceId(context));
            // Left empty because paging here is driven by pageIndex and version, not by time.
            json.put("lastUpdateTime", "");
            json.put("pageSize", 2000);
            json.put("pageIndex", pageIndex);
            json.put("version", version);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        Logger.info("CustomerTest", "syncMorePage : " + json.toString());
        AppHttpClient client = SOSApplication.getAppDataHolder();//创建一个http请求的客户端
        AppRequestParams params = new AppRequestParams("downlinkReqStr", json.toString());//请求的参数

        // The callback receives both the table name and its type code, so saved data and its
        // timestamp use the same keys.
        AppRequestHandle request = client.post(context, AppConfig.getDownlinkUrl(), params, new MorePageCallback(entityType, type));
        if (request != null) {
            requests.add(request);
        }
    }

    /**
     * 在同去完所有的客户主信息和客户字段内容数据后发送一个事件
     */
    private void postCustomerEvent() {
        // Both callbacks call this, so only the stream that finishes second actually posts the
        // event.
        if (UserSession.isCustomerSynced() && UserSession.isCustomerRelateSynced()) {
            CustomerModle modle = new CustomerModle();
            EventBus.getDefault().post(modle);
        }
    }

    /**
     * 处理翻页请求的返回数据
     */
    class MorePageCallback extends ResponseHandler2 {
        private String entityType;
        private String typeCode;

        public MorePageCallback(String entityType, String typeCode) {
            this.entityType = entityType;
            this.typeCode = typeCode;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Logger.info("SyncCustomerRelate", "onFailure = " + responseString);
            // Leaving the session flag false makes the next startSync retry this stream.
            UserSession.setCustomerSynced(false);
            customerSyncing = false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            // Returns without clearing customerSyncing, so startSync keeps returning early until
            // reset.
            if (AppConfig.isSyncBlocked()) {
                return;
            }
            try {
                Logger.info("CustomerTest", "responseString more page = " + responseString);
                JsonObject2 json = new JsonObject2(responseString);
                // A missing pageCount counts as 0, which ends paging.
                int pageCount = json.has("pageCount") ? json.getInt("pageCount") : 0;

                String version = json.has("version") ? json.getString("version") : "";
                String lastUpdateTime = json.has("lastUpdateTime") ? json.getString("lastUpdateTime") : "";

                // With a stored version "3" and a response of "4", the stored update time is
                // cleared so data is fetched again; an empty stored version skips the clearing.
                // The response version is stored even when it is missing, as "".
                if (!UserSession.getCustomerVersion().isEmpty()
                        && !UserSession.getCustomerVersion().equals(version)) {
                    store.clearLastUpdateTime("v30_md_customer");//版本号发生了变化，删掉请求时间，重拉
                }
                UserSession.setCustomerVersion(version);

                store.saveData(json, entityType, typeCode);//解析json并保存

                /**
                 * 每页数量达到最大数字继续拉取下一页数据
                 */
                if (pageCount < 2000) {
                    if (json.has("lastUpdateTime")) {
                        Logger.info("CustomerTest", "sync more page end lastUpdateTime = " + lastUpdateTime);
                        store.saveLastUpdateTime(lastUpdateTime, typeCode);//保存客户数据更新时间
                    }
                    UserSession.setCustomerSynced(true);//告诉App客户数据（主信息和字段信息）已同步完成
                    customerSyncing = false;
                } else
                    syncPage(entityType, version);//递归调用
            } catch (JsonException e) {
                e.printStackTrace();
                UserSession.setCustomerSynced(false);
                customerSyncing = false;
            }
            // Runs after every page, including intermediate pages and parse failures; the event
            // itself still depends on both session flags.
            postCustomerEvent();
            CustomerConversationMap.initCustomerConversationsAsync(SOSApplication.getAppContext());
        }
    }

    /**
     * 处理初始化请求相关信息的返回
     */
    private class InitialSyncCallback extends ResponseHandler2 {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            UserSession.setCustomerRelateSynced(false);
            relateSyncing = false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Logger.info("SyncCustomerRelate", responseString + ", " + statusCode);
            // As in the paged callback, a block leaves relateSyncing set.
            if (AppConfig.isSyncBlocked()) {
                return;
            }
            try {
                JsonObject2 json = new JsonObject2(responseString);
                // 解析Json
                store.saveInitialData(json);
            } catch (Exception e) {
                e.printStackTrace();
                UserSession.setCustomerRelateSynced(false);
                relateSyncing = false;
                return;
            }
            // These run only when parsing and saving succeeded.
            store.setSyncStatus("v40_customer_info", 1);
            store.setSyncStatus("v30_ref_customer_employee", 1);
            UserSession.setCustomerRelateSynced(true);
            postCustomerEvent();
            // The flag is cleared after the event is posted, so an event handler that calls
            // startSync still sees this stream as busy.
            relateSyncing = false;
        }
    }

}
