/*
 * Application object for the app's main process: onCreate loads server settings, installs crash
 * reporting and a process-wide uncaught-exception handler, registers a screen on/off receiver,
 * hooks chat-group change events and starts the map SDK, while the first onActivityCreated in a
 * process runs the heavier setup (organizations, image loader, message receiver, database copy).
 * It also acts as a process-wide cache reached through the static getInstance(): maps of friends,
 * groups, drafts, friend settings and customer conversations are each read from their DAO on first
 * access and can be replaced through a setter. A single HttpClient and a single ImageLoader are
 * likewise created on demand and shared. Screen broadcasts and activity start/stop callbacks all
 * post a delayed message to foregroundHandler, which recomputes the inForeground flag that
 * onActivityResumed checks before acting on a pending kick-out.
 */
package com.talnodex.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.background.worker.WorkerThread;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chatuidemo.DemoHXSDKHelper;
import com.easemob.chatuidemo.roam.utils.HttpClientImageDownloader;
import com.talnodex.common.ExitManager;
import com.talnodex.log.Logger;
import com.talnodex.config.AppConfig;
import com.talnodex.exreport.dao.Organization;
import com.talnodex.exreport.db.OrganizationDao;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.im.dao.CustomerConversation;
import com.talnodex.im.dao.Draft;
import com.talnodex.im.dao.FriendSettings;
import com.talnodex.im.dao.GroupOperationHandler;
import com.talnodex.im.dao.IMFriend;
import com.talnodex.im.dao.IMGroup;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.messages.DestroyGroupMessage;
import com.talnodex.messages.ImRefresh;
import com.talnodex.messages.NewGroupMessage;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.HttpClient;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.sales.R;
import com.talnodex.user.LogoutUtil;
import com.talnodex.userdefined.pushreceiver.MyRecevicer;
import com.talnodex.util.AppContextUtil;
import com.talnodex.util.CustomerConversationUtil;
import com.talnodex.util.OrgMenuUtil;
import com.talnodex.util.UserPreferences;
import com.talnodex.util.storage.DatabaseHelper;
import com.talnodex.util.storage.DbHelper;
import com.talnodex.widget.popMenu.entity.MenuItem;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ixnofen.soslocation.LocationCallback;
import com.ixnofen.soslocation.LocationConfigLoader;
import com.ixnofen.soslocation.LocationService;
import com.ixnofen.soslocation.LocationServiceFactory;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 主Application
 *
 */
