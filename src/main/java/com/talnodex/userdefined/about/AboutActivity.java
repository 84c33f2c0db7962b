/*
 * Shows the installed version name, opens the help, terms, log upload, feedback, welcome and share
 * actions, and drives an app upgrade flow whose state is an integer stored in UserSession under
 * UpgradeService.STATE_UPGRADE. refreshUpdateState turns that state into the status row, and
 * startUpgradeByState acts on it by installing, starting UpgradeService or asking before a
 * mobile-data download. Progress and state changes arrive from the bound service's
 * DownloadCallback and from UpgradeReceiver broadcasts, and are posted to UpgradeHandler so the
 * views change on the main thread. Fifteen quick taps on the icon open a password dialog that
 * copies the databases folder into the files directory.
 */
package com.talnodex.userdefined.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.activity.ContactCustermServiceActivity;
import com.talnodex.activity.ServiceClauseActivity;
import com.talnodex.activity.UploadLogActivity;
import com.talnodex.activity.UserFeedbackActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.userdefined.upgrade.UpgradeService;
import com.talnodex.userdefined.welcome.AboutWelcomeActivity;
import com.talnodex.util.NetworkUtil;
import com.talnodex.util.UserSession;
import com.talnodex.util.ToastUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FileCopier;

import java.io.File;

@NickName(value = "gywm")
public class AboutActivity extends BaseActivity implements View.OnClickListener, UpgradeService.DownloadCallback {
    private TextView versionText;

    // 多次点击图标
    static long lastClickTime = 0; // 第一次点击的时间
    /**
     * Reset to 1 when a tap falls outside the window and to 0 once the password dialog opens.
     */
    static int clickCount = 0; // 有效点击次数统计

    // 升级业务相关
    private ImageView updateNewIcon; // New标识
    private TextView updateStateText; // 更新状态显示
    private ImageView updateIcon; // >图标
    /**
     * Starts at -1; every use reads it again from UserSession first, so the field only holds the
     * last value read.
     */
    private int upgradeState = -1; // 升级状态
    private UpgradeReceiver upgradeReceiver; // 升级广播接受者
    private long lastUpdateTime = 0; // 上一次更新的时间
    /**
     * Set only after bindService returns without an exception, and checked by unbindUpgradeService
     * so unbindService runs once per bind.
     */
    private boolean serviceBound = false;// 服务是否绑定
    /**
     * The same object as this, held as a Context for the anonymous listeners that show toasts and
     * call share.
     */
    private Context hostActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String versionNumber = getVersionName();
        hostActivity = this;
        // versionText is assigned only in initView, so that must have run before this point; if
        // the package lookup failed an empty string is shown.
        versionText.setText(versionNumber);
        
        // 获取屏幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        // 初始化升级相关变量
        initUpgradeReceiver();
        String type = getIntent().getStringExtra("todo");

