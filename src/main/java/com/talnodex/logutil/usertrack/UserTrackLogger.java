/*
 * Collects user-behaviour events from anywhere in the app and appends them to a local
 * usertrack.log file, which is uploaded through LogArchiver. Public record/track methods build a
 * UserTrackEntry and pass it to sendEntry, which stamps the time and posts it to a single
 * background handler thread. That thread alone holds the in-memory pendingLogs list, flushes it to
 * the file at 500 entries or on request, and truncates the file when an upload ends. A session
 * opens on the first tracked page creation, and closes when a debounced message fires after a
 * tracked page goes to the background. The LAUNCH entry carries the absolute launch time, and
 * every later entry carries milliseconds since that launch.
 */
package com.talnodex.logutil.usertrack;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.easemob.chatuidemo.activity.AlertDialog;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.widget.AlertActivity;
import com.talnodex.log.Logger;
import com.talnodex.logutil.upload.LogArchiver;
import com.talnodex.logutil.upload.UploadListener;
import com.talnodex.splash.SplashActivity;
import com.talnodex.util.GrowingIOHelper;
import com.talnodex.util.UserSession;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 用户行为日志管理
 */
public class UserTrackLogger {

    /**
     * Handler on the "USER-TRACK-THREAD" looper. Every file write, flush and upload-result step
     * runs on this thread, so their order is the order of posting.
     */
    private static UserTrackHandler handler;

    /**
     * Buffered log lines waiting to be written. It is touched only from the handler thread
     * (handleMessage and posted flushes), so it needs no lock.
     */
    private static List<String> pendingLogs = new ArrayList<String>();

    /**
     * First line of META-INF/channel in the installed APK, or null if that entry is absent or
     * unreadable. It is copied into every LAUNCH entry.
     */
    private static String channel;

    /**
     * Wall-clock time of the last LAUNCH entry. Other entries store their time as an offset from
     * it.
     */
    private static long sessionStartTime = -1;

    /**
     * True until the first tracked page creation opens a session, and set true again when a
     * session ends, so the next creation records SESSION_START again.
     */
    private static boolean initialPage = true;

    /**
     * Set while an upload is in flight. It stops the 500-entry threshold from flushing, so lines
     * stay in memory until the upload result truncates the file.
     */
    private static volatile boolean uploading = false;

    /**
     * Directory under the shared log root. getLogFile places usertrack.log inside it.
     */
    public static String getLogDir() {
        return Logger.getLogRoot() + File.separator + "usertrack";
    }

    static {
        // Loading the class starts the worker thread and reads the channel, so the first static
        // call on this class pays that cost.
        init();
    }

