/*
 * Ends a logged-in session and handles being kicked out. logout first stops background work: the
 * attendance reminder, timed and report sync, login and upload services, location and the network
 * listener. It then drops push and chat connections, clears caches and session data, and resets
 * config and reminders. The forCustomer flag, together with AppConfig.isKeepLoginState, decides
 * how much user state survives. kickOut either logs out on a new thread and shows a dialog, or, in
 * background, only records the kick-out in UserSession.
 */
package com.talnodex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.LoginExtras;
import com.talnodex.exreport.widget.DialogHelper;
import com.talnodex.log.Logger;
import com.talnodex.filterorg.FilterOrgFragmentListActivity;
import com.talnodex.handler.ConfigHandler;
import com.talnodex.im.dao.IMCustomerSettings;
import com.talnodex.plugin.PluginManager;
import com.talnodex.report.firstpage.FirstPageHelper;
import com.talnodex.service.AutoReportSyncService;
import com.talnodex.service.AutoUploadOfflineService;
import com.talnodex.service.ListenNetStateService;
import com.talnodex.service.LoginService;
import com.talnodex.service.TimedService;
import com.talnodex.sync.AutoSyncService;
import com.talnodex.sync.CustomerSyncManager;
import com.talnodex.user.login.LoginActivity;
import com.talnodex.user.register.ImageUrlHelper;
import com.talnodex.userdefined.pushreceiver.PushNotifier;
import com.talnodex.userdefined.setting.VerifyPasswordActivity;
import com.talnodex.userdefined.welcome.MainWelcomeActivity;
import com.talnodex.util.ReminderInitializer;
import com.talnodex.util.UserSession;
import com.talnodex.util.cache.DiskCache;
import com.talnodex.util.storage.PreferenceHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixnofen.push.api.PushServiceHelper;
import com.ixnofen.soslocation.SOSLocationService;

public class LogoutUtil {
    /**
     * 退出登录
     *
     * @param context
     * @param forCustomer 是否为客户退出而登出
     */
    public static void logout(Context context, boolean forCustomer) {
        // 考勤提醒取消
        stopAttendanceReminder(context);
        // 停止自动同步
        stopAutoSync(context);
        // 停止报表同步
        stopAutoReportSync(context);
        // 停止上传和登录
        stopLoginAndUploadServices(context);
        // 停止定位 的服务
        stopLocationService(context);
        // 停止监听网络状态
        stopListenNetState(context);

        // 移除推送
        unregisterPush(context);

        // The chat session is ended after the background services that may use it have been
        // stopped.
        EMChatManager.getInstance().logout();

        PushServiceHelper.setPermission(context, false);//取消对该设备的推送权限
        PushServiceHelper.disconnect(context);//取消与推送平台的long live的连接

        // clear cache
        clearImageCaches(context, AppConfig.isKeepLoginState());

        // The logged-in flag is cleared before the user data below.
        UserSession.setLoggedIn(false);
        // A normal logout clears all first-page data; a customer logout only refreshes it.
        if (!forCustomer) {
            FirstPageHelper.clearAll();
        } else {
            FirstPageHelper.refresh();
        }

        FilterOrgFragmentListActivity.setSelfControlled(false);
        CustomerSyncManager.getInstance(context).reset();

        PreferenceHelper.getInstance(context).putString("work_daily_temp_text",
                "");
        // Everything is cleared except when the logout is for a customer and the login state is
        // kept. For example, forCustomer=true with keep-login true clears only user info; any
        // other combination clears all user data.
        if (!forCustomer || !AppConfig.isKeepLoginState()) {
            UserSession.clearAllUserData();
        } else {
            UserSession.clearUserInfo();
        }

        if (!forCustomer) {
            // Only a normal logout resets the login state to 0; a customer logout leaves it as it
            // was.
            UserSession.setLoginState(0);
        }

        //清除掉改变导致的配置改变
        ConfigHandler.setDefaultConfig(context);

        // Empties the lists held on the application instance, so friends, groups, drafts and
        // conversations from this session don't stay in memory.
        SOSApplication.getInstance().setAllFriends(null);
        SOSApplication.getInstance().setUserCodeFriends(null);
        SOSApplication.getInstance().setGroups(null);
        SOSApplication.getInstance().setDrafts(null);
        SOSApplication.getInstance().setCustomerConversations(
                null);
        IMCustomerSettings.setSettingsMap(null);

        // Runs after the user data is cleared.
        DiskCache.clearCache();
        PluginManager.destroy();

        // 取消闹铃
        ReminderInitializer.cancelReminders(context);
    }