        if ("updateVersion".equals(type)) {
            upgradeState = readUpgradeState();
            startUpgradeByState(upgradeState);
        }
    }

    private void initUpgradeReceiver() {
        registerUpgradeReceiver();
    }

    /**
     * Returns the versionName of this package; if the lookup throws, the error is printed and an
     * empty string is returned instead of null.
     */
    private String getVersionName() {
        PackageManager packageManager = this.getPackageManager();
        StringBuilder version = new StringBuilder();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version.append(packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version.toString();
    }

    @Override
    protected void onDestroy() {
        // Drops pending progress and state messages and clears the handler; sendStateMessage,
        // sendMessageSafely and the backup thread all check for null, so callbacks arriving after
        // this are ignored.
        if (null != uiHandler) {
            uiHandler.removeCallbacksAndMessages(null);// 取消所有


            uiHandler = null;
        }
        unregisterUpgradeReceiver();
        unbindUpgradeService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Reads the stored state again each time the screen comes back, e.g. after the installer
        // or another screen has changed it.
        refreshUpdateState();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Maps the stored state to one of four row looks: latest or checking (no badge, no arrow),
     * available (New badge and arrow) or failed (arrow and a default prompt). Any value not listed
     * falls to the latest look.
     */
    private void refreshUpdateState() {
        upgradeState = readUpgradeState();
        String apkFilePath = null;
        // 根据升级状态设置
        switch (upgradeState) {
            case UpgradeService.STATE_NOT_NEED_UPDATE:
                showLatestStatus("已是最新版本");
                break;
            case UpgradeService.STATE_TO_INSTALL_UPDATE:
                // 判断本地是否有安装包
                apkFilePath = UpgradeService.mApkDir + AppConfig.apkFileName;
                File localApkFile = new File(apkFilePath);
                if (localApkFile.exists()) {
                    // apk存在的情况下
                    showUpdateAvailable("新版本已下载，点击安装");
                } else {
                    // 重新下载apk文件
                    UpgradeService.setUpgradeState(context, UpgradeService.STATE_DOWNLOADEDFILE_WRONG);
                    sendStateMessage(UpgradeService.STATE_DOWNLOADEDFILE_WRONG);
                }
                break;
            case UpgradeService.STATE_DOWNLOADING_UPDATE:
                // A download is already running, so bind to let the service report progress to
                // this screen through the callback.
                bindUpgradeService();
                showCheckingStatus("检查更新，请稍候....");
                break;
            case UpgradeService.STATE_HASNEWVERSION:
                showUpdateAvailable("已有新版本，点击下载");
                break;
            case UpgradeService.STATE_DOWNLOAD_ERROR:
                // Every error state shows the default prompt with the arrow, so tapping the row
                // retries through startUpgradeByState.
                showCheckFailed("");
                break;
            case UpgradeService.STATE_APKDIR_ERROR:
                showCheckFailed("");
                break;
            case UpgradeService.STATE_REQUEST_SVERSION_ERROR:
                showCheckFailed("");
                break;
            case UpgradeService.STATE_DOWNLOADEDFILE_WRONG:
                showCheckFailed("");
                break;
            case UpgradeService.STATE_NETWORK_ERROR:
                showCheckFailed("");
                break;
            default:
                showLatestStatus("已是最新版本");
                break;
        }
    }

    private void showLatestStatus(String resultString) {
        updateNewIcon.setVisibility(View.GONE);
        updateStateText.setText(resultString);
        updateIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the same view changes as showLatestStatus; used for progress text and while a check or
     * download runs.
     */
    private void showCheckingStatus(String resultString) {
        updateNewIcon.setVisibility(View.GONE);
        updateStateText.setText(resultString);
        updateIcon.setVisibility(View.INVISIBLE);
    }

    private void showUpdateAvailable(String resultString) {
        updateStateText.setText(resultString);
        updateNewIcon.setVisibility(View.VISIBLE);
        updateIcon.setVisibility(View.VISIBLE);
    }

    private void showCheckFailed(String resultString) {
        // Null or empty text is replaced by the default prompt, which is why callers pass an empty
        // string.
        resultString = TextUtils.isEmpty(resultString) ? "请检查更新" : resultString;
        updateStateText.setText(resultString);
        updateNewIcon.setVisibility(View.GONE);
        updateIcon.setVisibility(View.VISIBLE);
    }

    /**
     * The state is stored as a string and defaults to "0" when absent; Integer.parseInt throws
     * NumberFormatException if the stored string is not a whole number.
     */
    private int readUpgradeState() {
        String checkVersion = "0";
        checkVersion = UserSession.getString(UpgradeService.STATE_UPGRADE, checkVersion);
        Logger.info("AboutActivity", "AboutActivity  checkVersion=" + checkVersion);
        return Integer.parseInt(checkVersion);
    }

    @Override
    public int getLayout() {
        return R.layout.about;
    }

    @Override
    public void initView() {
        versionText = (TextView) findViewById(R.id.about_text);

        TextView topLeftBtn = (TextView) findViewById(R.id.top_left_imgBtn);
        topLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        TextView topTitleView = (TextView) findViewById(R.id.top_activity_name);
        topTitleView.setText("关于我们");

        findViewById(R.id.top_right_btn).setOnClickListener(this);// 分享
        findViewById(R.id.about_us_version_update).setOnClickListener(this);// 版本更新
        findViewById(R.id.about_us_welcome).setOnClickListener(this);// 欢迎语
        findViewById(R.id.about_us_service_clause).setOnClickListener(this);// 服务条款
        findViewById(R.id.about_us_contact_cs).setOnClickListener(this); /*联系客服*/
        findViewById(R.id.about_us_update).setOnClickListener(this);// 版本更新
        findViewById(R.id.about_us_upload_log).setOnClickListener(this);// 上传日志
        findViewById(R.id.about_us_user_feedback).setOnClickListener(this);// 用户反馈

        // 更新提示
        updateNewIcon = (ImageView) findViewById(R.id.iv_update_new);
        updateStateText = (TextView) findViewById(R.id.tv_update_state);
        updateIcon = (ImageView) findViewById(R.id.iv_update_icon);

        // 隐藏功能
        ImageView icon = (ImageView) findViewById(R.id.ic_launcher);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //	判断点击时间
                long currentClickTime = System.currentTimeMillis();
                // A tap more than 5000 ms after the window start restarts the count at 1. Example:
                // taps at 0 ms and then every 300 ms reach a count of 15 at 4200 ms, inside the
                // window, and open the dialog; a tap at 5100 ms would start over at 1.
                if (currentClickTime - lastClickTime > 5000) {
                    lastClickTime = currentClickTime;
                    clickCount = 1;
                } else {
                    clickCount += 1;
                }
                if (clickCount >= 15) {
                    //	 调用备份数据库方法
                    clickCount = 0;
                    showPasswordDialog();
                }
            }
        });
    }

    /**
     * Builds a dialog around a text field. The positive button compares the entry with a fixed
     * string and on a match starts backupDatabase, otherwise shows an error toast; the negative
     * button only closes it, and outside taps do not dismiss it.
     */
    private void showPasswordDialog() {
        final EditText editText = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("请输入确认密码")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String inputStr = editText.getText().toString();
                                if (!TextUtils.isEmpty(inputStr) && inputStr.equals("<backup-password>")) {
                                    // The source is the app's databases folder under
                                    // /data/data/<package>, and the target is aBackup inside
                                    // getFilesDir; the copy itself runs off the main thread.
                                    String dbPath = "/data/data/" + context.getPackageName() + "/databases";
                                    String backPath = context.getFilesDir().getAbsolutePath() + "/aBackup";
                                    File dbDirFile = new File(dbPath);
                                    File backDirFile = new File(backPath);
                                    backupDatabase(dbDirFile, backDirFile);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                             Toast toast = Toast.makeText(hostActivity,"密码错误，请重试！", Toast.LENGTH_LONG);
                                               if (toast instanceof Toast){
                                                 VdsAgent.showToast(toast);
                                                }else {
                                                   toast.show();
                                                }
                                        }
                                    });
                                }
                            }
                        })
                .setNegativeButton("取消", null)
                .create();
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              dialog.setCanceledOnTouchOutside(false);
                              if (dialog instanceof Dialog){
                                  VdsAgent.showDialog(dialog);
                                 }else {
                                    dialog.show();

                                 }
                          }
                      });

    }

    /**
     * Nothing to load here; the upgrade state is read in onCreate and onResume.
     */
    @Override
    public void initData() {
    }

    /**
     * Each handled id logs a short click code with UserTrackLogger before acting; ids with no case
     * here do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_us_contact_cs:/*联系客服*/
                UserTrackLogger.recordTitleClick("lxkf");
                Intent intentContactCs = new Intent(this, ContactCustermServiceActivity.class);
                startActivity(intentContactCs);
                break;
            case R.id.about_us_service_clause:/*服务条款*/
                UserTrackLogger.recordTitleClick("fwtk");
                Intent intentServiceClause = new Intent(this, ServiceClauseActivity.class);
                startActivity(intentServiceClause);
                break;
            case R.id.about_us_update:/*版本更新*/
                UserTrackLogger.recordTitleClick("bbgx");
                // Reads the stored state again rather than using the field, since the service or a
                // broadcast may have changed it since the last read.
                upgradeState = readUpgradeState();
                startUpgradeByState(upgradeState);
                break;
            case R.id.about_us_upload_log:/*上传日志*/
                UserTrackLogger.recordTitleClick("scrz");
                Intent uploadIntent = new Intent(this, UploadLogActivity.class);
                startActivity(uploadIntent);
                break;
            case R.id.about_us_user_feedback:/*用户反馈*/
                UserTrackLogger.recordTitleClick("yhfk");
                Intent intent = new Intent(this, UserFeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.about_us_welcome:/*欢迎*/
                UserTrackLogger.recordTitleClick("hyy");
                Intent welcomeIntent = new Intent(this, AboutWelcomeActivity.class);
                startActivity(welcomeIntent);
                break;
            case R.id.top_right_btn:/*分享*/
                UserTrackLogger.recordTitleClick("fx");
                DensityUtil.share(hostActivity, null, null, null, null,
                        null, null, null, null);
                break;
        }
    }

    /**
     * Copies on a new thread, then reads uiHandler once into a local, so onDestroy clearing the
     * field between the check and the send cannot cause a NullPointerException; message 600 makes
     * the handler show the success toast.
     */
    private void backupDatabase(final File dbDirFile, final File backDirFile) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                FileCopier copier = new FileCopier(dbDirFile, backDirFile);
                copier.copy(dbDirFile);
                UpgradeHandler handler = uiHandler;
                if (null != handler) {
                    Message msg = handler.obtainMessage();
                    msg.what = 600;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * @param 下载进度回调 0-1
     */
    @Override
    public void onProgress(float progress) {
        // Progress comes as a fraction and is shown as a percent with one decimal place via
        // DensityUtil.format, capped at 100; e.g. 0.45 shows as 45 and 1.2 would give 120, which
        // is capped to 100.
        float posRate = progress * 100;
        float result = posRate > 100 ? 100 : posRate;
        String resultString = "更新中请稍候  " + DensityUtil.format(result, 1) + "%";
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("text", resultString);
        msg.setData(data);
        // what 2 tells UpgradeHandler to show the bundled "text" as checking status; this may be
        // called off the main thread, so the views change only in the handler.
        msg.what = 2;
        sendMessageSafely(msg);
    }

    @Override
    public void onStateChanged(int state) {
        Logger.info("AboutActivity", "callback upgradeStateChanged state=" + state);
        switch (state) {
            case UpgradeService.STATE_NOT_NEED_UPDATE:
                sendStateMessage(UpgradeService.STATE_NOT_NEED_UPDATE);
                break;
            case UpgradeService.STATE_TO_INSTALL_UPDATE:
                sendStateMessage(UpgradeService.STATE_TO_INSTALL_UPDATE);
                break;
            case UpgradeService.STATE_DOWNLOADING_UPDATE:
                sendStateMessage(UpgradeService.STATE_DOWNLOADING_UPDATE);
                break;
            case UpgradeService.STATE_DOWNLOAD_ERROR:
                sendStateMessage(UpgradeService.STATE_DOWNLOAD_ERROR);
                break;
            case UpgradeService.STATE_APKDIR_ERROR:
                sendStateMessage(UpgradeService.STATE_APKDIR_ERROR);
                break;
            case UpgradeService.STATE_REQUEST_SVERSION_ERROR:
                sendStateMessage(UpgradeService.STATE_REQUEST_SVERSION_ERROR);
                break;
            case UpgradeService.STATE_DOWNLOADEDFILE_WRONG:
                sendStateMessage(UpgradeService.STATE_DOWNLOADEDFILE_WRONG);
                break;
            case UpgradeService.STATE_NETWORK_ERROR:
                sendStateMessage(UpgradeService.STATE_NETWORK_ERROR);
                break;
            default:
                break;
        }
    }

    /******************************************** 自动升级 ********************************************/

    private void installApk(File apkFile) {
        // Installs only if the file still exists; otherwise records STATE_DOWNLOADEDFILE_WRONG and
        // posts it, which redraws the row as failed.
        if (apkFile.exists()) {
            Logger.info("AboutActivity", "安装最新版本");
            UpgradeService.installAPKFile(apkFile, context);
        } else {
            UpgradeService.setUpgradeState(context, UpgradeService.STATE_DOWNLOADEDFILE_WRONG);
            sendStateMessage(UpgradeService.STATE_DOWNLOADEDFILE_WRONG);
        }
    }

    private void bindUpgradeService() {
        try {
            Intent intent = new Intent(this, UpgradeService.class);
            // BIND_AUTO_CREATE creates the service if needed; once connected, serviceConnection
            // registers this activity as the download callback.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unbindUpgradeService() {
        try {
            // Called after every state message and in onDestroy; when not bound it does nothing.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startUpgradeByState(int upgradeState) {
        String apkFilePath = null;
        int networkStatus = NetworkUtil.getNetworkType(context);
        // A network type of 0 or less shows a toast and returns before the state is looked at.
        if (networkStatus <= 0) {
            Toast toast = Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT);
            if (toast instanceof Toast){
                VdsAgent.showToast(toast);
            }else {
                toast.show();
            }

            return;
        }
        switch (upgradeState) {
            case UpgradeService.STATE_TO_INSTALL_UPDATE:
                Logger.info("AboutActivity", "准备安装apk");
                apkFilePath = UpgradeService.mApkDir + AppConfig.apkFileName;
                File apkFile = new File(apkFilePath);
                // Installs only when UpgradeService reports the local package's MD5 matching the
                // server's; otherwise this case does nothing more.
                if (UpgradeService.isLocalAndServerMd5Same(context, apkFile)) {
                    installApk(apkFile);
                }
                break;
            case UpgradeService.STATE_HASNEWVERSION:
                // Types below 2 get a toast, 2 through 4 first ask to confirm a download over
                // mobile data, and larger values start the download at once. The first branch
                // covers type 1 only, since 0 and below returned earlier.
                if(networkStatus < 2){
                    ToastUtil.show(context, "请检查网络");
                } else if (networkStatus >= 2 && networkStatus <= 4) {
                    // 2G网络
                    confirmDownloadOn2G();
                } else {
                    restartUpgradeService();
                }
                break;
            case UpgradeService.STATE_DOWNLOAD_ERROR:
                if (networkStatus > 0) {
                    restartUpgradeService();
                }
                break;
            case UpgradeService.STATE_APKDIR_ERROR:
                // 初始化apk本地保存路径，如果无sd卡，则使用内部空间
                UpgradeService.mApkDir = UpgradeService.initApkDir(context);
                if (TextUtils.isEmpty(UpgradeService.mApkDir)) {
                    //当空间都获取不到时，给出提示
                    Logger.error("AboutActivity", "查找或创建本地文件目录异常");
                    ToastUtil.show(context, "版本更新：请检查sd卡");
                } else {

                    if (networkStatus > 0) {
                        restartUpgradeService();
                    }
                }
                break;
            case UpgradeService.STATE_REQUEST_SVERSION_ERROR:
                if (networkStatus > 0) {
                    restartUpgradeService();
                }
                break;
            case UpgradeService.STATE_DOWNLOADEDFILE_WRONG:
                if (networkStatus > 0) {
                    restartUpgradeService();
                }
                break;
            case UpgradeService.STATE_NETWORK_ERROR:
                if (networkStatus > 0) {
                    restartUpgradeService();
                }
               break;
        default:
                break;
        }
    }

    /*******************************************
     *****消息处理***************
     ************************************************/
    private void sendStateMessage(int state) {
        // The state number becomes the message what, with no data; the message is dropped once
        // onDestroy has cleared the handler.
        if (null != uiHandler) {
            uiHandler.sendEmptyMessage(state);
        }
    }

    private void sendMessageSafely(Message msg) {
        if (null != uiHandler && null != msg) {
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Made with the no-argument Handler constructor while the activity is built, so it uses the
     * Looper of that thread, the main thread for a normal launch.
     */
    private UpgradeHandler uiHandler = new UpgradeHandler();

    private class UpgradeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 2 and 600 are this file's own codes for progress text and backup done; every other
            // value is taken as a state change.
            switch (msg.what) {
                case 2:// 更新进度显示
                    String resultString = msg.getData().getString("text");
                    showCheckingStatus(resultString);
                    break;
                case 600://数据库备份提示
                    Toast toast = Toast.makeText(AboutActivity.this, "拷贝数据成功!!", Toast.LENGTH_SHORT);
                     if (toast instanceof Toast){
                         VdsAgent.showToast(toast);
                        }else {
                            toast.show();
                        }
                    break;
                default:
                    // 都认为是状态改变了，其他情况扩展
                    refreshUpdateState();
                    unbindUpgradeService();
                    break;
            }
        }
    }

    private void restartUpgradeService() {
        try {
            // The checking text is shown first; if starting the service throws, the error is
            // logged and that text stays.
            showCheckingStatus("检查更新，请稍候....");
            Intent intent = new Intent(this, UpgradeService.class);
            startService(intent);
        } catch (Exception e) {
            Logger.error("AboutActivity", "reStartServiceToDownlaod error");
            e.printStackTrace();
        }
    }

    /*******************************************
     *****ServiceConnection***************
     ************************************************/
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("AboutActivity", "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("AboutActivity", "onServiceConnected");
            // The binder is cast to UpgradeService.UpgradeBinder; the callback set here is what
            // feeds onProgress and onStateChanged.
            UpgradeService.UpgradeBinder upgradeBinder = (UpgradeService.UpgradeBinder) service;
            UpgradeService upgradeService = upgradeBinder.getService();
            upgradeService.setmDowloadCallback(AboutActivity.this);
        }
    };

    /*******************************************
     *****Receiver***************
     ************************************************/
    private void registerUpgradeReceiver() {
        upgradeReceiver = new UpgradeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Listens only for UpgradeService.ACTION_UPGRADE; registered on the activity, so it must
        // be unregistered in onDestroy.
        intentFilter.addAction(UpgradeService.ACTION_UPGRADE);
        registerReceiver(upgradeReceiver, intentFilter);
    }

    private void unregisterUpgradeReceiver() {
        if (upgradeReceiver != null) {
            unregisterReceiver(upgradeReceiver);
            upgradeReceiver = null;
        }
    }

    /**
     * 广播接收者
     */
    private class UpgradeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                // The state extra is read as a CharSequence and cast to String, and a missing or
                // empty extra is ignored. Only the downloading value causes a bind, and every
                // accepted broadcast redraws from the stored state rather than from the extra.
                String updateState = (String) intent.getCharSequenceExtra(UpgradeService.ACTION_UPGRADE_STATE_KEY);
                if (action.equals(UpgradeService.ACTION_UPGRADE) && !TextUtils.isEmpty(updateState)) {
                    Logger.info("AboutActivity", "UBroadcastReceiver state=" + updateState);
                    if (updateState.equals(UpgradeService.ACTION_DOWNLOADING_UPDATE)) {
                        bindUpgradeService();
                    }
                    refreshUpdateState();
                }
            }
        }
    }

    /**
     * On confirm, the static UpgradeService.isForcedDownlaod flag is set before the service is
     * started; cancel does nothing.
     */
    private void confirmDownloadOn2G() {
        DialogHelper
                .getInstance(this)
                .showConfirmDialog("下载确认", "确认使用流量下载么？", "确定", new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {
                                UpgradeService.isForcedDownlaod = true;
                                restartUpgradeService();
                                Logger.info("AboutActivity", "2G下载更新，$$$$");
                            }
                        }, "取消",
                        new DialogHelper.DialogButtonListener() {
                            @Override
                            public void onDialogBottonButtonClick() {

                            }
                        });
    }
}
