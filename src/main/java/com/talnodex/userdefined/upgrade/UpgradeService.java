/*
 * Runs an app self-update check as an Android Service. On creation it reads the installed version
 * name, prepares a download directory and posts a query to the upgrade server. The reply's flag,
 * version, URL and MD5 are compared with the installed version and any package already on disk.
 * From there the service stops, marks a local package ready to install, or starts a resumable
 * download whose result returns through threadCallbacksetState. Every outcome goes through
 * setState, which persists the numeric state in UserSession and, depending on the state,
 * broadcasts, calls the bound DownloadCallback and stops the service; failed requests and
 * downloads re-enter the flow from a Handler after ten seconds.
 */
package com.talnodex.userdefined.upgrade;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.about.AboutActivity;
import com.talnodex.userdefined.setting.DownloadSettingActivity;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.NetworkUtil;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UpgradeService extends Service implements ServiceUpgrade.IStateSetter {

    /**
     * Codes 0 to 3 are progress states and 401 to 405 are error states. Each is persisted as a
     * decimal string under STATE_UPGRADE, so screens can read the last state with getUpgradeState
     * after the service has stopped.
     */
    public static final int STATE_NOT_NEED_UPDATE = 0;
    public static final int STATE_TO_INSTALL_UPDATE = 1;
    public static final int STATE_DOWNLOADING_UPDATE = 2;
    public static final int STATE_HASNEWVERSION = 3;
    public static final int STATE_APKDIR_ERROR = 402;
    public static final int STATE_REQUEST_SVERSION_ERROR = 403;
    public static final int STATE_DOWNLOADEDFILE_WRONG = 404;//下载文件MD5不匹配
    public static final int STATE_NETWORK_ERROR = 405;//网络不可用
    public static final int STATE_DOWNLOAD_ERROR = 401;
    /**
     * Together with the limit of 10, a failing server query is retried ten times at ten-second
     * spacing; the eleventh failure is final.
     */
    private static final int RETRY_REQUEST_SERVER_INTERVAL = 10 * 1000;
    private static final int RETRY_DOWNLOAD_INTERVAL = 10 * 1000;
    /**
     * handle_STATE_REQUEST_SVERSION_ERROR stops retrying only when the counter exceeds this value.
     * The counter goes 1 to 10 with a retry each time; at 11 it resets to 0 and the failure is
     * reported.
     */
    private static final int RETRY_REQUEST_SERVER_LIMIT_NUM = 10;//最多重试10次
    private static final String requestType = "latestVersion";
    private static final int RETRY_DOWNLOAD_LIMIT_NUM = 10;//最多重试10次
    private static String tag = "UpgradeService";
    /**
     * getDownloadedSize parses the value under this key as "versionName:byteCount".
     */
    private static String KEY_UPGRADE_DOWNLOAD_SIZE = "upgrade_download_size_key";
    public static String KEY_UPGRADE_SERVER_VERSION = "key_upgrade_server_version";
    public static String KEY_UPGRADE_FILE_MD5 = "upgrade_download_FileMd5";
    /**
     * Static copy of the MD5 from the latest server reply. isLocalAndServerMd5Same falls back to
     * it when the persisted MD5 does not match.
     */
    private static String serviceMd5String;//服务器文件md5标识
    /**
     * Ends with "/" so file names can be appended directly. It is "" when initApkDir threw. Static
     * helpers build paths from it, so init must have run in this process before they are used.
     */
    public static String mApkDir = ""; //下载包存放的路径
    public static String STATE_UPGRADE = "state_upgrade";
    public static String UPGRADE_SUMMARY = "upgrade_summary"; //升级文字描述
    public static String UPGRADE_TITLE = "upgrade_title"; //升级文字标题
    public static String ACTION_UPGRADE = "action_upgrade_version";
    public static String ACTION_UPGRADE_STATE_KEY = "action_upgrade_key";
    public static String ACTION_TO_INSTALL_UPDATE = "action_to_install_update";
    public static String ACTION_DOWNLOADING_UPDATE = "action_downloading_update";
    public static String ACTION_REQUEST_SVERSION_ERROR = "action_request_sversion_error";
    public static String ACTION_DOWNLOADEDFILE_WRONG = "action_downloadedfile_wrong";
    public static String ACTION_HASNEWVERSION = "action_upgrade_hasnewversion";
    /**
     * When true, selectNetWorkToDownload ignores the user's network preference. stopSelfService
     * resets it, so the flag lasts for one service run.
     */
    public static boolean isForcedDownlaod = false;
    /**
     * Stored as the string "true" or "false", taken from isCurVersionNewerThanSerVersion at the
     * end of handleVersionData.
     */
    public static String NOT_REQUIRED_UPGRADE_VERSION = "NOT_REQUIRED_UPGRADE_VERSION";//是否不需要更新的标志位
    /**
     * Static so stopDownload can cancel the running worker without a service instance. Each
     * download replaces it with a new worker.
     */
    private static ServiceUpgrade mUpgradeDownloadThread;//下载线程
    /**
     * Any value other than "0" lets handleVersionData compare versions; "0" leaves the installed
     * version marked as current.
     */
    private String serviceUpdateFlag = "0"; //服务端更新标志，为"0"时不升级
    private String deviceId = "";//APP唯一识别码
    private String mDownloadUrl;
    private String requestBaseUrl = "";
    private String serviceVersionName; //服务器最新版软件版本名称
    private String apkVersionName = null; //下载文件版本名称
    private String curPackageName;//应用包名
    private String curVersionName;//当前版本版本名称
    /**
     * Set by checkForUpgradeState. It is true only when the finished APK's version name equals the
     * server's version name exactly.
     */
    private boolean isApkFileAndServiceVersionSame = false;//服务器最高版本与下载文件版本一致
    /**
     * Starts true, so nothing is downloaded unless handleVersionData finds the server version
     * strictly newer.
     */
    private boolean isCurVersionNewerThanSerVersion = true;//当前版本高于服务器最高版本
    private String upgradeSummary; // 升级文字描述
    private String upgradeTitle; // 升级文字标题
    public int mUpgradeState = 0;// 服务运行状态
    /**
     * These counters belong to the instance, so each new service instance starts its retries from
     * zero.
     */
    private int RETRY_REQUEST_SERVER_NUM = 0;//已经重试的次数
    private int RETRY_DOWNLOAD_NUM = 0;//已经重试的次数
    private Context mContext;
    private UpgradeHandler mUpgradeHandler;
    private DownloadCallback mDowloadCallback;
    private UpgradeBinder uBinder = new UpgradeBinder();

    /**
     * A bound client gets the service itself through this binder and then registers a callback
     * with setmDowloadCallback.
     */
    public class UpgradeBinder extends Binder {
        public UpgradeService getService() {
            return UpgradeService.this;
        }
    }

    /**
     * onStateChanged is called from stateCallBack. The same callback is handed to the
     * ServiceUpgrade worker, which receives it for progress reports.
     */
    public interface DownloadCallback {
        void onProgress(float progress);

        void onStateChanged(int state);
    }

    public UpgradeService() {
        super();
    }

    /**
     * The whole check starts here, once per service instance. onStartCommand only logs, so
     * repeated start requests while the service runs do not restart the check.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(tag, "onCreate");
        init();
        // startUpgrade still runs after init has set STATE_APKDIR_ERROR. It then reads 402 back
        // with mApkDir empty and does nothing further.
        startUpgrade();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(tag, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(tag, "onBind");
        return uBinder;
    }

    private void init() {
        // The handler is created first so the toast posted below on a directory error has a
        // handler to go through.
        initHandler();
        mContext = getApplicationContext();
        curPackageName = mContext.getPackageName();
        deviceId = UserSession.getDeviceId(mContext);
        requestBaseUrl = AppConfig.getUpgradeUrl();

        PackageManager packageManager = mContext.getPackageManager();

        // 获取当前版本名称
        try {
            // If the lookup fails, curVersionName stays null. handleVersionData then treats the
            // installed app as needing no update.
            PackageInfo pinfo = packageManager.getPackageInfo(curPackageName, 0);
            curVersionName = pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取文件下载存放路径
        mApkDir = initApkDir(mContext);
        // initApkDir returns "" only when it threw; this then records STATE_APKDIR_ERROR, which
        // persists the state and calls stopSelf.
        if (TextUtils.isEmpty(mApkDir)) {
            Logger.error(tag, "init:创建本地文件目录异常");
            handlerToast("版本更新：请检查sd卡");
            setState(STATE_APKDIR_ERROR);
        } else {
            initTestData();
        }
    }

    private void initTestData() {
    }


    /**
     * 【框架】开始升级
     */
    private void startUpgrade() {

        int oldState = getUpgradeState(mContext);
        Logger.info(tag, "startUpgrade oldState=" + oldState);
        switch (oldState) {
            case STATE_DOWNLOADING_UPDATE:
                Logger.debug(tag, "exist other thread downloading");
                File f = new File(mApkDir + AppConfig.APK_FILE_NAME);
                if (f.exists()) {
                    Logger.info(tag, "has complete apk file ...not upgrade");
                    setState(STATE_TO_INSTALL_UPDATE);
                } else {
                    Logger.info(tag, "no thread downloading ... upgrade");
                    startUpgrade2();
                }
                break;
            case STATE_APKDIR_ERROR://由于存储路劲错误重新创建路径
                if (!TextUtils.isEmpty(mApkDir)) startUpgrade2();
                break;
            default:
                startUpgrade2();
                break;
        }
    }

    /**
     * 【框架】开始升级第二步
     */
    private void startUpgrade2() {
        //当前网络状态
        int currentNetWorkType = NetworkUtil.getNetworkType(mContext);
        switch (currentNetWorkType) {
            case NetworkUtil.NETWORK_UNKNOWN:
            case NetworkUtil.NETWORK_NONE:
                Logger.error(tag, "网络不可用，不能检测版本升级");
                setState(STATE_NETWORK_ERROR);
                break;
            case NetworkUtil.NETWORK_2G:
                Logger.info(tag, "2G下载更新，$$$$");
                requestServiceVersion();
                break;
            case NetworkUtil.NETWORK_3G:
            case NetworkUtil.NETWORK_4G:
            case NetworkUtil.NETWORK_WIFI:
                requestServiceVersion();
                break;
        }


    }


    /**
     * 【框架】向Server查询最新版本的APP信息
     */
    private void requestServiceVersion() {
        Logger.info(tag, "checkServiceVersion");
        JSONObject queryData = new JSONObject();
        try {
            queryData.put("type", requestType);
            queryData.put("packageName", curPackageName);
            queryData.put("versionName", curVersionName);
            queryData.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient asyncHttpClient = SOSApplication.getAppDataHolder();
        RequestParams params = new RequestParams();
        params.put("downlinkReqStr", queryData.toString());

        ResponseHandler2 mResponseHandler = new ResponseHandler2() {

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2,
                    Throwable arg3) {
                Logger.error(tag, "获取服务端应用版本数据失败");
                setState(STATE_REQUEST_SVERSION_ERROR);
            }

            @Override
            public void onSuccess(int arg0, Header[] header, String responseString) {
                // getString throws when flag, versionPath, versionName or versionMd5 is missing,
                // so such a reply ends in the catch below. versionSummary and versionTitle are
                // optional and default to "".
                try {
                    if (TextUtils.isEmpty(responseString)) {
                        Log.e(tag, "responseString 为空");
                        throw new Exception();
                    }

                    JSONObject jsonServerVersionInfo = new JSONObject(responseString);
                    if (jsonServerVersionInfo != null) {
                        serviceUpdateFlag = jsonServerVersionInfo.getString("flag");
                        mDownloadUrl = jsonServerVersionInfo.getString("versionPath");
                        serviceVersionName = jsonServerVersionInfo.getString("versionName");//服务器最新发布的版本号
                        serviceMd5String = jsonServerVersionInfo.getString("versionMd5");
                        upgradeSummary = jsonServerVersionInfo.has("versionSummary")?jsonServerVersionInfo.getString("versionSummary"):"";
                        upgradeTitle = jsonServerVersionInfo.has("versionTitle")?jsonServerVersionInfo.getString("versionTitle"):"";
                    }

                    Logger.info(tag, "serviceVersionName------" + serviceVersionName + responseString);
                    // The order matters. handleVersionData sets the version flag and
                    // checkForUpgradeState sets the local-package flag, and checkForDownload reads
                    // both. An exception from any of the three is also reported as a server error.
                    handleVersionData();
                    checkForUpgradeState();
                    checkForDownload();

                } catch (Exception e) {
                    Logger.error(tag, "获取服务端应用版本数据失败");
                    setState(STATE_REQUEST_SVERSION_ERROR);
                    e.printStackTrace();
                }
            }
        };

        asyncHttpClient.post(mContext, requestBaseUrl, params, mResponseHandler);
    }


    /**
     * 【框架】处理从Server返回的版本信息
     */
    private void handleVersionData() {
        Logger.info(tag, "handleVersionData");
        if (serviceUpdateFlag.equals("0")) {
            setSharedPreferenceString(KEY_UPGRADE_SERVER_VERSION, serviceVersionName);
            isCurVersionNewerThanSerVersion = true;
        } else {

            // An empty version on either side cannot be compared, so no upgrade is assumed.
            if (TextUtils.isEmpty(curVersionName) || TextUtils.isEmpty(serviceVersionName)) {
                setSharedPreferenceString(KEY_UPGRADE_SERVER_VERSION, serviceVersionName);
                isCurVersionNewerThanSerVersion = true;
            } else {
                if (checkCompareStringBig(serviceVersionName, curVersionName)) {
                    isCurVersionNewerThanSerVersion = false;
                    setSharedPreferenceString(KEY_UPGRADE_SERVER_VERSION, serviceVersionName);
                    setServerMd5ToSP(mContext, serviceMd5String);
                    setSharedPreferenceString(UPGRADE_SUMMARY,upgradeSummary);
                    setSharedPreferenceString(UPGRADE_TITLE,upgradeTitle);
                } else {
                    isCurVersionNewerThanSerVersion = true;
                }
            }
        }

        setSharedPreferenceString(NOT_REQUIRED_UPGRADE_VERSION, "" + isCurVersionNewerThanSerVersion);
    }

    /**
     * 【框架】检查目录下是否已经存在了最新的版本安装包,如果有则不需要升级
     */
    private void checkForUpgradeState() {
        Logger.info(tag, "checkForUpgradeState");
        apkVersionName = DensityUtil.getApkVersionName(mContext, mApkDir + AppConfig.APK_FILE_NAME);

        if (!TextUtils.isEmpty(apkVersionName)) {//本地存在安装包
            if (apkVersionName.equals(serviceVersionName)) {//存在的安装包和服务器最新版本一致
                isApkFileAndServiceVersionSame = true;
            } else {
                isApkFileAndServiceVersionSame = false;
            }
        } else {//本地不存在安装包
            isApkFileAndServiceVersionSame = false;
        }
    }

    /**
     * 检查下载，根据 本地版本与服务器最新版比较，本地安装包与服务器最新版比较
     */
    private void checkForDownload() {
        Logger.info(tag, "checkForDownload");
        Logger.info(tag, "curVersionName =" + curVersionName + " apkVersionName =" + apkVersionName + " serviceVersionName=" + serviceVersionName);
        Logger.info(tag, "isCurVersionNewerThanSerVersion=" + isCurVersionNewerThanSerVersion + " isApkFileAndServiceVersionSame=" + isApkFileAndServiceVersionSame);
        if (isCurVersionNewerThanSerVersion //当前运行时版本比服务器最新版高
                ) {
            setState(STATE_NOT_NEED_UPDATE);//当前版本不需要更新
        } else if (isApkFileAndServiceVersionSame) {
            //安装包已经存在，安装包和服务器最新版相同
            setState(STATE_TO_INSTALL_UPDATE);
        } else if (!TextUtils.isEmpty(mApkDir)) {
            //请求状态并下载版本更新包
            selectNetWorkToDownload();
        } else {
            setState(STATE_APKDIR_ERROR);
            Logger.error(tag, "不存在APK目录，不能执行下载");
        }
    }

    /**
     * 【框架】根据网络情况选择下载方式
     */
    private void selectNetWorkToDownload() {
        if (isForcedDownlaod) {
            prepareToDownload();
        } else {
            String downloadSetting = DownloadSettingActivity.getDownloadSetting(mContext);
            int netWorkType = NetworkUtil.getNetworkType(mContext);

            if ("1".equals(downloadSetting)) {
                if ((netWorkType == NetworkUtil.NETWORK_2G
                                || netWorkType == NetworkUtil.NETWORK_3G
                                || netWorkType == NetworkUtil.NETWORK_4G
                                || netWorkType == NetworkUtil.NETWORK_WIFI
                ) == false) {
                    setState(STATE_HASNEWVERSION);
                    notification(mContext, 2);
                    Logger.info(tag, "WIFI_4G3G2G_DOWNLOAD but netWorkType = " + netWorkType);
                    stopSelfService();
                } else {
                    prepareToDownload();
                }
            } else {
                if (netWorkType == NetworkUtil.NETWORK_WIFI) {
                    prepareToDownload();
                } else {
                    setState(STATE_HASNEWVERSION);
                    notification(mContext, 2);
                    Logger.info(tag, "WIFI_ONLY_DOWNLOAD but netWorkType = " + netWorkType);
                    stopSelfService();
                }
            }
        }
    }

    /**
     * 【框架】准备下载
     */
    private void prepareToDownload() {
        deleteApkFile(mApkDir + AppConfig.APK_FILE_NAME);
        setState(STATE_DOWNLOADING_UPDATE);
        toDownLoad();
    }

    /**
     * 【框架】下载
     */
    private void toDownLoad() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                long contentSize = 0;
                long downloadSize = 0;
                HttpURLConnection conn = null;
                try {
                    downloadSize = getBreakPointSize(mContext);
                    URL url = new URL(mDownloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    contentSize = conn.getContentLength();//根据响应获取文件大小
                } catch (Exception e) {
                    contentSize = -1;
                    e.printStackTrace();
                } finally {
                    // The worker is still built and started when the length is unknown, with -1
                    // passed as the content size.
                    if (contentSize == -1) {

                        // conn is null when the failure came before openConnection; the resulting
                        // exception is caught and the length stays -1.
                        try {
                            contentSize = conn.getContentLength();
                        } catch (Exception e) {
                            e.printStackTrace();
                            contentSize = -1;
                        }

                    }
                    if (contentSize == -1) {
                        Logger.debug(tag, "读取升级文件长度出错");
                    }
                    // Resumes into DOWNLOAD_TEMP_FILE_NAME starting at downloadSize. The worker
                    // reports its final state through threadCallbacksetState, and setState renames
                    // the temp file on success.
                    mUpgradeDownloadThread = new ServiceUpgrade(mDowloadCallback, UpgradeService.this, mContext, mDownloadUrl, mApkDir, AppConfig.DOWNLOAD_TEMP_FILE_NAME, downloadSize, contentSize);
                    mUpgradeDownloadThread.startDownload();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Cancels only the most recently started worker, if any.
     */
    public static void stopDownload(Context context) {
        if (mUpgradeDownloadThread != null) mUpgradeDownloadThread.cancel();
    }

    /**
     * 检车SDCard是否存在
     */
    public static boolean existSDCard() {
        if (android.os.Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED))
            return true;
        else
            return false;
    }

    /**
     * Uses external storage at Android/system/<package name> when it is mounted, and otherwise an
     * Android/system folder under the app's internal files directory. The result of mkdirs is not
     * checked, so a path is returned whenever no exception occurs.
     */
    public static String initApkDir(Context context) {
        try {
            File apkDir;
            if (existSDCard()) {
                apkDir = new File(Environment.getExternalStorageDirectory()
                        + "/Android/system/" + context.getPackageName());
            } else {
                apkDir = new File(context.getFilesDir() + "/Android/system/");
            }
            if (!apkDir.exists())
                apkDir.mkdirs();
            return apkDir.toString() + "/";
        } catch (Exception e) {
            Logger.error("UpgradeService", "initApkDir:创建APK目录异常");
            e.printStackTrace();
            return "";
        }
    }


    /**
     * 【框架】设置服务的运行状态
     * state下载服务运行状态
     */
    private synchronized void setState(int state) {
        Logger.info(tag, "setState=" + state);
        switch (state) {
            // Only this and some error states stop the service. STATE_DOWNLOADING_UPDATE and
            // STATE_HASNEWVERSION leave it running.
            case STATE_NOT_NEED_UPDATE:
                mUpgradeState = state;
                setUpgradeState(mContext, state);
                stateCallBack(state);
                stopSelfService();
                break;

            case STATE_DOWNLOADING_UPDATE:
                mUpgradeState = state;
                setUpgradeState(mContext, state);
                broadcastUpgradeState(mContext, ACTION_DOWNLOADING_UPDATE);
                stateCallBack(state);
                break;

            // The worker writes to the temp name, so the file is renamed to the final APK name
            // before the MD5 check. When the finished file was already present, the rename simply
            // has no effect.
            case STATE_TO_INSTALL_UPDATE: {
                //文件重命名
                renameFile(mApkDir + AppConfig.DOWNLOAD_TEMP_FILE_NAME, mApkDir + AppConfig.APK_FILE_NAME);

                boolean oldValue = false;
                try {
                    File file = new File(mApkDir + AppConfig.APK_FILE_NAME);
                    oldValue = isLocalAndServerMd5Same(mContext, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A package counts as installable only after its MD5 matches. A mismatch becomes
                // STATE_DOWNLOADEDFILE_WRONG, which deletes the file.
                if (oldValue) {
                    mUpgradeState = state;
                    setUpgradeState(mContext, state);
                    broadcastUpgradeState(mContext, ACTION_TO_INSTALL_UPDATE);
                    stateCallBack(state);
                    notification(mContext, 1);
                    stopSelfService();
                } else {//文件MD5不匹配，文件错误
                    setState(STATE_DOWNLOADEDFILE_WRONG);
                }
            }
            break;

            case STATE_APKDIR_ERROR:
                mUpgradeState = state;
                setUpgradeState(mContext, state);
                stateCallBack(state);
                stopSelfService();
                break;

            // Before retrying the server, a complete local package is used when its MD5 matches
            // and its version is newer than the installed one. Every other case goes to the retry
            // counter.
            case STATE_REQUEST_SVERSION_ERROR:
                File f = new File(mApkDir + AppConfig.APK_FILE_NAME);
                if (f.exists()) {
                    //先检查MD5值，再检查版本
                    if (isLocalAndServerMd5Same(mContext, f)) {
                        if (isApkVersionNewerThanCurVersion(mContext, f)) {
                            Logger.info(tag, "STATE_REQUEST_SVERSION_ERROR but local file can upgrade");
                            setState(STATE_TO_INSTALL_UPDATE);
                        } else {

                            handle_STATE_REQUEST_SVERSION_ERROR(state, true);
                        }
                    } else {
                        handle_STATE_REQUEST_SVERSION_ERROR(state, true);
                    }
                } else {

                    handle_STATE_REQUEST_SVERSION_ERROR(state, true);
                }

                break;

            // The bad APK is deleted. Since the temp file was already renamed away,
            // getBreakPointSize returns 0 and the next download starts from the beginning.
            case STATE_DOWNLOADEDFILE_WRONG:
                mUpgradeState = STATE_DOWNLOADEDFILE_WRONG;
                deleteApkFile(mApkDir + AppConfig.APK_FILE_NAME);
                setUpgradeState(mContext, STATE_DOWNLOADEDFILE_WRONG);
                broadcastUpgradeState(mContext, ACTION_DOWNLOADEDFILE_WRONG);
                stateCallBack(STATE_DOWNLOADEDFILE_WRONG);
                stopSelfService();
                break;
            case STATE_HASNEWVERSION:
                mUpgradeState = state;
                broadcastUpgradeState(mContext, ACTION_HASNEWVERSION);
                setUpgradeState(mContext, state);
                stateCallBack(state);
                break;
            case STATE_DOWNLOAD_ERROR:
                handle_STATE_DOWNLOAD_ERROR(STATE_DOWNLOAD_ERROR, true);
                break;
            case STATE_NETWORK_ERROR:
                mUpgradeState = state;
                setUpgradeState(mContext, state);
                stateCallBack(state);
                stopSelfService();
                break;
            // Unknown codes are neither persisted nor delivered; only the log is flushed.
            default:
                Logger.flush();
                break;
        }
    }

    /**
     * With needRetry, it schedules message 1 ten seconds later, which calls startUpgrade2 and
     * queries the server again. Once the counter exceeds its limit it calls itself with needRetry
     * false. That call persists, reports and broadcasts the error and stops the service.
     */
    private void handle_STATE_REQUEST_SVERSION_ERROR(int state, boolean needRetry) {
        if (needRetry) {
            initHandler();
            RETRY_REQUEST_SERVER_NUM++;
            if (RETRY_REQUEST_SERVER_NUM > RETRY_REQUEST_SERVER_LIMIT_NUM) {
                RETRY_REQUEST_SERVER_NUM = 0;
                Logger.info(tag, "STATE_REQUEST_SVERSION_ERROR retry out of limit,stop");
                handle_STATE_REQUEST_SVERSION_ERROR(STATE_REQUEST_SVERSION_ERROR, false);
            } else {
                mUpgradeHandler.sendEmptyMessageDelayed(1, RETRY_REQUEST_SERVER_INTERVAL);
                Logger.info(tag, "STATE_REQUEST_SVERSION_ERROR " + RETRY_REQUEST_SERVER_INTERVAL + "ms后重试连接");
            }
        } else {
            mUpgradeState = state;
            setUpgradeState(mContext, state);
            stateCallBack(state);
            broadcastUpgradeState(mContext, ACTION_REQUEST_SVERSION_ERROR);
            stopSelfService();
        }
    }

    /**
     * Same counting as the server retry. The retry also runs startUpgrade2, so each download retry
     * queries the server again before downloading. The final failure is persisted and reported but
     * not broadcast.
     */
    private void handle_STATE_DOWNLOAD_ERROR(int state, boolean needRetry) {
        if (needRetry) {
            initHandler();
            RETRY_DOWNLOAD_NUM++;
            if (RETRY_DOWNLOAD_NUM > RETRY_DOWNLOAD_LIMIT_NUM) {
                RETRY_DOWNLOAD_NUM = 0;
                Logger.info(tag, "STATE_DOWNLOAD_ERROR retry out of limit,stop");
                handle_STATE_DOWNLOAD_ERROR(STATE_DOWNLOAD_ERROR, false);
            } else {
                mUpgradeHandler.sendEmptyMessageDelayed(1, RETRY_DOWNLOAD_INTERVAL);
                Logger.info(tag, "STATE_DOWNLOAD_ERROR " + RETRY_DOWNLOAD_INTERVAL + "ms后重试连接");
            }
        } else {
            mUpgradeState = state;
            setUpgradeState(mContext, state);
            stateCallBack(state);
            stopSelfService();
        }
    }

    /**
     * 【框架】停止服务
     */
    private void stopSelfService() {
        Logger.info(tag, "UpgradeService try to stop self");
        isForcedDownlaod = false;
        stopSelf();
    }

    /**
     * 【框架】服务状态回调，把当前状态返回给调用服务的页面，供页面更新状态
     */
    private void stateCallBack(int state) {
        if (mDowloadCallback != null) {
            mDowloadCallback.onStateChanged(state);
        } else {
            Logger.info(tag, "mDowloadCallback is null");
        }
    }


    /**
     * 【框架】静态全局变量
     * 下面是静态全局变量，用于Activity接收
     */
    public static synchronized void setUpgradeState(Context context, int state) {
        Logger.info("UpgradeService", "UpgradeServie setUpgradeState=" + state);
        setSharedPreferenceString(STATE_UPGRADE, state + "");
    }

    /**
     * Every event uses the same broadcast action. Receivers filter on ACTION_UPGRADE and tell
     * events apart by the action string stored under ACTION_UPGRADE_STATE_KEY.
     */
    public static void broadcastUpgradeState(Context context, String state) {
        Logger.info("UpgradeService", "broadcastUpgradeState action=" + state);
        Intent intent = new Intent();
        intent.setAction(ACTION_UPGRADE);
        intent.putExtra(ACTION_UPGRADE_STATE_KEY, state);
        context.sendBroadcast(intent);
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored value is not numeric.
     */
    public static synchronized int getUpgradeState(Context context) {
        return Integer.parseInt(getSharedPreferenceString(STATE_UPGRADE, "0"));
    }

    /**
     * The fallback text is shown when no server reply has stored a summary; the title getter below
     * works the same way.
     */
    public static String getUpgradeSummay(Context context){
        return getSharedPreferenceString(UPGRADE_SUMMARY,"1.提高了应用的性能\n2.修复一个小bug\n3.改善了用户的交互");
    }

    public static String getUpgradeTitle(Context context){
        return getSharedPreferenceString(UPGRADE_TITLE,"应用更新");
    }

    /**
     * 【框架】获取服务器文件MD5
     */
    public synchronized static String getServerMd5FromSP(Context context) {
        return getSharedPreferenceString(KEY_UPGRADE_FILE_MD5, "");
    }


    private synchronized static void setServerMd5ToSP(Context context, String newMd5) {
        setSharedPreferenceString(KEY_UPGRADE_FILE_MD5, newMd5);
    }

    public synchronized static void setDownloadedSize(Context context, String downloadFileSize) {
        String bRead = String.valueOf(downloadFileSize);
        setSharedPreferenceString(KEY_UPGRADE_DOWNLOAD_SIZE, bRead);
    }


    /**
     * Example: a stored "3.2.1:40960" with stored server version "3.2.1" gives 40960. With server
     * version "3.3.0", or a value with no colon, the count becomes 0. A count of 0 then falls back
     * to the temp file's length.
     */
    private synchronized static long getDownloadedSize(Context context) {

        //比较 已下载文件版本号 和 服务器版本号
        //如果不一致则设置 已下载文件大小为零

        long oldSize = 0;
        String bRead = getSharedPreferenceString(KEY_UPGRADE_DOWNLOAD_SIZE, "0");
        Logger.info(UpgradeService.tag, "getDownloadedSize string=" + bRead);
        try {
            if (!bRead.equals("0")) {
                String[] versionAndSize = bRead.split(":");
                if (versionAndSize.length == 2) {
                    String oldVersion = versionAndSize[0];
                    bRead = versionAndSize[1];
                    String serverVersion = getSharedPreferenceString(KEY_UPGRADE_SERVER_VERSION, "0");

                    if (TextUtils.isEmpty(serverVersion) || !serverVersion.equals(oldVersion)) bRead = "0";

                } else {
                    bRead = "0";
                }


            }
        } catch (Exception e) {
            bRead = "0";
            e.printStackTrace();
        }

        try {
            oldSize = Long.parseLong(bRead);
        } catch (NumberFormatException e) {
            oldSize = 0;
            e.printStackTrace();
        }

        //oldSize为0，但是downloadFile这个文件可能有值
        //如果本地缺失KEY_UPGRADE_DOWNLOAD_SIZE但是本地又有已下载非完整文件的情况

        if (oldSize == 0) {
            File file = new File(mApkDir + AppConfig.DOWNLOAD_TEMP_FILE_NAME);
            if (file.exists()) {

                try {
                    FileInputStream f = new FileInputStream(file);
                    // For a file that has just been opened, available() is used as the number of
                    // bytes already downloaded.
                    oldSize = f.available();
                    Logger.debug(tag, "版本下载断点读取为0,读取以下载文件大小" + oldSize);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                oldSize = 0;
            }

        }

        return oldSize;
    }

    /**
     * 【框架】获取已下载的临时文件大小，用于断点续传
     */
    public synchronized static long getBreakPointSize(Context context) {
        long size = 0;
        File mFile = new File(mApkDir + AppConfig.DOWNLOAD_TEMP_FILE_NAME);
        if (mFile.exists()) {
            FileInputStream inputstream = null;
            try {
                inputstream = new FileInputStream(mFile);
                size = inputstream.available();
                Logger.debug(tag, "读取已下载文件大小" + size);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputstream != null) {
                    try {
                        inputstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return size;
    }


    /**
     * All persistence in this class goes through these two UserSession wrappers, so every key
     * shares one store.
     */
    private static void setSharedPreferenceString(String key, String str) {
        UserSession.putString(key, str);
    }

    private static String getSharedPreferenceString(String key, String defau) {
        return UserSession.getString(key, defau);
    }


    /**
     * The boolean from renameTo is ignored, so a missing temp file leaves the destination path as
     * it was.
     */
    private void renameFile(String oldStr, String newStr) {
        try {
            File oldFile = new File(oldStr);
            File newFile = new File(newStr);
            oldFile.renameTo(newFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only absolute paths are deleted. With mApkDir empty, the path is just the file name, which
     * is relative and skipped.
     */
    private void deleteApkFile(String filePath) {
        try {
            File deleteFile = new File(filePath);
            if (deleteFile.exists() && deleteFile.isAbsolute()) {
                deleteFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dropping the callback stops state changes from reaching a screen that has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info(tag, "onUnbind");
        mDowloadCallback = null;
        return super.onUnbind(intent);
    }

    /**
     * Removes pending retries and toasts, so no delayed message runs startUpgrade2 after the
     * service is gone.
     */
    @Override
    public void onDestroy() {
        if (mUpgradeHandler != null) {
            mUpgradeHandler.removeCallbacksAndMessages(null);
        }
        Logger.info(tag, "onDestroy");
        Logger.flush();
        super.onDestroy();
    }


    /**
     * Also passes the callback to a running worker, so a screen that binds mid-download receives
     * its progress.
     */
    public void setmDowloadCallback(DownloadCallback callback) {
        this.mDowloadCallback = callback;
        if (mUpgradeDownloadThread != null) mUpgradeDownloadThread.setCallback(callback);
    }


    /**
     * 安装apk
     */

    @SuppressWarnings("deprecation")
    public static void installAPKFile(File file, Context context) {
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 【框架】检查本地文件与服务器文件的MD5是否一致
     */
    public static boolean isLocalAndServerMd5Same(Context context, File downloadedFile) {
        boolean isSame = false;
        String downloadFileMd5 = "";
        String serviceMd5 = "";
        try {
            downloadFileMd5 = DensityUtil.getFileMd5(downloadedFile.toString());
            serviceMd5 = getServerMd5FromSP(context);
            Logger.info("UpgradeService", "localMd5=" + downloadFileMd5 + " servicemd5=" + serviceMd5);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(downloadFileMd5) == false && TextUtils.isEmpty(serviceMd5) == false) {

            if (downloadFileMd5.equalsIgnoreCase(serviceMd5)) {

                Logger.info("UpgradeService", "文件md5一致-1");
                isSame = true;
            } else if (downloadFileMd5.equalsIgnoreCase(serviceMd5String)) {
                Logger.info("UpgradeService", "文件md5一致-2");
                isSame = true;
                setServerMd5ToSP(context, serviceMd5String);
            } else {
                Logger.error("UpgradeService", "文件md5不一致");
                isSame = false;
            }

        } else {
            Logger.info("UpgradeService", "找不到参与比较的MD5");
            isSame = false;
        }

        return isSame;


    }

    /**
     * 检查当前运行版本和apk升级文件版本是否要一致
     */
    private static boolean isCurrentVersionAndApkVersionSame1(Context context, File apkFile) {
        boolean isSame = true;
        if (apkFile.exists() == true) {
            try {
                String apkVersionName = DensityUtil.getApkVersionName(context, apkFile.toString());
                String currentVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
                if (TextUtils.isEmpty(currentVersionName) == false && currentVersionName.equals(apkVersionName)) {
                    Logger.info("UpgradeService", "isCurrentVersionAndApkVersionSame true");
                } else {
                    Logger.info("UpgradeService", "isCurrentVersionAndApkVersionSame false");
                    isSame = false;
                }
            } catch (Exception e) {
                Logger.error("UpgradeService", "isCurrentVersionAndApkVersionSame is error");
                e.printStackTrace();
            }
        } else {
            Logger.error("UpgradeService", "isCurrentVersionAndApkVersionSame apkFile is not exist");
        }
        return isSame;
    }

    /**
     * Equal names return false without parsing. Otherwise the names are compared numerically. An
     * unreadable package name makes checkCompareStringBig throw, and the outer catch turns that
     * into false, the same result as a missing file.
     */
    public boolean isApkVersionNewerThanCurVersion(
            Context context, File apkFile) {
        boolean isNewer = false;

        if (apkFile.exists() == true) {
            try {
                String apkVersionName = DensityUtil.getApkVersionName(context, apkFile.toString());
                String currentVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

                if (TextUtils.isEmpty(currentVersionName) == false && currentVersionName.equals(apkVersionName)) {
                    Logger.info("UpgradeService", "isApkVersionNewerThanCurVersion false");
                    isNewer = false;
                } else {

                    isNewer = checkCompareStringBig(apkVersionName, currentVersionName);
                }
            } catch (Exception e) {
                Logger.error("UpgradeService", "isApkVersionNewerThanCurVersion is error");
                e.printStackTrace();
            }
        } else {
            Logger.error("UpgradeService", "isApkVersionNewerThanCurVersion apkFile is not exist");
        }
        return isNewer;
    }

    /**
     * str1是否大于str2
     */
    public boolean checkCompareStringBig(String str1, String str2) {

        String[] strSn1 = str1.split("\\.");
        String[] strSn2 = str2.split("\\.");
        try {
            for (int n = 0; n < strSn1.length && n < strSn2.length; n++) {
                int sd1 = Integer.parseInt(strSn1[n]);
                int sd2 = Integer.parseInt(strSn2[n]);

                if (sd1 > sd2) {
                    return true;
                } else if (sd1 < sd2) {
                    return false;
                }
            }

            //前几位相同比较位数,str1 更长一点，为true
            if (strSn1.length <= strSn2.length) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }


    }

    /**
     * 【框架】发通知
     *
     * @param state 发送状态：1为升级完成，可进行安装状态，2为没有wifi网络情况下的提示
     */
    private void notification(Context context, int state) {
        Uri uri;
        Intent mProcessIntent;
        PendingIntent mRunningProcess;
        switch (state) {
            case 1:
                try {
                    File apkFile = new File(mApkDir + AppConfig.APK_FILE_NAME);
                    uri = Uri.fromFile(apkFile);
                    mProcessIntent = new Intent(Intent.ACTION_VIEW);
                    mProcessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mProcessIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    mRunningProcess = PendingIntent.getActivity(getApplicationContext(), 0, mProcessIntent, PendingIntent.FLAG_ONE_SHOT);
                    DensityUtil.showNotification(//发送通知
                            context,
                            "红圈营销发现新版本啦",
                            "发现新版本",
                            "已有新版本，点击安装",
                            mRunningProcess,
                            R.drawable.ic_launcher,
                            1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:

                try {

                    PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), 0, makeIntentStack(mContext), PendingIntent.FLAG_ONE_SHOT);
                    DensityUtil.showNotification(//发送通知
                            context,
                            "红圈营销发现新版本啦",
                            "发现新版本",
                            "发现新版本，前去下载",
                            pendingIntent,
                            R.drawable.ic_launcher,
                            1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:

                break;
        }
    }

    /**
     * getActivities starts these in order with the last one on top. Because the first clears the
     * task, leaving AboutActivity returns to a fresh main screen.
     */
    private Intent[] makeIntentStack(Context context) {
        Intent[] intents = new Intent[2];
        intents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainFragmentActivity.class));
        intents[1] = new Intent(context, AboutActivity.class);
        return intents;
    }

    /**
     * Handler() binds to the looper of the thread that creates it. The first call is in init
     * during onCreate, so later calls from worker threads reuse that same handler.
     */
    private void initHandler() {
        if (mUpgradeHandler == null) {
            mUpgradeHandler = new UpgradeHandler();
        }
    }

    private class UpgradeHandler extends Handler {

        public UpgradeHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {

            // Message 0 shows the "content" text as a toast on the handler's thread. Message 1 is
            // the delayed retry from both error handlers.
            switch (msg.what) {
                case 0:
                    Bundle textMsg = msg.getData();
                    String textData = textMsg.getString("content");
                    ToastUtil.show(mContext, textData);
                    break;
                case 1:

                    startUpgrade2();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Posting through the handler lets a toast requested from any thread appear on the handler's
     * thread. Nothing is shown if the handler has not been created.
     */
    private void handlerToast(String s) {
        if (mUpgradeHandler != null) {
            Message msg = mUpgradeHandler.obtainMessage();
            msg.what = 0;
            Bundle textMsg = new Bundle();
            textMsg.putString("content", s);
            msg.setData(textMsg);
            mUpgradeHandler.sendMessage(msg);
        }
    }

    /**
     * Called by the ServiceUpgrade worker on whatever thread it uses, which is one reason setState
     * is synchronized.
     */
    @Override
    public void threadCallbacksetState(int state) {
        setState(state);
    }

}