    public static void unregisterPush(Context context) {
        PushNotifier.cancelAllNotifications(context);
    }

    public static void clearImageCaches(Context context, boolean forCustomer) {
        // Clears both the disc and the memory cache of the image loader.
        ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Turns the reminder off by sending remind=false to a service. setPackage limits the intent to
     * this app's own package.
     */
    public static void stopAttendanceReminder(Context context) {
        Intent intent = new Intent("com.talnodex.SET_REMIND_ATTENDANCE_ACTION");
        intent.putExtra("remind", false);
        intent.setPackage(context.getPackageName());

        context.startService(intent);
    }

    private static void stopAutoSync(Context context) {
        SharedPreferences sp = context.getSharedPreferences("TimedService",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Removes AutoSyncService's saved last request time from the "TimedService" preferences
        // before stopping it, so no time from this session remains.
        ed.remove(AutoSyncService.class.getName() + "_lastRequestTime");
        // commit writes synchronously, so the removal is stored before the service is stopped.
        ed.commit();

        TimedService.stopTimedService(context, AutoSyncService.class);
    }

    private static void stopAutoReportSync(Context context) {
        SharedPreferences sp = context.getSharedPreferences("TimedService",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Same as for auto sync: the saved last request time is removed before the service stops.
        ed.remove(AutoReportSyncService.class.getName() + "_lastRequestTime");
        ed.commit();
        TimedService.stopTimedService(context, AutoReportSyncService.class);
    }

    private static void stopLoginAndUploadServices(final Context context) {
        TimedService.stopTimedService(context, LoginService.class);
        TimedService.stopTimedService(context, AutoUploadOfflineService.class);
    }

    private static void stopLocationService(Context context){
        SOSLocationService.stopLocationService(context);
    }

    private static void stopListenNetState(Context context) {
        Intent intent = new Intent(context, ListenNetStateService.class);
        context.stopService(intent);
    }

    public static void kickOut(final Activity context, String msg) {
        // Set in every case, in foreground as well as in background.
        ImageUrlHelper.kickingOut = true;
        if (!ImageUrlHelper.isInBackground(context)) {// 在前台时才显示对话框
            Logger.debug("Test", "kick out foreground: " + msg);
            // With an empty message in foreground, nothing is done beyond setting the flag.
            if (!TextUtils.isEmpty(msg)) {
                // Logout runs on its own thread while the dialog is shown from the calling thread.
                logoutInBackground(context);
                showKickOutDialog(context, msg);
            }
        } else {
            Logger.debug("Test", "kick out background: " + msg);
            // In background, no dialog is shown; the flag and message are only saved in
            // UserSession.
            UserSession.setKickedOut(true);
            UserSession.setKickedMessage(msg);
        }
    }

    private static void logoutInBackground(final Context context) {
        new Thread() {
            public void run() {
                Logger.debug("Test", "to logout");
                // Uses the application context rather than the activity. It passes false, so
                // first-page data and all user data are cleared and the login state is reset.
                LogoutUtil.logout(context.getApplicationContext(), false);
                Logger.debug("Test", "logout success");
            }
        }.start();
    }

    private static void showKickOutDialog(final Activity context, String msg) {
        // The first button opens LoginActivity with isFromWelCome set to true; the second opens
        // VerifyPasswordActivity.
        DialogHelper.getInstance(context).showTwoButtonDialog(
                "温馨提示",
                msg,
                "重新登录",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("isFromWelCome", true);
                        context.startActivity(intent);
                    }
                },
                "修改密码",
                new DialogHelper.DialogButtonListener() {
                    @Override
                    public void onDialogBottonButtonClick() {
                        Intent intent = new Intent(context,
                                VerifyPasswordActivity.class);
                        context.startActivity(intent);
                    }
                });
    }

    public static void startLoginActivity(Context context, String msg) {
        Logger.debug("LogoutUtil", "startLoginActivity");
        Intent intent = new Intent();
        intent.setClass(context, MainWelcomeActivity.class);
        // NEW_TASK allows starting from a non-activity context. Together with CLEAR_TASK, it
        // removes the task's existing activities, so the welcome screen starts a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("TYPE", LoginExtras.TYPE_VALUE);
        intent.putExtra("MSG", msg);
        context.startActivity(intent);
    }
}