@SuppressLint("NewApi")
public class SOSApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    /**
     * Set in onCreate before any other step; every static accessor (getAppContext,
     * getAppDataHolder, getGlobalImageLoader) goes through it, so calling them before onCreate
     * throws a NullPointerException.
     */
    private static SOSApplication instance = null;
    /**
     * Created when the class loads; onCreate calls its onInit and registers the group listener
     * only when that returns true.
     */
    public static DemoHXSDKHelper helper=new DemoHXSDKHelper();

    /**
     * Assigned in onCreate; isAppForeground dereferences it, so that check must not run before
     * then.
     */
    private ActivityManager activityManager;
    /**
     * Overwritten on every isAppForeground call; no other method reads it.
     */
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
    private ScreenStateReceiver screenReceiver;
    /**
     * Pid of the process that last created an activity; it is 0 until the first onActivityCreated,
     * which uses that 0 to run one-time setup, and foregroundHandler ignores messages while it
     * differs from the current pid.
     */
    private static int processId;
    private static Set<String> nameSet;

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        System.out.println("mItemH = " + itemHeight);
        this.itemHeight = itemHeight;
    }

    /**
     * Plain stored value that the class never computes; it stays 0 until setItemHeight is called.
     */
    private int itemHeight;

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;

    }

    private int itemWidth;


    public int getItemSpacing() {
        return itemSpacing;
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    private int itemSpacing;

    /**
     * Returns the list from the latest loadOrganizations or loadOrganizationsAsync, the same
     * object rather than a copy, and null until a load has finished.
     */
    public List<Organization> getOrganizations() {
        return organizations;
    }

    private List<Organization> organizations;

    /**
     * Built by createMenuItem together with organizations; null when logged out or when no org
     * code is stored.
     */
    private  MenuItem menuItem;//组织架构

    /**
     * Stays null when AppConfig.isLocationEnabled() is false at start-up, so getLocationService
     * callers must handle null.
     */
    private LocationService locationService;

    /**
     * Written by the helper thread in handleCrash and read by the crashing thread to cancel the
     * toast.
     */
    protected Toast toast;


    /**
     * Incremented for each created activity and decremented for each destroyed one, so it counts
     * live activities.
     */
    private int activityCount;
    /**
     * Created lazily by getDataHolder; every instance and static client accessor returns this one
     * object.
     */
    private HttpClient dataHolder;//通信数据
    private  WorkerThread worker;



    /**
     * Lazy creation without locking: the first caller builds the client and later callers get that
     * same instance.
     */
    public HttpClient getDataHolder() {
        if (dataHolder == null) {
            dataHolder = new HttpClient();
        }
        return dataHolder;
    }

    /**
     * Returns the same instance as getDataHolder, not a separate client.
     */
    public HttpClient getDataHolderCopy() {
        return getDataHolder();
    }

    public static  HttpClient getAppDataHolder() {
        return SOSApplication.getInstance().getDataHolder();
    }
    public static HttpClient getAppDataHolderCopy() {
        return SOSApplication.getInstance().getDataHolderCopy();
    }


    public static Set<String> getNameSet() {
        if (nameSet == null) {
            nameSet = new HashSet<String>();
        }
        return nameSet;
    }

    public SOSApplication() {
        // new Handler() with no Looper argument binds to the thread constructing the Application,
        // the main thread, so handleMessage always runs there.
        foregroundHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Before any activity is created processId is 0 and never matches, so early screen
                // broadcasts change nothing; this also keeps isAppForeground from running before
                // activityManager is set.
                if (android.os.Process.myPid() == processId) {
                    // inForeground copies isAppForeground's result; the else-if branch writes
                    // false only when the flag was true.
                    if (isAppForeground()) {
                        inForeground = true;
                    } else if (inForeground) {
                        inForeground = false;
                    }
                }
            }

        };
        // Arms handleCrash so its shutdown sequence runs at most once; handleCrash clears it.
        crashHandled = true;

    }

    /**
     * Scans running processes for the first whose name contains the package name. With the screen
     * off it returns true; with the screen on it returns true only when that process's importance
     * is neither FOREGROUND nor VISIBLE. Example: screen on and importance FOREGROUND gives false,
     * importance BACKGROUND gives true.
     */
    public boolean isAppForeground() {
        runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // contains, not equals, so a process named with a suffix such as ":remote" also
                // matches, and whichever matching process comes first decides.
                if (processInfo.processName.contains(getPackageName())) {
                    if (!screenOn) {
                        return true;
                    } else {
                        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                    }
                }
            }
            // No matching process, or a null process list below, also yields true.
            return true;
        }
        return true;
    }

    /**
     * Creates the talnodex folder at the external storage root; the image loader's disk cache is
     * placed under the same folder.
     */
    private void createAppDirectory() {
        String tempPath = Environment.getExternalStorageDirectory().getPath();
        String path = tempPath + File.separator + "talnodex";
        File talnodexFile = new File(path);
        if (!talnodexFile.isDirectory()) {
            talnodexFile.mkdirs();
        }
    }

    private void copyDemoDatabase() {
        DatabaseHelper.copyDatabase(this, true);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        // Assigned first so getInstance() and getAppContext() already work for every step below.
        instance = this;
        // Runs before the login check so AppConfig holds the server host and debug mode before
        // ConfigHandler is used.
        loadConfig();
        AppContextUtil.init(this);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        // ANR monitoring is disabled, so reports cover crashes and exceptions posted explicitly.
        strategy.setEnableANRCrashMonitor(false);
        strategy.setAppChannel("MainChannel");
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);
        // Replaces the default handler for every thread in the process; it tags the report, posts
        // the exception and then runs handleCrash, which shows a toast and closes all tracked
        // activities.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Packs uid, demo flag, V30 flag and official account into one id; for example uid
                // 42 in a non-demo normal build gives
                // uid42_isDemo_false_isV30Normal_true_officialaccount_ followed by the account.
                CrashReport.setUserId("uid" + UserPreferences.getUid() + "_isDemo_" + AppConfig.isDemo() + "_isV30Normal_" + AppConfig.isV30Normal()
                        + "_officialaccount_" + UserPreferences.getOfficialAccount());
                CrashReport.putUserData(SOSApplication.this, "crashPositon", "UncaughtException");
                CrashReport.postCatchedException(ex);
                handleCrash();
            }
        });
        createAppDirectory();
        Logger.init(this);
        // Remote configuration is loaded only for a logged-in user; others keep what loadConfig
        // set.
        if (AppConfig.isLoggedIn()) {
            ConfigHandler configHandler = new ConfigHandler(this);
            configHandler.loadConfig();
        }
        // 注册一个监听屏幕开/关的广播
        screenReceiver = new ScreenStateReceiver();
        // The receiver keeps screenOn current for isAppForeground and re-triggers the foreground
        // check on every screen change.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);


        if (helper.onInit(this)) {
            EMGroupManager.getInstance().addGroupChangeListener(new GroupChangeListener() {

                @Override
                public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {

                    Logger.info("IM", "onInvitationReceived:" + groupId + "," + groupName + "," + inviter + "," + reason);
                    // Invitations sent by the user's own IM account are ignored; for others the
                    // group details are fetched, and NewGroupMessage is posted only on success,
                    // with nothing done on failure.
                    if (!UserPreferences.getImAccount().equals(inviter)) {
                        GroupOperationHandler.getGroupInfo(getApplicationContext(), groupId, new GroupOperationHandler.Callback() {

                            @Override
                            public void onSuccess() {
                                EventBus.getDefault().post(new NewGroupMessage(groupId, groupName));
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                        Logger.info("IM", "onInvitationReceived: ");

                    }

                }

                @Override
                public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {

                    Logger.info("IM", "onApplicationReceived:" + groupId + "," + groupName + "," + applyer + "," + reason);

                }

                @Override
                public void onApplicationAccept(String groupId, String groupName, String accepter) {

                    Logger.info("IM", "onApplicationAccept:" + groupId + "," + groupName + "," + accepter);

                }

                @Override
                public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {

                    Logger.info("IM", "onApplicationDeclined:" + groupId + "," + groupName + "," + decliner + "," + reason);

                }

                @Override
                public void onInvitationAccpted(String groupId, String inviter, String reason) {

                    Logger.info("IM", "onInvitationAccpted id=" + groupId + "  name=" + inviter + "   reason=" + reason);


                }

                @Override
                public void onInvitationDeclined(String groupId, String invitee, String reason) {

                    Logger.info("IM", "onInvitationDeclined:" + groupId + "," + invitee + "," + reason);


                }

                @Override
                public void onUserRemoved(String groupId, String groupName) {
                    // getGroupIds builds a fresh list from getGroups(), which loads groups from
                    // the database on first use; groups not in the cache only produce the log line
                    // below.
                    if (getInstance().getGroupIds().contains(groupId)) {
                        try {
                            // The group is removed from memory first, then from the database;
                            // DestroyGroupMessage is posted even when deleteGroup returns false,
                            // only the log line depends on that result.
                            getInstance().getGroups().remove(groupId);
                            IMGroup.GroupDao groupDao = new IMGroup.GroupDao(SOSApplication.this);
                            if (groupDao.deleteGroup(groupId)) {
                                Logger.info("IM", "onUserRemoved: ");
                            }
                            EventBus.getDefault().post(new DestroyGroupMessage(groupId, groupName, 1));
                        } catch (Exception e) {
                            Logger.info("IM", "onUserRemoved exception, " + Log.getStackTraceString(e));
                        }
                    }
                    Logger.info("IM", "onUserRemoved id=" + groupId + "  name=" + groupName);
                }

                @Override
                public void onGroupDestroy(String groupId, String groupName) {
                    // Same steps as onUserRemoved, except deleteGroup's result is ignored and the
                    // stack trace also goes to standard error.
                    if (getInstance().getGroupIds().contains(groupId)) {
                        try {
                            getInstance().getGroups().remove(groupId);
                            IMGroup.GroupDao groupDao = new IMGroup.GroupDao(SOSApplication.this);
                            groupDao.deleteGroup(groupId);
                            EventBus.getDefault().post(new DestroyGroupMessage(groupId, groupName, 1));
                            Logger.info("IM", "onGroupDestroy: ");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.info("IM", "onGroupDestroy: fail");
                        }
                    }

                    Logger.info("IM", "onGroupDestroy(rcv from easemob) id=" + groupId + "  name=" + groupName);
                }


            });
        }
        // Assigned only here; the pid guard in foregroundHandler keeps the foreground check from
        // running before this line.
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (AppConfig.isLocationEnabled()) {
            // The location service exists only when enabled at start-up; otherwise
            // getLocationService returns null for the life of the process.
            locationService = LocationServiceFactory.create(this, (LocationCallback) LocationConfigLoader.load(this, 2));

        }
        // From here every activity drives the one-time setup, the ExitManager list and the
        // foreground rechecks through the callbacks below.
        registerActivityLifecycleCallbacks(this);
        // 初始化百度地图SDK
        SDKInitializer.initialize(getApplicationContext());
        // 设置百度地图坐标系
        SDKInitializer.setCoordType(CoordType.BD09LL);

    }

    /**
     * Registered in onCreate, so it hears screen events only while this process lives; each
     * broadcast updates screenOn, records screenOffTime on screen-off, and schedules a foreground
     * recheck.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("intent.getAction() = " + intent.getAction());
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn = false;
                screenOffTime = System.currentTimeMillis();

            }
            // The recheck runs 500 ms later on the main thread, after screenOn has already been
            // updated.
            foregroundHandler.sendEmptyMessageDelayed(0, 500);
        }

    }

    /**
     * Called once per process from the first onActivityCreated; the receiver is never
     * unregistered, and a second call would register another instance.
     */
    private void registerMessageReceiver() {
        MyRecevicer myRecevicer = new MyRecevicer();
        IntentFilter filter = new IntentFilter();
        filter.addAction("talnodex.intent.action.CONNECTION_LOST");
        filter.addAction("talnodex.intent.action.MESSAGE_RECEIVE");
        filter.addAction("android.intent.action.BOOT_COMPLETED");
        filter.addAction("talnodex.intent.action.CONNECT");
        registerReceiver(myRecevicer, filter);
    }


    public void loadConfig() {
        Properties properties = new Properties();

        // A missing or unreadable config.properties is only printed; the settings below are
        // applied either way.
        try (InputStream in = getResources().getAssets().open("config.properties")) {
            properties.load(in); //加载配置文件
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 请求服务器地址
        AppConfig.setServerHost("mobile.server.example");
        AppConfig.setDebugMode(Boolean.valueOf(false)); //false.查看正式环境日志
        // A stored host overrides the built-in one; TextUtils.isEmpty treats null and "" alike, so
        // either keeps the default.
        if (!TextUtils.isEmpty(UserPreferences.getServerHost())) {
            AppConfig.setServerHost(UserPreferences.getServerHost());
        }
    }


    public static SOSApplication getInstance() {
        return instance;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    /**
     * Relies on instance, so it throws if used before onCreate.
     */
    public static Context getAppContext() {
        return SOSApplication.getInstance().getApplicationContext();
    }

    public String areaDbName = "area4.3.0.db";
    public long startTime = 0;
    public long pausedAt = 0;
    public long screenOffTime = 0;
    public boolean checkEnabled = true;

    /**
     * Starts true, so until foregroundHandler first runs, onActivityResumed treats the app as
     * being in the foreground.
     */
    private boolean inForeground = true;
    /**
     * Starts true; ScreenStateReceiver keeps it in step with screen broadcasts.
     */
    private boolean screenOn = true;

    Handler foregroundHandler;//页面是否在前台时的handler

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // processId is still 0 only for the first activity created in this process, so this block
        // runs once per process.
        if (processId == 0) {
            Logger.info("Test", "------init main application process");
            loadOrganizationsAsync();
            initImageLoader();
            registerMessageReceiver();

            Logger.debug("Test", "------to copy demo db");

            copyDemoDatabase();
        }
        // Assigned after the check above so every later activity sees a non-zero pid and skips the
        // setup.
        processId = android.os.Process.myPid();
        activityCount++;
        // ExitManager holds every created activity so handleCrash can finish them all through
        // exitAll; onActivityDestroyed removes each again.
        ExitManager.getInstance().addActivity(activity);
        BuglyLog.i("onActivityCreated", activity.getComponentName().getClassName());
        UserTrackLogger.onPageCreate(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug("testActivity", "onActivityStarted:" + activity.getClass());
        // Starting and stopping an activity both schedule the same delayed foreground recheck, so
        // inForeground follows page switches.
        foregroundHandler.sendEmptyMessageDelayed(0, 500);
        UserTrackLogger.onSplashShown(activity);
        BuglyLog.i("onActivityStarted", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Acts only when inForeground is true; the kicked-out flag is cleared before LogoutUtil
        // runs so the next resume does not repeat it, and when inForeground is false the flag
        // stays set for a later resume.
        if (UserPreferences.isKickedOut() && inForeground) {
            Logger.debug("Test", "to kick out");
            UserPreferences.setKickedOut(false);
            LogoutUtil.kickOut(activity, UserPreferences.getKickOutMessage());
        }

        Logger.debug("testActivity", "onActivityResumed");

        // Resets the chat notifier on every resume, skipped when either the helper instance or its
        // notifier is null.
        if (HXSDKHelper.getInstance() != null && HXSDKHelper.getInstance().getNotifier() != null) {
            HXSDKHelper.getInstance().getNotifier().reset();
        }

        UserTrackLogger.onPageResume(activity);
        BuglyLog.i("onActivityResumed", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug("testActivity", "onActivityPaused");
        // Wall-clock time of the latest pause of any activity.
        pausedAt = System.currentTimeMillis();
        UserTrackLogger.onPagePause(activity);
        BuglyLog.i("onActivityPaused", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug("testActivity", "onActivityStopped");
        foregroundHandler.sendEmptyMessageDelayed(0, 500);
        UserTrackLogger.onPageBackground(activity);
        BuglyLog.i("onActivityStopped", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        BuglyLog.i("onActivitySaveInstanceState", activity.getComponentName().getClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Not clamped; it is simply created minus destroyed activities.
        activityCount--;
        ExitManager.getInstance().removeActivity(activity);
        BuglyLog.i("onActivityDestroyed", activity.getComponentName().getClassName());


    }


    /**
     * volatile because it is read on whichever thread crashed; true means the crash shutdown has
     * not run yet.
     */
    private volatile boolean crashHandled;

    /**
     * Runs on the crashing thread. A new thread prepares a Looper because a Toast needs one on the
     * thread that shows it; the calling thread then sleeps 3 s so the toast can appear, cancels it
     * and finishes every tracked activity. Clearing crashHandled before the sleep means a second
     * crash in that window skips the whole sequence.
     */
    public void handleCrash() {
        if (crashHandled) {
            if (worker != null) {
                worker.interrupt();
            }
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    toast = Toast.makeText(SOSApplication.this, getResources().getString(R.string.crash_toast), Toast.LENGTH_SHORT);
                    toast.show();
                    Looper.loop();
                }
            }.start();
            crashHandled = false;
            SystemClock.sleep(3000);
            // toast is assigned on the other thread; if it was not created within the 3 s it is
            // null here and nothing is cancelled.
            if (toast != null) {
                toast.cancel();
            }
            ExitManager.getInstance().exitAll();
        }
    }

    /**
     * Runs only when logged in, on a fresh thread, so organizations and menuItem are written from
     * that thread and a reader right after start-up may still see the old values, null on first
     * launch.
     */
    public void loadOrganizationsAsync() {
        if (AppConfig.isLoggedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OrganizationDao organizationDao = new OrganizationDao(getAppContext());
                    List<Organization> tempList = organizationDao.getAll();
                    organizations = tempList;
                    menuItem = createMenuItem(tempList);
                }
            }).start();
        }
    }

    /**
     * Synchronous variant: blocks the caller for the database read and runs even when logged out,
     * in which case createMenuItem yields null.
     */
    public void loadOrganizations() {
        OrganizationDao organizationDao = new OrganizationDao(getAppContext());
        List<Organization> tempList = organizationDao.getAll();
        organizations = tempList;
        menuItem = createMenuItem(tempList);
    }

    private MenuItem createMenuItem(List<Organization> tempList) {
        // Builds the menu rooted at the organization whose code matches the stored org code,
        // passing true and the full list; when logged out or the stored code is empty the result
        // is null.
        return AppConfig.isLoggedIn() && !TextUtils.isEmpty(UserPreferences.getOrgCode()) ? OrgMenuUtil.buildMenuItem(OrgMenuUtil.findByCode(UserPreferences.getOrgCode(), tempList), true, tempList) :
                null;
    }

    /**
     * Builds a dedicated Apache HttpClient for image downloads: 10 s connect and read timeouts, an
     * 8192-byte socket buffer, no stale checks, redirects not followed, and http on 80 and https
     * on 443 through a thread-safe connection manager shared by the loader threads.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpClientParams.setRedirecting(httpParams, false);
        // Set the specified user agent and register standard protocols.
        HttpProtocolParams.setUserAgent(httpParams, "some_randome_user_agent");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        File externalDirectory = Environment.getExternalStorageDirectory();
        File file = new File(externalDirectory, "talnodex/imageloader/Cache");
        // Loader threads run at NORM_PRIORITY - 2, which is 5 - 2 = 3; LIFO fetches the most
        // recently requested image first; the memory cache holds weak references and one size per
        // image; disk files are MD5 names of the image URI under talnodex/imageloader/Cache with
        // no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .memoryCache(new WeakMemoryCache())
                .imageDownloader(new HttpClientImageDownloader(getApplicationContext(), new DefaultHttpClient(manager, httpParams)))
                .discCache(new UnlimitedDiskCache(file)).build();
        // Configures the ImageLoader singleton; getImageLoader repeats this if it is asked for
        // before the first activity ran it.
        imageLoader.init(config);
    }

    private ImageLoader imageLoader;
    /**
     * Separate caches: allFriends and userCodeFriends come from the friend DAO, deletedFriends
     * from the deleted-friend table, and tempFriends only from what callers put in.
     */
    private Map<String, IMFriend> allFriends, tempFriends, deletedFriends, userCodeFriends;//userCode 为key
    private Map<String, IMGroup> groups;
    private Map<String, Draft> drafts;
    private Map<String, FriendSettings> friendSettings;

    public ImageLoader getImageLoader() {
        // Covers calls made before the first onActivityCreated has run initImageLoader.
        if (imageLoader == null) {

            initImageLoader();
        }

        return imageLoader;
    }

    public static ImageLoader getGlobalImageLoader() {
        return getInstance().getImageLoader();
    }

    /** The shared client, for callers that send through the asynchronous client API. */
    public static AsyncHttpClient getGlobalHttpClient() {
        return getAppDataHolder();
    }

    public com.nostra13.universalimageloader.core.DisplayImageOptions getPicBitmapOption(int imageRes) {
        return ImageOptionsUtil.getDisplayOptions(imageRes);
    }

    /** Round image options: sizePx is the image's side, so half of it as the corner radius makes a circle. */
    public com.nostra13.universalimageloader.core.DisplayImageOptions getCircleBitmapOption(int sizePx, int imageRes) {
        // Integer division drops any half pixel: a 96 px image gives radius 48, a 75 px one gives
        // 37.
        return ImageOptionsUtil.getOptions(sizePx / 2, imageRes);
    }

    /**
     * Read from the friend DAO on first call and cached; later database changes are not seen until
     * setAllFriends replaces the map, and setting it to null makes the next call reload.
     */
    public Map<String, IMFriend> getAllFriends() {
        if (allFriends == null) {
            IMFriend.IMFriendDao friendDao =
                    new IMFriend.IMFriendDao(getAppContext());
            allFriends = friendDao.getAllFriendToMap();
        }
        return allFriends;
    }

    /**
     * Filled once from the deleted-friend table; a read failure leaves it empty or partial, and it
     * stays so until setDeletedFriends replaces it.
     */
    public Map<String, IMFriend> getDeletedFriends() {
        if (deletedFriends == null) {
            deletedFriends = new HashMap<String, IMFriend>();
            loadDeletedFriends(deletedFriends);
        }
        return deletedFriends;
    }

    /**
     * Looks only in the deleted-friends map: a code found there returns its stored name, and every
     * other code, including a current friend's, returns the fixed fallback label.
     */
    public String getFriendName(String userCode) {
        IMFriend friend = getDeletedFriends().get(userCode);
        String name;
        if (friend != null) {
            name = friend.getName();
        } else {
            name = "已离职";
        }
        return name;
    }

    public void setDeletedFriends(Map<String, IMFriend> deleteFriends) {
        deletedFriends = deleteFriends;
    }

    /**
     * Loads the DAO's user-code map once; while that map is empty each call refills it from
     * getAllFriends keyed by getUserCode(), so friends sharing a code keep the last one iterated.
     * Example: DAO map empty and two friends with codes A and B gives a map with keys A and B.
     */
    public Map<String, IMFriend> getUserCodeFriends() {
        if (userCodeFriends == null) {
            IMFriend.IMFriendDao friendDao =
                    new IMFriend.IMFriendDao(getAppContext());
            userCodeFriends = friendDao.getAllUserCodeFriendMap();
        }
        if (userCodeFriends.isEmpty()) {
            Collection<IMFriend> friendCollections = getAllFriends().values();
            if (friendCollections.size() > 0) {
                for (IMFriend friend : friendCollections) {
                    userCodeFriends.put(friend.getUserCode(), friend);
                }
            }
        }
        return userCodeFriends;
    }

    /**
     * Adds one IMFriend per row of v43_delete_friend to the given map, keeping any entry already
     * present for the same code; an exception stops the scan, is logged, and the cursor is still
     * closed in finally.
     */
    public void loadDeletedFriends(Map<String, IMFriend> allFriends) {
        Cursor cursor = null;
        try {
            cursor = DbHelper.getInstance(this).query("v43_delete_friend", null, null, null, null, null,
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String code =
                                cursor.getString(cursor.getColumnIndex("code"));
                        String name =
                                cursor.getString(cursor.getColumnIndex("name"));
                        if (!allFriends.containsKey(code)) {
                            IMFriend friend = new IMFriend(code, name);
                            allFriends.put(code, friend);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(SOSApplication.class.getSimpleName(),
                    Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Created empty on first use and never loaded here, so it holds only what callers put in.
     */
    public Map<String, IMFriend> getTempFriends() {
        if (tempFriends == null) {
            tempFriends = new HashMap<String, IMFriend>();
        }
        return tempFriends;
    }

    private Map<String, CustomerConversation> customerConversations;

    /**
     * Loaded through CustomerConversationUtil on first call; setCustomerConversations replaces it,
     * and passing null makes the next call reload.
     */
    public Map<String, CustomerConversation> getCustomerConversationsMap() {
        if (customerConversations == null) {
            customerConversations =
                    CustomerConversationUtil
                            .loadAll(getAppContext());

        }

        return customerConversations;
    }

    public void setCustomerConversations(
            Map<String, CustomerConversation> customerConversations) {
        this.customerConversations = customerConversations;
    }

    /**
     * Read once from the same friend DAO as getAllFriends and cached until replaced.
     */
    public Map<String, FriendSettings> getFriendSettings() {
        if (friendSettings == null) {
            IMFriend.IMFriendDao friendDao =
                    new IMFriend.IMFriendDao(getAppContext());
            friendSettings = friendDao.getAllFriendSettingsToMap();
        }
        return friendSettings;
    }

    /**
     * Read once from the draft DAO and cached; setDrafts replaces it, and null makes the next call
     * reload.
     */
    public Map<String, Draft> getDrafts() {
        if (drafts == null) {
            Draft.DraftDao draftDao = new Draft.DraftDao(getAppContext());
            drafts = draftDao.getAllDraftToMap();

        }
        return drafts;
    }

    /**
     * Unlike the other setters this posts ImRefresh on EventBus so subscribers redraw after the
     * friend list changes; null makes the next getAllFriends reload from the database.
     */
    public void setAllFriends(Map<String, IMFriend> allFriends) {
        this.allFriends = allFriends;
        EventBus.getDefault().post(new ImRefresh());
    }

    public void setUserCodeFriends(Map<String, IMFriend> userCodeFriends) {
        this.userCodeFriends = userCodeFriends;
    }

    public void setDrafts(Map<String, Draft> drafts) {
        this.drafts = drafts;
    }

    /**
     * Returns a new list of the current keys, so callers can change getGroups() while walking it,
     * as the group listener does.
     */
    public List<String> getGroupIds() {
        List<String> groupIds = new ArrayList<String>();
        groupIds.addAll(getGroups().keySet());
        return groupIds;
    }

    /**
     * Read once from the group DAO and cached; the group listener edits this map in place and
     * setGroups replaces it.
     */
    public Map<String, IMGroup> getGroups() {
        if (groups == null) {
            IMGroup.GroupDao groupDao = new IMGroup.GroupDao(getAppContext());
            groups = groupDao.getAllgroupToMap();
        }
        return groups;
    }

    public void setGroups(Map<String, IMGroup> groups) {
        this.groups = groups;
    }

    /** The groups by id ({@link #getGroups()} under the name the chat screens use). */
    public Map<String, IMGroup> getGroupMap() {
        return getGroups();
    }

    /** The friends by loginId ({@link #getAllFriends()} under another name). */
    public Map<String, IMFriend> getFriendMap() {
        return getAllFriends();
    }

    /** The shared HTTP client ({@link #getAppDataHolder()}). */
    public static HttpClient getHttpClient() {
        return getAppDataHolder();
    }

    /** Display options for chat avatars (default: the contact head). */
    public com.nostra13.universalimageloader.core.DisplayImageOptions getMessageHeadOption() {
        // Built anew on each call by ImageOptionsUtil with the contact-head drawable.
        return com.talnodex.util.ImageOptionsUtil.getAvatarOptions(0, R.drawable.work_person_head);
    }
}
