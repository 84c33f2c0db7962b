/*
 * Runs the startup sequence of ten steps, whose states live in syncStates as 0 pending, 1 done and
 * 2 failed. syncAll starts every step that is not done. Each step closes through onStepFinished,
 * reached from SyncResult (the SyncCallback that DataSyncManager and other helpers call with a
 * string key), from XmlConfigCallback for the xml config, or directly for the area database,
 * credit and achievement. onStepFinished adds the step's weight to progress and sends handler a
 * Message whose what is 1 while any step is pending, 0 when all succeeded and 2 when some failed.
 * On full success configureRuntime stores the account in UserSession. startPush and startServices
 * are separate entry points that start push and the background services.
 */
package com.talnodex.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lidroid.xutils.util.IOUtils;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.Config;
import com.talnodex.dao.WorkPlanItem;
import com.talnodex.http.AppHttpClient;
import com.talnodex.http.HttpRequestHandle;
import com.talnodex.http.HttpRequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.AppLogger;
import com.talnodex.plugin.PluginManager;
import com.talnodex.service.AutoReportSyncService;
import com.talnodex.service.AutoUploadOfflineService;
import com.talnodex.service.ListenNetStateService;
import com.talnodex.statistics.StatisticsUploader;
import com.talnodex.sync.AutoSyncService;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncCallback;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.userdefined.myachievement.AchievementHelper;
import com.talnodex.util.AccountUtil;
import com.talnodex.util.CustomerConversationMap;
import com.talnodex.util.DateUtil;
import com.talnodex.util.ModuleUtils;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonFormatException;
import com.talnodex.util.json.JsonObject2;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.util.storage.PreferenceHelper;
import com.ixnofen.push.api.PushTypes.MessageType;
import com.ixnofen.push.api.PushTypes.QosLevel;
import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.soslocation.SOSLocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * 启动时的初始化与同步管理
 **/
public class MainStartUpHandler implements SyncCallback {

    /**
     * Holds the application context taken in the constructor, not the Context passed in;
     * syncManager alone receives the original one.
     */
    private Context context;
    /**
     * 各个步骤的执行情况<br>
     * [0...9]<br>
     * 0-sync xml <br>
     * 1-sync im <br>
     * 2-area database <br>
     * 3-sync base data<br>
     * 4-sync customer<br>
     * 5-myachievement<br>
     * 6-mycredit<br>
     * 7-visit history<br>
     * 8-sub visit plan<br>
     * 9-sync plugins<br>
     */
    private int[] syncStates = new int[10];
    // 进行中的网络请求
    private List<HttpRequestHandle> pendingResults;

    private Handler handler;
    private DataSyncManager syncManager;
    /**
     * Matched by index with pushTopics: each of the three topics is registered at HIGH.
     */
    private final QosLevel[] pushLevels = {QosLevel.HIGH, QosLevel.HIGH, QosLevel.HIGH};
    private final String[] pushTopics = {MessageType.NOTICE.getValue(), MessageType.LOGOUT.getValue(), MessageType.INTEGRAL.getValue()};
    /**
     * The step weights add up to 1.0: 0.1 each for steps 0, 1, 2, 4, 5, 6 and 7, 0.2 for step 3,
     * and 0.05 each for steps 8 and 9. Progress only grows, and only on success, so a failed step
     * that later succeeds adds its weight once.
     */
    private float progress = 0;

    public MainStartUpHandler(Context c, Handler h) {
        context = c.getApplicationContext();
        handler = h;
        pendingResults = new ArrayList<HttpRequestHandle>();
        // This object is the SyncCallback, so every DataSyncManager result comes back through
        // SyncResult.
        syncManager = new DataSyncManager(c, this);
        progress = 0;
        // All ten states start at 0, so hasPendingSync stays true until every step has reported.
        for (int i = 0; i < syncStates.length; i++) {
            syncStates[i] = 0;
        }

        // Each construction schedules the statistics upload again.
        StatisticsUploader.scheduleUpload(this.context);
    }

