/*
 * Keeps a logged-in session valid in the background by running a repeating login check and then
 * driving the initial data sync. Each tick of execute picks a path by device type: type 3 calls
 * LoginUtil.loginV30 with ValidateListener, and type 2 calls validateV40Login, whose reply arrives
 * in handler and is parsed on a worker thread by dealWithResponse. Both paths end in
 * onValidateSuccess, which creates the MainStartUpHandler and starts sync, or in onValidateFail,
 * which stops the service and sends the user to the login screen. isDoing keeps ticks from
 * overlapping an attempt in flight, and hasValidated switches later ticks from login to sync
 * retries until handler gets code 0.
 */
package com.talnodex.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.activity.LoadingActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.handler.MainStartUpHandler;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.report.firstpage.ReportItem;
import com.talnodex.sales.R;
import com.talnodex.sync.CustomerSyncManager;
import com.talnodex.sync.DataSyncManager;
import com.talnodex.sync.SyncTimeStore;
import com.talnodex.user.LogoutUtil;
import com.talnodex.user.LoginUtil;
import com.talnodex.user.UserInfo;
import com.talnodex.userdefined.devicevalidity.DeviceValidator;
import com.talnodex.util.UserSession;
import com.talnodex.splash.AccountRequestHandler;
import com.ixnofen.push.api.PushServiceHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends TimedService {

    private static final String TAG = "LoginService";

    /**
     * Returned by getTimeInterval as the period between execute calls.
     */
    private static final int REPEAT_TIME = 10;

    /**
     * True while a login or sync attempt is in flight, so execute does nothing on that tick; the
     * failure paths clear it so a later tick retries. It is written from the handler thread and
     * from the dealWithResponse worker, hence volatile.
     */
    private volatile boolean isDoing;
    /**
     * Set once login succeeds; from then on execute retries sync instead of logging in again.
     */
    private volatile boolean hasValidated;
    private boolean hasSyncData;

    /**
     * Created lazily on the first successful validation and then reused; it stays null until then
     * or when start-up is disabled, which is why onStop checks it.
     */
    private volatile MainStartUpHandler startUp;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the service. Codes
     * GET_DATA_ERROR and GET_DATA_NONET are network failures and 2 is a failed sync; both clear isDoing so the
     * next tick retries. Code 0 ends the cycle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AccountRequestHandler.GET_DATA_ERROR:
                case AccountRequestHandler.GET_DATA_NONET: {
                    Logger.info(TAG, "login fail for network");
                    isDoing = false;
                    break;
                }
                // Stopping the timed ticks first keeps execute from starting another syncAll once
                // sync has finished; customer sync then takes over.
                case 0: {
                    Logger.info(TAG, "sync success, to stop service");
                    // 此service终止
                    stopTimedService();
                    hasSyncData = true;
                    isDoing = false;
                    CustomerSyncManager.getInstance(SOSApplication.getAppContext()).startSync();
                    break;
                }
                case 1: {
                    // msg.obj must be a Float for this code, or the cast throws.
                    Logger.info(TAG, "sync progress: " + ((Float) msg.obj).floatValue());
                    break;
                }
                case 2: {
                    Logger.info(TAG, "sync fail, to retry service");
                    // Since hasValidated stays true, clearing isDoing lets the next tick reach the
                    // sync branch of execute and call startUp again.
                    isDoing = false;
                    CustomerSyncManager.getInstance(SOSApplication.getAppContext()).startSync();
                    break;
                }
                case AccountRequestHandler.GET_DATA_SUCCESS:
                    final String content = (String) msg.obj;
                    // Parsing, saving the user and the IM login run off the handler thread;
                    // onValidateSuccess posts its UI work back through handler.
                    new Thread() {
                        public void run() {
                            dealWithResponse(content);
                        }
                    }.start();

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        super.setDeamonService(true);
    }

    @Override
    public long getTimeInterval() {
        return REPEAT_TIME;
    }

    /**
     * 此service做的工作
     */
    @Override
    public void execute(Intent intent) {
        Logger.info("Test", "to execute login service");
        // 判断此设备是否合法
        if (!AppConfig.isDeviceValid()) {
            super.stopTimedService();
            return;
        }

        // 如果登录异步线程没有工作，检测是否需要做登录
        if (!isDoing && !hasValidated) {
            // The device type decides the login protocol; any type other than 3 or 2 stops the
            // service, so such devices are never validated here.
            int deviceType = UserSession.getDeviceType();
            switch (deviceType) {
                case 3: {
                    // Set before the call so a tick arriving while the login runs does not start a
                    // second one.
                    isDoing = true;
                    LoginUtil.loginV30(getApplicationContext(), new ValidateListener());
                    break;
                }
                case 2: {
                    isDoing = true;
                    LoginUtil.validateV40Login(this, handler);
                    break;
                }
                default:
                    stopTimedService();
                    break;
            }
        } else if (!isDoing && !startUp.isSyncComplete()) {
            /*
             * 到这里登录是做完的.检查sync是否成功
             */
            if (AppConfig.isDeviceValid()) {
                Logger.info(TAG, "try start sync by service");
                isDoing = true;
                this.startUp();
            } else {
                Logger.info(TAG, "invalid device, to stop service");
                // 注销此service
                super.stopTimedService();
            }
        }

    }

    @Override
    public void onStop() {
        // When the timed schedule ends, this asks MainStartUpHandler to start sync, if a
        // successful login created it.
        Logger.info("Test", "loginservice onstop");
        if (startUp != null) {
            startUp.startSync();
        }
    }

    /**
     * 开始同步数据
     */
    private void startUp() {
        // An already completed sync just ends the service; otherwise onCreditAndAchievementReady
        // is called ahead of syncAll, and handler logs the sync result under codes 0, 1 and 2.
        if (startUp.isSyncComplete()) {
            Logger.info(TAG, "sync is already success, to stop service");
            super.stopTimedService();
        } else {
            Logger.info(TAG, "to start sync by service");
            startUp.onCreditAndAchievementReady();
            startUp.syncAll();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "LoginService onDestroy");

    }

    /**
     * An empty or missing response clears isDoing so the next tick retries. Result "0" counts as success only for device type
     * 2. "1" or "5" fail unless the device type is 1, which only grants push permission. "7" means
     * the account logged in on another device. Any other value, including a missing "result",
     * fails. Malformed JSON is logged and likewise clears isDoing.
     */
    private void dealWithResponse(String responseContent) {
        if (!TextUtils.isEmpty(responseContent)) {
            String responseCode = "";
            String responseDesc = "";
            try {
                JSONObject object = new JSONObject(responseContent);

                if (object.has("result")) {
                    responseCode = object.get("result").toString();
                }

                if (object.has("desc")) {
                    responseDesc = object.get("desc").toString();
                }

                int deviceType = UserSession.getDeviceType();

                if ("0".equals(responseCode)) {
                    if (deviceType == 2) {
                        String imLoginId = "";
                        String imLoginPwd = "";

                        // Missing IM fields fall back to empty strings before they are stored and
                        // used for the IM login.
                        if (object.has("imLoginId")) {
                            imLoginId = object.getString("imLoginId");
                        }
                        if (object.has("imLoginPwd")) {
                            imLoginPwd = object.getString("imLoginPwd");
                        }

                        UserSession.setImLoginId(imLoginId);
                        UserSession.setImLoginPwd(imLoginPwd);
                        DataSyncManager.loginIm(imLoginId, imLoginPwd, this);

                        // The user is saved from this reply; its config data is applied only when
                        // saveUserInfo returns a user.
                        UserInfo user = UserInfo.saveUserInfo(this, UserSession.getAccount(),
                                object);
                        if (user != null) {
                            ConfigHandler configHandler = new ConfigHandler(
                                    getApplicationContext());
                            configHandler.applyConfigData(user.getConfData());
                        }
                        onValidateSuccess();
                    } else {
                        Logger.info("Test", "convert to normal");
                        onValidateFail(responseDesc);
                    }
                } else if ("1".equals(responseCode) || "5".equals(responseCode)) {
                    if (deviceType != 1) {
                        Logger.info("Test", "convert to demo");
                        onValidateFail(responseDesc);
                    } else {
                        // For device type 1, a "1" or "5" reply only enables push and changes no
                        // other state here.
                        PushServiceHelper.setPermission(this, true);
                    }

                } else if ("7".equals(responseCode)) {
                    Logger.info(TAG, "账号在另外设备登录");
                    // This case logs out with the localized other-device text instead of the
                    // server's desc.
                    String message = getResources().getText(R.string.log_in_another_device)
                            .toString();
                    UserTrackLogger.recordEvent(UserSession.getUserCode(),
                            UserSession.getAccount(), null);
                    kickOut(this, message);
                } else {
                    onValidateFail(responseDesc);
                }
            } catch (JSONException e) {
                Logger.info(TAG,
                        "accountServie exception: " + Log.getStackTraceString(e));
                isDoing = false;
            }
        } else {
            isDoing = false;
        }
    }

    /**
     * The failure and other-device cases both end here; LogoutUtil opens the login screen with the
     * message.
     */
    private void kickOut(Context context, String message) {
        Logger.info("Test", "to kick out");
        LogoutUtil.startLoginActivity(context, message);
    }

    @Override
    public boolean needDoWork() {
        if (SOSApplication.getInstance().isAppForeground()) {
            Logger.info(TAG, "service on background");
            return false;
        } else {
            Logger.info(TAG, "service on foreground");
            return true;
        }
    }


    /**
     * Routes the v30 login result into the same onValidateSuccess and onValidateFail used by the
     * v40 path.
     */
    private class ValidateListener implements DeviceValidator.ValidityListener {

        @Override
        public void onSuccess(String userName) {
            onValidateSuccess();
        }

        @Override
        public void onError(String desc) {
            onValidateFail(desc);
        }

        @Override
        public void onFailure(int code, String errMsg, Throwable t) {

        }
    }

    /**
     * Compares the owner flag first, then the department, against the values stored at the last
     * successful validation; an empty stored value counts as a match. Example: stored owner "1"
     * and new "0" gives true; stored owner "" with stored dept "A" and new dept "B" passes the
     * owner check and then returns true on the department.
     */
    private boolean isAuthorityChanged(String authority, String dept) {
        String oldAuthority = UserSession.getIsOwner();
        String oldDept = UserSession.getDptCode();
        Logger.debug("TestAuthority", oldAuthority + ", " + authority + ",,," + oldDept + ", " + dept);
        if (TextUtils.isEmpty(oldAuthority) || (oldAuthority.equals(authority))) {
            if (TextUtils.isEmpty(oldDept) || (oldDept.equals(dept))) {
                Logger.debug("TestAuthority", "AuthorityChanged3");
                return false;
            } else {
                Logger.debug("TestAuthority", "AuthorityChanged2");
                return true;
            }
        } else {
            Logger.debug("TestAuthority", "AuthorityChanged1");
            return true;
        }
    }

    private void onValidateSuccess() {
        Logger.info(TAG, "login success");
        hasValidated = true;
        // Built for the current account; its owner flag and department feed the change check below
        // and are then stored in UserSession.
        UserInfo userInfo = new UserInfo.UserInfoBuilder(this).build(UserSession.getAccount());
        if (isAuthorityChanged(userInfo.getIsOwner(), userInfo.getDptCode())) {
            // Sync state is reset only for a user who has already loaded data: the customer sync
            // time, the initial-sync flag, the step and the version are cleared so sync starts
            // over.
            if (UserSession.hasLoadedData(true)) {
                hasSyncData = true;
                SyncTimeStore storeFactory = new SyncTimeStore(SOSApplication.getAppContext());
                storeFactory.clearSyncTime("v30_md_customer");
                UserSession.setInitialSyncDone(false);
                UserSession.setSyncStep(0);
                UserSession.setSyncVersion("");
                // This reads the owner flag stored before this validation, because setIsOwner runs
                // only after this block.
                if ("0".equals(UserSession.getIsOwner())) {
                    List<ReportItem> list = FirstPageHelper.getReportItems();
                    // Work analysis goes to the front of the list; the other three report items
                    // are appended at the end.
                    list.add(0, new ReportItem(ReportItem.TYPE_WORK_ANALYSIS, null, null, 0));
                    list.add(new ReportItem(ReportItem.TYPE_WORK_TRAJECTORY, null, null, 0));
                    list.add(new ReportItem(ReportItem.TYPE_VISIT_RANK, null, null, 0));
                    list.add(new ReportItem(ReportItem.TYPE_NEW_CUSTOMER_RANK, null, null, 0));
                    FirstPageHelper.saveReportItems(list, false, false);
                }
                FirstPageHelper.refresh();
                // This method can run on the dealWithResponse worker thread, so the dialog is
                // posted to handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.getInstance(LoginService.this).showDialog("温馨提示", "您的账号权限发生变更，请重新加载数据", "确定", new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                Intent intent = new Intent(LoginService.this, LoadingActivity.class);
                                intent.putExtra("syncTypes", new int[]{4, 8});
                                // Needed because the activity is started from a Service context,
                                // which has no task of its own.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        }
        // Stored after the comparison so the next validation compares against these values.
        UserSession.setDptCode(userInfo.getDptCode());
        UserSession.setIsOwner(userInfo.getIsOwner());

        PushServiceHelper.setPermission(this, true);

        // With start-up disabled, the service ends here and startUp is never created.
        if (AppConfig.isStartUpDisabled()) {
            super.stopTimedService();
        } else {
            // Kept across validations, so later successes reuse one handler that reports back to
            // this service's handler.
            if (startUp == null) {
                startUp = new MainStartUpHandler(this, handler);
            }
            startUp.startPush();
            startUp.startServices(); // 登錄成功後開啟後台服務
            startUp();
        }
    }

    /**
     * Clears isDoing, stops the schedule, revokes push permission, records the event and logs the
     * user out with the server's desc as the message.
     */
    private void onValidateFail(String desc) {
        Logger.info(TAG, "login fail");
        isDoing = false;
        // 此service注销。
        stopTimedService();
        PushServiceHelper.setPermission(this, false);

        UserTrackLogger.recordEvent(UserSession.getUserCode(), UserSession.getAccount(), null);
        kickOut(this, desc);
    }
}