    /**
     * Synchronized with the null check so that only one HandlerThread is ever started.
     */
    private static synchronized void init() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("USER-TRACK-THREAD");
            thread.start();
            handler = new UserTrackHandler(thread.getLooper());
            Logger.i("UserTrack", "用户行为日志工作线程启动");
            channel = readChannel(SOSApplication.getInstance());
            GrowingIOHelper.setChannel(channel);
        }
    }


    /**
     * Opens the APK at sourceDir as a zip, scans its entries for META-INF/channel and returns only
     * that entry's first line. It returns null when the entry is missing or an IOException occurs,
     * and the zip is closed in every case.
     */
    public static String readChannel(Context context) {
        String channelStr = null;
        ZipFile zipfile = null;
        try {
            ApplicationInfo ai = context.getApplicationInfo();
            zipfile = new ZipFile(ai.sourceDir);
            for (Enumeration<?> entries = zipfile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (entryName.equals("META-INF/channel")) {
                    InputStream is = zipfile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    channelStr = reader.readLine();
                    reader.close();
                    is.close();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return channelStr;
    }

    /**
     * The upload of the previous file is posted before the LAUNCH entry is enqueued. Both go to
     * the same handler in order, so the new session's entries are not mixed into that upload.
     */
    private static synchronized void onAppLaunch(Context context) {
        postUpload(true, null);
        recordLaunch(context);
    }

    /**
     * Builds the LAUNCH entry from the package's versionCode and versionName, which stay empty
     * strings if the package lookup fails. It also resets sessionStartTime, which anchors the
     * relative times of later entries.
     */
    private static void recordLaunch(Context context) {
        String appVersion = "";
        String appBuildKey = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appBuildKey = packageInfo.versionCode + "";
            appVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sessionStartTime = System.currentTimeMillis();
        UserTrackEntry entry = new UserTrackEntry();
        entry.platform = "ANDROID";
        entry.type = UserTrackEventType.LAUNCH;
        entry.versionCode = appBuildKey;
        entry.versionName = appVersion;
        entry.time = sessionStartTime;
        entry.channel = channel;

        if (AppConfig.shouldTrackUserCode()) {
            String userName = UserSession.getUserName(context);
            String userCode = UserSession.getUserCode();
            entry.name = userName;
            entry.code = userCode;
        }
        // When phone tracking is on, value holds the account or contact phone, chosen by
        // useAccountPhone. The name is set to the user name whether or not user-code tracking also
        // ran.
        if (AppConfig.shouldTrackPhone()) {
            String phoneNo = AppConfig.useAccountPhone() ? UserSession.getAccountPhone() : UserSession.getContactPhone();
            entry.value = phoneNo;
            entry.name = UserSession.getUserName(context);
        }
        sendEntry(entry);
    }


    /**
     * Runs the flush on the worker thread, so callers on any thread never touch pendingLogs
     * directly. finished=true asks for an upload after writing.
     */
    private static void postUpload(final boolean finished, final OnFinishCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                flushLogs(finished, callback);
            }
        });
    }

    private static String getLogFile() {
        return getLogDir() + File.separator + "usertrack.log";
    }

    /**
     * With append=true and an empty list it does nothing. With append=false the file is opened in
     * overwrite mode even for an empty list, which truncates it to zero bytes. Each line is
     * written as UTF-8 followed by '\n'. If the directory can't be created, only an error is
     * logged.
     */
    private static void writeLogs(boolean append, List<String> logs) {
        if (!append || logs.size() != 0) {
            String logFile = getLogFile();
            File file = new File(logFile);
            if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                Logger.e("UserTrack", "创建目录失败:" + file.getParentFile().getAbsolutePath());
            } else {
                BufferedOutputStream bos = null;
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    bos = new BufferedOutputStream(new FileOutputStream(file, append));
                    for (String log : logs) {
                        bos.write(log.getBytes("utf-8"));
                        bos.write('\n');
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private static long getLogFileSize() {
        File file = new File(getLogFile());
        return file.exists() ? file.length() : 0;
    }

    /**
     * Writes and clears the pending lines first, then uploads only if finished is set and the file
     * has content. Without an upload, the callback runs at once on this thread. With one, it runs
     * later on MSG_FINISH_LOG_UPLOAD.
     */
    private static void flushLogs(boolean finished, final OnFinishCallback callback) {
        writeLogs(true, pendingLogs);
        pendingLogs.clear();

        if (finished && getLogFileSize() > 0) {
            uploading = true;
            LogArchiver.uploadUserTrack(SOSApplication.getAppContext(), new UploadListener() {

                // Every outcome, success or not, is routed back to the handler thread. There the
                // file is truncated, uploading is cleared and the callback runs.
                private void notifyResult(boolean success) {
                    handler.obtainMessage(UserTrackHandler.MSG_FINISH_LOG_UPLOAD, callback).sendToTarget();
                    if (!success) {
                        Logger.e("UserTrack", "用户日志上传失败，原日志清空");
                    }
                }

                @Override
                public void onProgress(long uploaded, long total) {

                }

                @Override
                public void onCancel() {
                    notifyResult(false);
                }

                @Override
                public void onError() {
                    notifyResult(false);
                }

                @Override
                public void onFailure() {
                    notifyResult(false);
                }

                @Override
                public void onSuccess() {
                    notifyResult(true);
                }
            });
        } else if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Synchronized so the time is stamped against a consistent sessionStartTime. Example: launch
     * at 1,000,000 ms and an event at 1,004,500 ms gives time 4500. A null entry is silently
     * dropped.
     */
    private synchronized static void sendEntry(UserTrackEntry entry) {
        if (entry != null) {
            if (entry.type != UserTrackEventType.LAUNCH) {
                entry.time = System.currentTimeMillis() - sessionStartTime;
            }

            handler.obtainMessage(UserTrackHandler.MSG_ENQUEUE, entry).sendToTarget();
        }
    }

    /**
     * Fills the shared code, name and target fields. The callers then set type, and value if
     * needed.
     */
    private static UserTrackEntry createEntry(String code, String name, String dm) {
        UserTrackEntry entry = new UserTrackEntry();
        entry.code = code;// 代码
        entry.name = name;// 名称
        entry.target = dm;// 定点
        return entry;
    }

    /**
     * Records a VALUE_EVENT, which adds a free-form value to code, name and target.
     */
    public static void recordEventWithValue(String code, String name, String dm, String value) {
        UserTrackEntry entry = createEntry(code, name, dm);
        entry.value = value;
        entry.type = UserTrackEventType.VALUE_EVENT;
        sendEntry(entry);
    }

    /**
     * 事件事件,例如客户拜访，意向
     *
     * @param code 代码
     * @param name 名称
     * @param dm   定点
     */
    public static void recordEvent(String code, String name, String dm) {
        UserTrackEntry entry = createEntry(code, name, dm);
        entry.type = UserTrackEventType.EVENT;
        sendEntry(entry);
    }

    /**
     * 活动事件 例如，点赞，打电话
     *
     * @param code 代码
     * @param name 名称
     * @param dm   定点
     */
    public static void recordAction(String code, String name, String dm) {
        UserTrackEntry entry = createEntry(code, name, dm);
        entry.type = UserTrackEventType.ACTION;
        sendEntry(entry);
    }

    /**
     * Type-only entries with a null target, used to mark session boundaries.
     */
    private static void recordSessionStart() {
        recordSimpleEvent(UserTrackEventType.SESSION_START);
    }

    private static void recordSessionEnd() {
        recordSimpleEvent(UserTrackEventType.SESSION_END);
    }

    /**
     * Records a PAGE_RESUME entry for the page. Empty or null names are ignored.
     */
    public static void recordClick(String pageName) {
        if (!TextUtils.isEmpty(pageName)) {
            recordEntry(UserTrackEventType.PAGE_RESUME, pageName);
        }
    }

    /**
     * Records a PAGE_PAUSE entry for the page. Empty or null names are ignored.
     */
    public static void recordPageView(String pageName) {
        if (!TextUtils.isEmpty(pageName)) {
            recordEntry(UserTrackEventType.PAGE_PAUSE, pageName);
        }
    }

    /**
     * Only logs an error. No entry is recorded.
     */
    public static void warnDeprecatedClick(View view, String pageName) {
        Logger.e("UserTrack", "错误，click(View,String)方法已被废弃，请换用click(String)方法, title=" + pageName);
    }

    /**
     * Records a CLICK entry for non-empty names. The five one-line methods below all forward here
     * unchanged.
     */
    public static void recordTitleClick(String pageName) {
        if (!TextUtils.isEmpty(pageName)) {
            recordEntry(UserTrackEventType.CLICK, pageName);
        }
    }

    public static void trackClick(String pageName) {
        recordTitleClick(pageName);
    }

    public static void logClick(String pageName) {
        recordTitleClick(pageName);
    }

    public static void logEvent(String pageName) {
        recordTitleClick(pageName);
    }

    public static void track(String pageName) {
        recordTitleClick(pageName);
    }

    public static void trackEvent(String pageName) {
        recordTitleClick(pageName);
    }

    /**
     * Forwards to recordListItemClick, which stores the index in the entry's row field.
     */
    public static void trackItemClick(String metaName, int itemIndex) {
        recordListItemClick(metaName, itemIndex);
    }

    public static void logItemClick(String metaName, int itemIndex) {
        recordListItemClick(metaName, itemIndex);
    }

    /**
     * Recorded as an ACTION with code "refresh" and the given target.
     */
    public static void trackRefresh(String target) {
        recordAction("refresh", "刷新", target);
    }

    public static void trackLoadMore(String target) {
        recordAction("loadmore", "加载更多", target);
    }

    /** A page (a fragment named by its NickName) comes into view. */
    public static void onPageStart(String pageName) {
        recordClick(pageName);
    }

    /** A page (a fragment named by its NickName) leaves the view. */
    public static void onPageEnd(String pageName) {
        recordPageView(pageName);
    }

    /** Records the switch to another account (e.g. into the trial version). */
    public static void setUser(String entCode, String account, String code, String previousAccount) {
        // Maps the arguments as code→code, account→name, entCode→target and previousAccount→value
        // in a VALUE_EVENT.
        recordEventWithValue(code, account, entCode, previousAccount);
    }

    /**
     * An empty name logs a warning instead of recording.
     */
    public static void recordNotificationOpen(String notificationPageName) {
        if (!TextUtils.isEmpty(notificationPageName)) {
            recordEntry(UserTrackEventType.NOTIFICATION_OPEN, notificationPageName);
        } else {
            Logger.w("UserTrack", "openActivityByNotification方法参数不能为空");
        }
    }

    private static void recordSimpleEvent(String eventType) {
        recordEntry(eventType, null);
    }

    /**
     * Generic builder used by most single-target events. It sets only type and target, and leaves
     * code, name and value unset.
     */
    public static void recordEntry(String eventType, String target) {
        UserTrackEntry error = new UserTrackEntry();
        error.type = eventType;
        error.target = target;
        sendEntry(error);
    }

    public static void recordSearch(String keyword) {
        recordEntry(UserTrackEventType.SEARCH, keyword);
    }

    public static void recordSubmit(String formId) {
        recordEntry(UserTrackEventType.SUBMIT, formId);
    }

    public static void recordShare(String shareContentType) {
        recordEntry(UserTrackEventType.SHARE, shareContentType);
    }

    public static void recordPush(String pushContentType) {
        recordEntry(UserTrackEventType.PUSH, pushContentType);
    }

    public static void recordListItemClick(String metaName, int itemIndex) {
        UserTrackEntry entry = new UserTrackEntry();
        entry.type = UserTrackEventType.LIST_ITEM_CLICK;
        entry.target = metaName;
        entry.row = itemIndex;
        sendEntry(entry);
    }

    /**
     * Null activities and dialog-style activities are skipped without a record. Other activities
     * must be UserTrackActivity, or only a warning is logged.
     */
    public static void onPageResume(Activity activity) {

        if (activity == null || activity instanceof AlertDialog || activity instanceof AlertActivity) {
            return;
        }
        if (activity instanceof UserTrackActivity) {
            String pageName = ((UserTrackActivity) activity).getUserTrackPageName();
            if (!TextUtils.isEmpty(pageName)) {
                recordClick(pageName);
            }
        } else {
            Logger.w("UserTrack", "错误:activity必须继承自 UserTrackActivity, activity=" + activity.getClass().getSimpleName());
        }
    }

    /**
     * Same filtering as onPageResume, but it records PAGE_PAUSE.
     */
    public static void onPagePause(Activity activity) {
        if (activity == null || activity instanceof AlertDialog || activity instanceof AlertActivity) {
            return;
        }
        if (activity instanceof UserTrackActivity) {
            String pageName = ((UserTrackActivity) activity).getUserTrackPageName();
            if (!TextUtils.isEmpty(pageName)) {
                recordPageView(pageName);
            }
        } else {
            Logger.w("UserTrack", "错误:activity必须继承自 UserTrackActivity, activity=" + activity.getClass().getSimpleName());
        }
    }


    /**
     * Only the splash activity counts as a launch, so other activities never trigger the launch
     * upload.
     */
    public static void onSplashShown(Activity activity) {
        if (activity instanceof SplashActivity) {
            onAppLaunch(activity);
        }
    }

    /**
     * Besides checking whether the page was opened from a notification, the first tracked page
     * while initialPage is true opens the session.
     */
    public static void onPageCreate(Activity activity) {
        if (activity instanceof UserTrackActivity) {
            ((UserTrackActivity) activity).checkCreateByNotification();

            if (initialPage) {
                initialPage = false;
                recordSessionStart();
            }
        }
    }

    /**
     * 3 matches MSG_GO_BACKGROUND. Removing any pending one first restarts the 1500 ms delay, so
     * quick page switches cause only one check after the last background event. Before a session
     * starts, nothing is scheduled.
     */
    public static void onPageBackground(Activity activity) {
        if (activity instanceof UserTrackActivity) {
            if (!initialPage) {
                final int MSG_WAIT = 3;
                handler.removeMessages(MSG_WAIT);
                handler.sendEmptyMessageDelayed(MSG_WAIT, 1500);
            }

        }
    }

    /**
     * Runs on the handler thread after the delay. It does nothing when no session is open.
     */
    private static void onAppForeground() {
        if (!initialPage) {
            // The session only ends when SOSApplication.getInstance().isAppForeground() returns true. Ending it writes
            // SESSION_END, flushes without uploading, and re-arms initialPage so the next tracked
            // page creation starts a new session.
            if (SOSApplication.getInstance().isAppForeground()) {
                recordSessionEnd();
                postUpload(false, null);
                initialPage = true;
            }
        }
    }

    /**
     * Maps a named command plus a "target" entry to one of the record methods. It returns false
     * only for an empty name, an empty target or an invalid row. An unknown name still returns
     * true without recording anything. The map must not be null when trackName is non-empty.
     */
    public static boolean dispatchTrackCommand(final String trackName, final Map<String, String> map) {
        boolean executed = true;
        if (TextUtils.isEmpty(trackName)) {
            executed = false;
        } else {
            String pageName = map.get("target");
            if (TextUtils.isEmpty(pageName)) {
                executed = false;
            } else if (trackName.equals(UserTrackEventType.PAGE_RESUME)) {
                recordClick(pageName);
            } else if (trackName.equals(UserTrackEventType.PAGE_PAUSE)) {
                recordPageView(pageName);
            } else if (trackName.equals(UserTrackEventType.SEARCH)) {
                recordSearch(pageName);
            } else if (trackName.equals(UserTrackEventType.SUBMIT)) {
                recordSubmit(pageName);
            } else if (trackName.equals(UserTrackEventType.CLICK)) {
                // CLICK commands only produce the deprecation log.
                warnDeprecatedClick(null, pageName);
            } else if (trackName.equals(UserTrackEventType.LIST_ITEM_CLICK)) {
                // The row must be digits only and at least 1: "0" returns false, and "12" records
                // row 12. A digit string above Integer.MAX_VALUE makes Integer.valueOf throw
                // NumberFormatException, which is not caught here.
                String rowStr = map.get("row");
                if (TextUtils.isEmpty(rowStr) || !TextUtils.isDigitsOnly(rowStr)) {
                    executed = false;
                } else {
                    int row = Integer.valueOf(rowStr);
                    if (row <= 0) {
                        executed = false;
                    } else {
                        recordListItemClick(pageName, row);
                    }
                }
            } else if (trackName.equals(UserTrackEventType.SHARE)) {
                recordShare(pageName);
            } else if (trackName.equalsIgnoreCase(UserTrackEventType.PUSH)) {
                recordPush(pageName);
            }
        }
        return executed;
    }

    /**
     * Runs every queued step in post order on the worker looper.
     */
    private static class UserTrackHandler extends Handler {

        private static final int MSG_ENQUEUE = 1;
        private static final int MSG_FINISH_LOG_UPLOAD = 2;
        private static final int MSG_GO_BACKGROUND = 3;

        public UserTrackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ENQUEUE) {
                // The entry's toString() form is the exact line later written to the file.
                Logger.d("UserTrack", "" + msg.obj);

                pendingLogs.add(msg.obj.toString());
                // Reaching 500 buffered lines writes them to the file without uploading. While an
                // upload is running the lines keep growing in memory.
                if (pendingLogs.size() >= 500 && !uploading) {
                    flushLogs(false, null);
                }
            } else if (msg.what == MSG_FINISH_LOG_UPLOAD) {
                // Overwrites the file with nothing. This happens after failure or cancel too, so
                // those lines are dropped rather than retried.
                writeLogs(false, new ArrayList<String>());

                uploading = false;

                // The callback, if any, travels as msg.obj and runs on this thread.
                if (msg.obj != null) {
                    ((OnFinishCallback) msg.obj).onFinished();
                }
            } else if (msg.what == MSG_GO_BACKGROUND) {
                // The delayed background check from onPageBackground lands here.
                onAppForeground();
            }

        }
    }

    /**
     * Invoked once a flush finishes, after the upload result if one was started, otherwise right
     * after writing.
     */
    public interface OnFinishCallback {
        void onFinished();
    }
}