    public void startSync() {
        // Only cancels the work of syncManager and starts no step; steps are started by syncAll.
        syncManager.cancelAll();
    }

    /**
     * 启动push服务
     */
    public void startPush() {
        AppLogger.info("pushService", "to start push");
        PushServiceHelper.connect(pushTopics, pushLevels, context);
    }

    /**
     * 启动所有service
     */
    public void startServices() {
        startBackgroundServices(context);
    }

    /**
     * 启动后台服务
     */
    public static void startBackgroundServices(Context ctx) {
        // The services start in this order: auto sync, report sync, offline upload, location only
        // when AppConfig enables it, then the network-state listener.
        startAutoSync(ctx);
        startAutoReportSync(ctx);
        startAutoUpload(ctx);
        if (AppConfig.isLocationEnabled()) {
            startLocationService(ctx);
        }
        startNetStateListener(ctx);
    }

    private static void startNetStateListener(Context ctx) {
        ctx.startService(new Intent(ctx, ListenNetStateService.class));
    }

    private static void startAutoSync(final Context ctx) {

        // The flag is written before the service start, so the preference already holds "0" when
        // AutoSyncService is started.
        PreferenceHelper.getInstance(ctx).putString("syncFlag", "0");
        ctx.startService(new Intent(ctx, AutoSyncService.class));
    }


    private static void startLocationService(final Context ctx) {
        String deviceid = UserSession.getDeviceId(ctx);
        SOSLocationService.startTimedLocationService(deviceid, ctx);
    }

    private static void startAutoReportSync(final Context ctx) {
        ctx.startService(new Intent(ctx, AutoReportSyncService.class));
    }

    private static void startAutoUpload(final Context ctx) {
        AppLogger.info("MainStartUpHandler", "to startAutoUpload");
        ctx.startService(new Intent(ctx, AutoUploadOfflineService.class));
    }

    /**
     * 将assets中的地区数据库拷贝到应用的数据库目录
     */
    public void copyAreaDatabase() {
        // If the file already exists, step 2 finishes synchronously on the caller's thread.
        // Otherwise it finishes later on the main thread, once the copy thread is done. The != 1 guard keeps a repeated call
        // from adding progress twice.
        File dbPath = context.getDatabasePath(SOSApplication.getInstance().areaDbName);

        if (dbPath.exists()) {

            if (syncStates[2] != 1) {
                syncStates[2] = 1;
                onStepFinished(2);
                AppLogger.info("MainStartUpHandler", "area dataBase exist");
            }
            return;
        }

        // Copies into a ".tmp" file and renames it at the end, so the final path only appears once
        // a whole copy exists, and the exists check above never accepts a partial file.
        new Thread(new Runnable() {
            public void run() {
                InputStream in = null;
                OutputStream outStream = null;
                boolean copied = false;
                try {
                    in = context.getAssets().open(SOSApplication.getInstance().areaDbName);
                    File out = context.getDatabasePath(SOSApplication.getInstance().areaDbName);
                    File tmp = new File(out.getPath() + ".tmp");
                    outStream = new FileOutputStream(tmp);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        outStream.write(buf, 0, len);
                    }
                    outStream.flush();
                    outStream.close();
                    in.close();
                    // A failed rename is raised as an IOException, so it goes down the same
                    // failure path as a read or write error.
                    if (!tmp.renameTo(out)) {
                        throw new IOException("rename failed: " + tmp);
                    }
                    AppLogger.info("MainStartUpHandler", "copy area dataBase success");
                    copied = true;

                } catch (IOException e) {
                    IOUtils.closeQuietly(outStream);
                    IOUtils.closeQuietly(in);
                    AppLogger.info("MainStartUpHandler", "copy area dataBase fail:" + Log.getStackTraceString(e));
                }
                final boolean success = copied;
                // The result is posted to the main looper, so in the copy case syncStates[2] and
                // onStepFinished(2) are updated on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (success) {
                            if (syncStates[2] != 1) {
                                syncStates[2] = 1;
                                onStepFinished(2);
                            }
                        } else {
                            // Failure always marks step 2 as 2 and reports it, so a later syncAll
                            // resets it to 0 and runs syncDatabase again.
                            syncStates[2] = 2;
                            onStepFinished(2);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 基本配置初始化 包括账号信息
     */
    public void configureRuntime() {
        // 账号信息初始化
        UserSession.setRuntimeConfigured(true);
        // Called from onStepFinished only when every step has succeeded.
        String userCode = AccountUtil.getAccountCode(context);
        UserSession.setUserCode(userCode);
        UserSession.setFirstSync(false);
        // the organisations the reports read, which the application loads only at a logged-in start
        SOSApplication.getInstance().loadOrganizations();
    }

    /**
     * fetch xml config
     */
    public HttpRequestHandle fetchXmlConfig(String lastUpdateTime) {
        AppHttpClient asyncHttpClient = null;
        HttpRequestParams params = null;
        HttpRequestHandle pendingResult = null;

        // With no network, step 0 is failed at once and null is returned, so syncXmlConfig keeps
        // no handle.
        if (!NetworkUtil2.isNetworkAvailable(context)) {
            AppLogger.info("Test", "sync xml fail");
            syncStates[0] = 2;
            onStepFinished(0);
            return pendingResult;
        }

        asyncHttpClient = SOSApplication.getAppDataHolder();
        params = new HttpRequestParams();
        params.put("deviceId", UserSession.getDeviceId(context));
        // lastUpdateTime is the value syncXmlConfig reads from SyncTimeStore under
        // "v30_ent_mobile_config".
        params.put("lastUpdateTime", lastUpdateTime);
        params.put("version", "3.0");

        // The response goes to XmlConfigCallback, which saves it and closes step 0.
        pendingResult = asyncHttpClient.post(context,
                AppConfig.getSyncUrl(), params, new XmlConfigCallback());
        return pendingResult;
    }

    /**
     * write back xml config
     *
     * @param configJson 服务端返回的json
     */
    public void saveXmlConfig(String configJson) {
        FileOutputStream outputStream = null;
        String xml = "";
        String lastSyncTime = "";
        try {
            // If parsing fails, xml stays "" and no file is written. importWorkPlans still runs,
            // and an empty lastSyncTime is saved.
            JsonObject2 jsons = new JsonObject2(configJson);
            xml = jsons.getString("xml");
            lastSyncTime = jsons.getString("lastUpdateTime");

        } catch (JsonFormatException e) {
            e.printStackTrace();
        }

        // An empty xml leaves the config file as it was, but work plans are still rebuilt from it
        // below.
        if (!"".equals(xml)) {

            try {
                // The file is the one ModuleParser loads. With internal files it is
                // app-private. Otherwise the path is used as given.
                if (AppConfig.useInternalFiles) {
                    outputStream = context.openFileOutput(Config.FILE_MODULE_CONFIG,
                            android.content.Context.MODE_PRIVATE);
                } else {
                    outputStream = new FileOutputStream(Config.FILE_MODULE_CONFIG);
                }
                // getBytes uses the platform default charset.
                outputStream.write(xml.getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                IOUtils.closeQuietly(outputStream);
                // A write failure marks step 0 failed and returns before importWorkPlans and the
                // sync-time save; XmlConfigCallback then sees state 2 and reports the failure.
                syncStates[0] = 2;
                return;
            }
        }
        // 根据配置文件中的项生成工作计划表
        importWorkPlans();
        SyncTimeStore syncTimeStore = new SyncTimeStore(context);
        // Stores the server's lastUpdateTime through SyncTimeStore.
        syncTimeStore.saveSyncTime(lastSyncTime, "mobieConfig");
    }

    /**
     * 将code为8800的module中所有的‘addId’,‘workId’信息生成工作计划表
     */
    private void importWorkPlans() {
        ArrayList<HashMap<String, String>> modules = ModuleUtils.getModulesByCode("8800");
        // When no module list comes back, replacePlanItems is not called and the stored plans
        // stay; an empty list replaces them with none.
        if (modules != null) {
            List<WorkPlanItem> plans = new ArrayList<WorkPlanItem>();
            for (int i = 0; i < modules.size(); i++) {
                HashMap<String, String> mapElement = modules.get(i);
                WorkPlanItem planItem = new WorkPlanItem();
                planItem.setCode(mapElement.get("id"));
                planItem.setName(mapElement.get("text"));
                // Only modules with hassubmod "1" carry addId and workId; every other module gets
                // empty strings for both.
                if ("1".equals(mapElement.get("hassubmod"))) {
                    planItem.setNew_content(mapElement.get("addId"));
                    planItem.setWork_content(mapElement.get("workId"));
                } else {
                    planItem.setNew_content("");
                    planItem.setWork_content("");
                }

                plans.add(planItem);
            }
            WorkPlanManager manager = new WorkPlanManager(context);
            manager.replacePlanItems(plans);
        }
    }

    /*--------------------------- sync all -----------------------------*/
    public void syncAll() {

        // 重置失败的步骤以便重试
        for (int i = 0; i < syncStates.length; i++) {
            // Failed steps (2) go back to pending (0) so they run again, while done steps (1) are
            // skipped. For example, states 1, 2, 1, … restart only step 1.
            if (syncStates[i] == 2) {
                syncStates[i] = 0;
            }
        }
        if (syncStates[2] != 1) {
            AppLogger.info("Test", "syncDb");
            // Runs before the others and resets DbHelper, then copies the area database.
            syncDatabase();
        }
        if (syncStates[5] != 1) {
            AppLogger.info("Test", "syncAchivement");
            syncAchievement();
        }
        if (syncStates[6] != 1) {
            AppLogger.info("Test", "syncCredit");
            syncCredit();
        }
        if (syncStates[1] != 1) {
            AppLogger.info("Test", "syncIM");
            syncIm();
        }
        if (syncStates[0] != 1) {
            AppLogger.info("Test", "syncXmlConfig");
            syncXmlConfig();
        }
        if (syncStates[3] != 1) {
            AppLogger.info("Test", "syncBase");
            syncBaseData();
        }
        if (syncStates[4] != 1) {
            AppLogger.info("Test", "syncCustomer");
            syncCustomer();
        }

        // 联网加载拜访历史
        if (syncStates[7] != 1) {
            AppLogger.info("Test", "visitHistory");
            syncVisitHistory();
        }
        // 联网下载下属拜访计划
        if (syncStates[8] != 1) {
            AppLogger.info("Test", "subVisitPlan");
            syncSubVisitPlan();
        }

        if (syncStates[9] != 1) {
            AppLogger.info("Test", "plugins");
            syncPlugins();
        }
    }

    private void syncPlugins() {
        // The plugin check result is mapped onto the "plugins" key of SyncResult, which closes
        // step 9.
        PluginManager.getInstance().checkPluginList(true, new PluginManager.PluginCheckCallback() {
            @Override
            public void onSuccess() {
                SyncResult(true, "plugins");
            }

            @Override
            public void onFailure() {
                SyncResult(false, "plugins");
            }
        });
    }

    private void syncAchievement() {
        // Step 5 is marked done and reported before loading starts, so any later SyncResult for
        // "achievement" is ignored by its != 1 guard.
        syncStates[5] = 1;
        onStepFinished(5);
        DbHelper dbHelper = DbHelper.getInstance(context);
        AchievementHelper.loadAchievements(context, dbHelper, this, "achievement");
    }

    private void syncCredit() {
        // Credit makes no request: step 6 succeeds at once.
        syncStates[6] = 1;
        onStepFinished(6);
    }

    /**
     *我的成就和我的积分在的时候值设为1
     */
    public void onCreditAndAchievementReady() {
        AppLogger.debug("Test", "to setCreditAndAcheivementInited");
        // Changes a step only when its state is not already 1; after syncAll both steps are
        // already 1.
        SyncResult(true, "credit");
        SyncResult(true, "achievement");
    }

    /**
     * sync IM
     */
    private void syncIm() {
        // The result arrives later through SyncResult with the key "im".
        HttpRequestHandle pendingResult = syncManager.syncIm("im");

        if (pendingResult != null) {
            pendingResults.add(pendingResult);
        }
    }

    /**
     * 同步base数据
     */
    private void syncBaseData() {
        // syncAll calls this before syncCustomer, which tests the same condition and clears the
        // flag after its own reset.
        boolean resetCustomer = UserSession.needsCustomerReset()
                || AppConfig.shouldResetCustomers();
        if (resetCustomer) {
            AppLogger.debug("TestAuthority", "to clear customer, and sync all customer");

            // Clears customer employees, customer info and organisations before the base sync,
            // while syncCustomer clears the customer table itself.
            syncManager.clearCustomerEmployee();
            syncManager.clearCustomerInfo();
            syncManager.clearOrganization();
        }

        // 重试时先设置为未完成
        PreferenceHelper.getInstance(context).putBoolean(
                "sync_data", false);

        HttpRequestHandle pendingResult = syncManager.syncBase("data");
        if (pendingResult != null) {
            pendingResults.add(pendingResult);
        }
    }

    /**
     * sync all customer
     */
    private void syncCustomer() {
        // Same condition as in syncBaseData. This branch clears the reset flag, so the next
        // syncAll takes the other branches.
        boolean syncCustomerOnce = UserSession.needsCustomerReset()
                || AppConfig.shouldResetCustomers();
        if (syncCustomerOnce) {
            AppLogger.debug("TestAuthority", "to clear customer, and sync all customer");

            syncManager.clearMdCustomer();
            UserSession.setCustomerSynced(false);
            UserSession.setCustomerVersion(0);
            UserSession.setCustomerLastUpdate("");
            UserSession.setCustomerResetNeeded(false);
            // A full paged sync after clearing the customer table and its version and last-update
            // markers; the result comes back through SyncResult "customer".
            syncManager.syncPaged("v30_md_customer", "customer");
        } else {
            boolean syncBaseOnce = PreferenceHelper.getInstance(context)
                    .getBoolean("sync_base_once");
            // sync_base_once is set by saveBaseOnceFlag after the first run in which base data and
            // customers both succeeded.
            if (syncBaseOnce) {
                HttpRequestHandle pendingResult = null;
                // With customer data an incremental sync by type runs; without it step 4 is
                // reported as done with no request.
                if (UserSession.hasCustomerData()) {
                    pendingResult = syncManager.syncByType("customer", "v30_md_customer");
                    if (pendingResult != null) {
                        pendingResults.add(pendingResult);
                    }

                } else {
                    SyncResult(true, "customer");
                }
            } else {
                // Base data has never fully synced, so the customer table is cleared and loaded in
                // full again, without touching the reset flag.
                syncManager.clearMdCustomer();
                UserSession.setCustomerSynced(false);
                UserSession.setCustomerVersion(0);
                UserSession.setCustomerLastUpdate("");
                syncManager.syncPaged("v30_md_customer", "customer");
            }
        }

    }

    private void syncVisitHistory() {
        // The window runs from 30 days before today up to today, both formatted by DateUtil.
        Calendar now = Calendar.getInstance();
        String endDate = "" + DateUtil.format(now);
        now.add(Calendar.DAY_OF_MONTH, -30);
        String startDate = "" + DateUtil.format(now);
        VisitDataManager.requestSelfVisitHistory(context, "", "", startDate, endDate, this, "visithistory");
    }

    private void syncSubVisitPlan() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_MONTH, -30);
        String from = "" + DateUtil.format(now);
        // Counts subordinate visit plans starting 30 days back, with an empty end date.
        VisitDataManager.requestSubVisitCount(context, from, "", this, "sub_visit_plan");
    }

    private void syncDatabase() {
        // 重置数据库
        DbHelper.getInstance(context).reset();
        // 初始化地区数据库
        copyAreaDatabase();
    }

    private void syncXmlConfig() {
        SyncTimeStore syncTimeStore = new SyncTimeStore(context);
        // The same key whose value fetchXmlConfig sends as lastUpdateTime.
        String lastDirTime = syncTimeStore
                .getSyncTime("v30_ent_mobile_config");
        HttpRequestHandle pendingResult = fetchXmlConfig(lastDirTime);
        if (pendingResult != null) {
            pendingResults.add(pendingResult);
        }
    }

    private final class XmlConfigCallback extends ResponseHandler2 {

        @Override
        public void onSuccess(int statusCode, Header[] headers, String content) {

            AppLogger.info("Test", "sync xml: " + content);
            // saveXmlConfig may set step 0 to 2 when the file write fails; that case is reported
            // as a failure and never turns into success.
            saveXmlConfig(content);
            if (syncStates[0] == 2) {
                onStepFinished(0);
                return;
            }

            // The guard keeps a repeated success from adding the step-0 weight twice.
            if (syncStates[0] != 1) {
                syncStates[0] = 1;
                onStepFinished(0);
            }
        }


        @Override
        public void onFailure(int statusCode,
                              Header[] headers, String content, Throwable error) {
            // Network or server failure marks step 0 failed, so syncAll will retry it.
            syncStates[0] = 2;
            AppLogger.info("Test", "sync xml fail: "
                    + Log.getStackTraceString(error));
            onStepFinished(0);
        }

    }

    @Override
    public void SyncResult(boolean result, String object) {
        AppLogger.info("Test", "------------------------sync: " + object + " : " + result);
        // Each key maps to one step. Once a step is 1 its later results are ignored, while a
        // failed step (2) can still become 1. Unknown keys change nothing.
        if (object.equals("data")) {
            if (syncStates[3] != 1) {
                syncStates[3] = result ? 1 : 2;
                // The broadcast goes out after every first base-data result, success or failure.
                final Intent intent = new Intent("com.ixnofen.sync.basedata");
                context.sendBroadcast(intent);
                onStepFinished(3);

                // Whichever of steps 3 and 4 succeeds second sets the flags. For example, "data"
                // succeeds while step 4 is 0 and nothing is written; when "customer" then
                // succeeds, both flags are set.
                if (syncStates[3] == 1 && syncStates[4] == 1) {
                    saveBaseOnceFlag(result);
                    PreferenceHelper.getInstance(context).putBoolean(
                            "sync_data", true);
                }
            }

        } else if (object.equals("im")) {
            if (syncStates[1] != 1) {
                syncStates[1] = result ? 1 : 2;
                onStepFinished(1);
            }
        } else if (object.equals("customer")) {
            if (syncStates[4] != 1) {
                syncStates[4] = result ? 1 : 2;
                onStepFinished(4);

                // Same check as in the "data" branch, so the flags are written once both steps are
                // done, whatever the order.
                if (syncStates[3] == 1 && syncStates[4] == 1) {
                    saveBaseOnceFlag(result);
                    PreferenceHelper.getInstance(context).putBoolean(
                            "sync_data", true);
                }
            }

        } else if (object.equals("achievement")) {
            if (syncStates[5] != 1) {
                syncStates[5] = result ? 1 : 2;
                onStepFinished(5);
            }
        } else if (object.equals("credit")) {
            if (syncStates[6] != 1) {
                syncStates[6] = result ? 1 : 2;
                onStepFinished(6);
            }
        } else if (object.equals("visithistory")) {
            if (syncStates[7] != 1) {
                syncStates[7] = result ? 1 : 2;
                onStepFinished(7);
            }
        } else if (object.equals("sub_visit_plan")) {
            if (syncStates[8] != 1) {
                syncStates[8] = result ? 1 : 2;
                onStepFinished(8);
            }
        } else if (object.equals("plugins")) {
            if (syncStates[9] != 1) {
                syncStates[9] = result ? 1 : 2;
                onStepFinished(9);
            }
        }
    }

    /**
     * This may run on a network or caller thread. The result reaches the UI only through
     * handler.
     */
    private void onStepFinished(int index) {
        // Status values sent as what: 1 means steps are still pending, 0 means all succeeded and 2
        // means none pending but at least one failed.
        int status = 1;
        switch (index) {
            case 0:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++sync xml success");
                    progress += 0.1F;
                }
                break;
            case 1:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync im success");
                    progress += 0.1F;
                } else {
                    AppLogger.info("Test", "sync im fail");
                }
                break;
            case 2:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync db success");
                    progress += 0.1F;
                }
                break;
            case 3:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync base data success");
                    progress += 0.2F;
                } else {
                    AppLogger.info("Test", "sync base data fail");
                }
                break;
            case 4:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync customer data success");
                    progress += 0.1F;
                } else {
                    AppLogger.info("Test", "sync customer data fail");
                }
                break;
            case 5:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync config success");
                    progress += 0.1F;
                } else {
                    AppLogger.info("Test", "sync achievement fail");
                }
                break;
            case 6:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync credit success");
                    progress += 0.1F;
                } else {
                    AppLogger.info("Test", "sync im fail");
                }
                break;
            case 7:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++ssync self visit history success");
                    progress += 0.1F;
                } else {
                    AppLogger.info("Test", "sync self visit history fail");
                }
                break;
            case 8:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++sync sub visit plan success");
                    progress += 0.05F;
                } else {
                    AppLogger.info("Test", "sync sub visit plan  fail");
                }
                break;
            case 9:
                if (syncStates[index] == 1) {
                    AppLogger.info("Test", "+++++++++++++++sync plugins success");
                    progress += 0.05F;
                } else {
                    AppLogger.info("Test", "sync sub visit plan  fail");
                }
                break;
        }
        // 仍有步骤未结束时继续等待
        if (hasPendingSync()) {
            status = 1;
        }
        // 全部完成同步?
        else if (isSyncComplete()) {
            status = 0;
            // Runs only on the all-success path, and is followed by the async customer
            // conversation init below.
            configureRuntime();
            AppLogger.info("MainStartUpHandler", "-------------已完成同步-----------------");
        } else {
            AppLogger.info("MainStartUpHandler", "-------------未完成同步-----------------");
            status = 2;
        }
        if (status == 0) {
            // 初始化客户会话列表
            CustomerConversationMap.initCustomerConversationsAsync(context);
        }
        if (handler != null) {
            // obj carries the running progress as a boxed Float, while what carries the status.
            Message msg = handler.obtainMessage();
            msg.obj = progress;
            msg.what = status;
            handler.sendMessage(msg);
        }

    }

    /**
     * 同步操作是否还在继续
     *
     * @return true-存在未完成同步
     */
    public boolean hasPendingSync() {
        // True when any of the ten states is still 0.
        return syncStates[0] == 0 || syncStates[4] == 0 || syncStates[2] == 0
                || syncStates[3] == 0 || syncStates[1] == 0
                || syncStates[8] == 0 || syncStates[5] == 0
                || syncStates[7] == 0 || syncStates[6] == 0 || syncStates[9] == 0;
    }

    /**
     * 是否完成了全部同步操作
     */
    public boolean isSyncComplete() {
        // True only when all ten states are 1; when this and hasPendingSync are both false, at
        // least one step failed.
        return syncStates[1] == 1 && syncStates[3] == 1 && syncStates[4] == 1
                && syncStates[0] == 1 && syncStates[2] == 1
                && syncStates[8] == 1 && syncStates[5] == 1 && syncStates[7] == 1
                && syncStates[6] == 1 && syncStates[9] == 1;
    }

    private void saveBaseOnceFlag(boolean synced) {
        // Writes true only when synced is true and the flag is not yet set; nothing here ever
        // resets it to false.
        if (!(synced
                && !PreferenceHelper.getInstance(context)
                .getBoolean("sync_base_once"))) {

            return;
        }

        PreferenceHelper.getInstance(context).putBoolean("sync_base_once",
                true);
    }

}
