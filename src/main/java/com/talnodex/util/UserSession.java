/*
 * Central store for the signed-in user's session. Plain values go to the "user_session"
 * SharedPreferences, and the server host and platform address go to "server_config". Account,
 * password, IM credentials, login mode and kick-out state are forwarded to PersistentSharedConfig.
 * All file access goes through ctx(), which falls back to the application context when init was
 * not called. Many public methods are aliases that forward to one getter: the login-id family ends
 * in PersistentSharedConfig.getUserId, and several role getters return the "is_owner" string.
 */
package com.talnodex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.user.UserInfo;
import com.talnodex.util.storage.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The signed-in user's session, kept in SharedPreferences ("user_session"). Account, password,
 * IM login and login mode live in PersistentSharedConfig and are reached through it; the server
 * host lives in its own file ("server_config") so that clearing the session keeps it.
 */
public class UserSession {

    private static final String PREFS = "user_session";
    private static final String SERVER_PREFS = "server_config";
    /**
     * Upper bound on the entries saveHistory keeps per history, with the new word counted among
     * them.
     */
    private static final int MAX_HISTORY = 10;
    /**
     * Context shared by every read and write here; set by init, or lazily by ctx().
     */
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context rather than the one passed in, so this static field does
        // not hold on to an Activity.
        context = ctx.getApplicationContext();
    }

    private static Context ctx() {
        // When init has not run yet, the context comes from SOSApplication and is cached in the
        // field for later calls.
        if (context == null) {
            context = SOSApplication.getAppContext();
        }
        return context;
    }

    private static SharedPreferences prefs() {
        // The "user_session" file that most getters and setters below read and write.
        return ctx().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences serverPrefs() {
        return ctx().getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return prefs();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static String getPreference(String key, String def) {
        return getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply writes to disk asynchronously, but a following getString in the same process
        // already sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    /* ---------------- server */

    /** Stores the server host ("host[:port]") that AppConfig builds its URLs from. */
    public static void saveServerHost(String host) {
        // commit writes synchronously, unlike the apply used by most session setters, so the host
        // is stored before this returns.
        serverPrefs().edit().putString("server_host", host).commit();
    }

    public static String getDefaultServerHost() {
        return serverPrefs().getString("server_host", "");
    }

    public static void savePlatformUrl(String url) {
        serverPrefs().edit().putString("platform_url", url).commit();
    }

    /** The plugin platform's address, saved with the host by the welcome screen. */
    public static String getAlternateServerHost() {
        return serverPrefs().getString("platform_url", "");
    }

    public static String getBaseUrl() {
        return AppConfig.getBaseUrl();
    }

    public static String getAlternateBaseUrl() {
        // Example: with no platform_url saved this returns AppConfig's base URL; with one saved it
        // returns that address unchanged.
        String platform = getAlternateServerHost();
        return TextUtils.isEmpty(platform) ? AppConfig.getBaseUrl() : platform;
    }

    /* ---------------- account and identity */

    public static void setAccount(String account) {
        PersistentSharedConfig.AccountInfo.setAccount(account);
    }

    public static String getAccount() {
        return PersistentSharedConfig.AccountInfo.getAccount();
    }

    public static String getAccount(Context c) {
        return getAccount();
    }

    public static String getLoginToken() {
        // Returns the account itself; no separate token is kept by this class.
        return getAccount();
    }

    public static void setLoginAccount(String account) {
        setAccount(account);
    }

    public static String getLoginAccount(Context c) {
        // Goes to getLoginId rather than getAccount, so the result follows the login-id rule, not
        // the stored account.
        return getLoginId(c);
    }

    public static void setPassword(String password) {
        PersistentSharedConfig.AccountInfo.setPassword(password);
    }

    public static String getPassword() {
        return PersistentSharedConfig.AccountInfo.getPassword();
    }

    public static void setLoginMode(int mode) {
        PersistentSharedConfig.LoginConfig.setLoginMode(mode);
    }

    public static int getLoginMode() {
        return PersistentSharedConfig.LoginConfig.getLoginMode();
    }

    public static void setKickedOut(boolean kicked) {
        // The kick-out mark set here is what isLoginValid and UserPreferences.isKickedOut read
        // back.
        PersistentSharedConfig.LoginConfig.setKickedOut(kicked);
    }

    public static void setKickedMessage(String msg) {
        PersistentSharedConfig.LoginConfig.setKickedOutMsg(msg);
    }

    public static void setImLoginId(String id) {
        PersistentSharedConfig.AccountInfo.setImLoginId(id);
    }

    public static String getImAccount() {
        // Reads the IM login id written by setImLoginId.
        return PersistentSharedConfig.AccountInfo.getImLoginId();
    }

    public static void setImLoginPwd(String pwd) {
        PersistentSharedConfig.AccountInfo.setImPassword(pwd);
    }

    public static void setImPassword(String pwd) {
        setImLoginPwd(pwd);
    }

    public static String getImPassword() {
        return PersistentSharedConfig.AccountInfo.getImPassword();
    }

    /** The key the signed-in user is stored under: the account, or the device id for terminals. */
    public static String getLoginId(Context c) {
        return PersistentSharedConfig.getUserId(c);
    }

    public static String getLoginId() {
        // The no-argument form uses the shared context; every no-argument id alias below ends
        // here.
        return getLoginId(ctx());
    }

    public static String getUserId() {
        return getLoginId();
    }

    public static String getUserId(Context c) {
        return getLoginId(c);
    }

    public static String getCurrentUserId() {
        return getLoginId();
    }

    /**
     * getCurrentUserKey, getCurrentSession, getCurrentAccount and getUserIdPrefix all return this
     * same login id.
     */
    public static String getCurrentUserKey(Context c) {
        return getLoginId(c);
    }

    public static String getCurrentSession(Context c) {
        return getLoginId(c);
    }

    public static String getCurrentAccount(Context c) {
        return getLoginId(c);
    }

    public static String getUserIdPrefix() {
        return getLoginId();
    }

    /** The stored user of this session, or null when nobody is signed in. */
    public static UserInfo getCurrentUser() {
        String key = getLoginId();
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // A fresh UserInfo is built on each call, so getEntCode, getEmpCode, getEmpName and
        // getContactPhone each build it again.
        return new UserInfo.UserInfoBuilder(ctx()).build(key);
    }

    public static UserInfo getCurrentUser(Context c) {
        // The argument is not used; the user is built with the shared context.
        return getCurrentUser();
    }

    /** The official account a trial user came from (kept by the login screen). */
    public static String getOfficialAccount() {
        String phone = getPhoneNumber();
        // A saved phone number wins. With phone "" and account "a1" the result is "a1".
        return TextUtils.isEmpty(phone) ? getAccount() : phone;
    }

    public static String getOfficialUserId() {
        return getOfficialAccount();
    }

    public static String getPersonalUser() {
        // getPersonalUser and getAccountPhone both return the plain account.
        return getAccount();
    }

    public static String getEnterpriseUser() {
        // Joins the enterprise code and the account with an underscore: "E01" and "a1" give
        // "E01_a1". With no code, the result starts with "_".
        return getEntCode() + "_" + getAccount();
    }

    public static String getAccountPhone() {
        return getAccount();
    }

    public static String getContactPhone() {
        UserInfo info = getCurrentUser();
        // No user, or a user without a phone, both give "".
        return info == null || info.getTelphone() == null ? "" : info.getTelphone();
    }

    public static boolean isPhoneLogin() {
        // True as soon as any phone number has been saved with setPhoneNumber.
        return !TextUtils.isEmpty(getPhoneNumber());
    }

    /** 1 for a demo account, 2 for a formal one. */
    public static int getAccountType() {
        // Follows only the "formal_user" flag, which defaults to false, so an unset session
        // reports 1.
        return isFormalUser() ? 2 : 1;
    }

    /** The login mode (GlobalConstant.LOGIN_MODE_*: 2 after a login, 3 after the device check). */
    public static void setUserType(int type) {
        // Writes "user_type" here and the login mode in PersistentSharedConfig, so getDeviceType
        // and getLoginMode agree afterwards. setLoginMode and setLoginType alone update only the
        // mode.
        prefs().edit().putInt("user_type", type).apply();
        PersistentSharedConfig.LoginConfig.setLoginMode(type);
    }

    public static String getUserType() {
        // The int as text: "0" when never set.
        return String.valueOf(prefs().getInt("user_type", 0));
    }

    public static int getDeviceType() {
        // The same "user_type" value as getUserType, as an int.
        return prefs().getInt("user_type", 0);
    }

    public static boolean isTrialUser() {
        return getLoginMode() == 4;
    }

    public static boolean isLoginValid() {
        // Needs both a non-empty account and no kick-out mark.
        return !TextUtils.isEmpty(getAccount()) && !PersistentSharedConfig.LoginConfig.isKickedOut();
    }

    /* ---------------- device */

    public static void setSessionDeviceId(String id) {
        prefs().edit().putString("session_device_id", id).apply();
    }

    public static void setDeviceId(String id) {
        setSessionDeviceId(id);
    }

    /** The device id the session was validated with, else this device's id. */
    public static String getDeviceId(Context c) {
        String id = prefs().getString("session_device_id", "");
        // Example: with no session device id saved, this device's own id from DeviceInfo is
        // returned; after clearV30CheckState the fallback applies again.
        return TextUtils.isEmpty(id) ? DeviceInfo.getDeviceId(c) : id;
    }

    public static String getDeviceId() {
        return getDeviceId(ctx());
    }

    public static String getDeviceCode(Context c) {
        return getDeviceId(c);
    }

    public static String getImei() {
        // Always this device's own id, ignoring the session device id; getAlternateImei returns
        // the session one through getDeviceId.
        return DeviceInfo.getDeviceId(ctx());
    }

    public static String getAlternateImei() {
        return getDeviceId();
    }

    public static String getFallbackImei() {
        return getImei();
    }

    /* ---------------- the person */

    private static String fromUser(String stored, String fromInfo) {
        // A non-empty stored value wins; otherwise the UserInfo value is used, with null turned
        // into "". Stored "" and info "E7" give "E7".
        return !TextUtils.isEmpty(stored) ? stored : (fromInfo == null ? "" : fromInfo);
    }

    public static String getEntCode() {
        UserInfo info = getCurrentUser();
        // The order here is the reverse of fromUser: UserInfo's code comes first and
        // PersistentSharedConfig's is the fallback, with null ending as "".
        String code = info == null ? null : info.getEntCode();
        if (TextUtils.isEmpty(code)) {
            code = PersistentSharedConfig.AccountInfo.getEntCode();
        }
        return code == null ? "" : code;
    }

    public static String getEmpCode() {
        UserInfo info = getCurrentUser();
        // The stored "emp_code" wins over the UserInfo value.
        return fromUser(getStoredEmpCode(), info == null ? null : info.getEmpCode());
    }

    public static String getEmpCode(Context c) {
        return getEmpCode();
    }

    public static String getEmployeeCode() {
        return getEmpCode();
    }

    public static String getSelfCode() {
        return getEmpCode();
    }

    public static String getUserCode() {
        // Tried in order: stored user code, then stored emp code, then UserInfo's emp code,
        // because the fallback getEmpCode applies fromUser again.
        return fromUser(getStoredUserCode(), getEmpCode());
    }

    public static String getUserCode(Context c) {
        return getUserCode();
    }

    public static String getEmpName() {
        UserInfo info = getCurrentUser();
        // Same rule as getEmpCode: the stored "emp_name" wins, then UserInfo's name, then "".
        return fromUser(getStoredEmpName(), info == null ? null : info.getEmpName());
    }

    public static String getUserName() {
        return getEmpName();
    }

    public static String getUserName(Context c) {
        return getEmpName();
    }

    public static void setDeptCode(String code) {
        setDptCode(code);
    }

    public static String getStoredDptCode() {
        return getDptCode();
    }

    /**
     * getOwnerFlag through getEmpLocEnabId all return the same "is_owner" string, so setIsOwner
     * changes every one of them.
     */
    public static String getOwnerFlag() {
        return getIsOwner();
    }

    public static String getStoredOwner() {
        return getIsOwner();
    }

    public static String getIsAdmin() {
        return getIsOwner();
    }

    public static String getRoleType() {
        return getIsOwner();
    }

    public static String getFilterPermission() {
        return getIsOwner();
    }

    public static String getSiftMode() {
        return getIsOwner();
    }

    public static String getEmpLocEnabId() {
        return getIsOwner();
    }

    /**
     * Returns the single stored "dpt_code", the same value getStoredDptCode and
     * UserPreferences.getOrgCode give.
     */
    public static String getDefaultDeptCodes() {
        return getDptCode();
    }

    public static String getIndustry() {
        String saved = getSavedIndustry();
        // Keeps the part before the first colon: "12:Retail" gives "12", a value without a colon
        // is returned whole, and "" stays "".
        int i = saved.indexOf(':');
        return i < 0 ? saved : saved.substring(0, i);
    }

    /** The industry as saved, "code:name" (the More tab shows its name). */
    public static String getIndustryInfo() {
        return getSavedIndustry();
    }

    /* ---------------- storage */

    /** The name of this user's own SharedPreferences file. */
    public static String getSessionId(Context c) {
        // Follows the login id, e.g. "session_a1" for id "a1".
        return "session_" + getLoginId(c);
    }

    /** This user's own folder under the app's files. */
    public static String getStoragePath(Context c) {
        File base = c.getExternalFilesDir(null);
        // The external files folder can be null when shared storage is not available, so the
        // internal files folder is used instead.
        if (base == null) {
            base = c.getFilesDir();
        }
        File dir = new File(base, "users" + File.separator + getLoginId(c));
        // The per-user folder is created here when absent, before its path is returned.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getStorageDir(Context c) {
        return getStoragePath(c);
    }

    public static String getUserFolder() {
        // Same path, worked out with the shared context.
        return getStoragePath(ctx());
    }

    /* ---------------- sync state */

    public static boolean hasCustomerData() {
        // Reads the "customer_synced" flag.
        return isCustomerSynced();
    }

    /** Whether a first full sync has been done (and, when required, the runtime configured). */
    public static boolean hasLoadedData(boolean requireConfigured) {
        return isInitialSyncDone() && (!requireConfigured || isRuntimeConfigured());
    }

    public static void setCustomerVersion(int version) {
        // Stored as text: 12 becomes "12", as read back by getCustomerVersion.
        setCustomerVersion(String.valueOf(version));
    }

    public static boolean isOnlineMode() {
        // Online only when AppConfig reports a network and offline mode is off.
        return AppConfig.isNetworkAvailable() && !AppConfig.isOfflineMode();
    }

    public static boolean isNotificationOnly() {
        return prefs().getBoolean("notification_only", false);
    }

    /* ---------------- reports and daily */

    public static String getReportItemsJson() {
        // Null, not "", when nothing is stored, unlike most string getters here; the secondary
        // items behave the same.
        return prefs().getString("report_items", null);
    }

    public static String getSecondaryReportItemsJson() {
        return prefs().getString("report_items_2", null);
    }

    public static String getLastDailyJson() {
        // The saved daily draft, "" when none.
        return getWorkDailyDraft();
    }

    public static String getLastDailyId() {
        String time = getWorkDailyDraftTime();
        // With no draft time saved, the id is "0"; otherwise the draft time string itself serves
        // as the id.
        return TextUtils.isEmpty(time) ? "0" : time;
    }

    /* ---------------- search history */

    private static List<String> readList(String key) {
        List<String> list = new ArrayList<String>();
        String text = prefs().getString(key, null);
        if (text != null) {
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                // A stored value that is not a JSON array is removed, so the next read starts from
                // an empty list instead of failing again.
                prefs().edit().remove(key).apply();
            }
        }
        return list;
    }

    private static void saveHistory(String key, List<String> list, String word) {
        List<String> result = new ArrayList<String>();
        // The new word goes first, then the old entries in their order with duplicates dropped, up
        // to MAX_HISTORY. List ["b","a","c"] with word "a" gives ["a","b","c"].
        if (word != null && word.length() > 0) {
            result.add(word);
        }
        if (list != null) {
            for (String s : list) {
                if (!result.contains(s) && result.size() < MAX_HISTORY) {
                    result.add(s);
                }
            }
        }
        // Only the stored JSON changes; the caller's list is left as it was.
        prefs().edit().putString(key, new JSONArray(result).toString()).apply();
    }

    public static List<String> getImSearchHistory() {
        return readList("im_search_history");
    }

    public static void saveSearchHistory(List<String> list, String word) {
        saveHistory("im_search_history", list, word);
    }

    public static void clearImSearchHistory(List<String> list) {
        if (list != null) {
            // The caller's list is emptied as well, so it matches the removed stored history.
            list.clear();
        }
        prefs().edit().remove("im_search_history").apply();
    }

    public static List<String> getWorkSearchHistory() {
        return readList("work_search_history");
    }

    public static void saveWorkSearchHistory(List<String> list, String word) {
        saveHistory("work_search_history", list, word);
    }

    public static void clearWorkSearchHistory(List<String> list) {
        if (list != null) {
            list.clear();
        }
        prefs().edit().remove("work_search_history").apply();
    }

    /** Keeps the work-circle search condition (any bean Gson can write). */
    public static void saveSearchCondition(Object condition) {
        if (condition == null) {
            prefs().edit().remove("search_condition").remove("search_condition_type").apply();
            return;
        }
        // The class name is saved beside the JSON so that getSearchCondition can rebuild the same
        // type; a null condition removes both keys.
        prefs().edit().putString("search_condition", new Gson().toJson(condition))
                .putString("search_condition_type", condition.getClass().getName()).apply();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSearchCondition() {
        String json = prefs().getString("search_condition", null);
        String type = prefs().getString("search_condition_type", null);
        if (json == null || type == null) {
            return null;
        }
        try {
            // The cast to T is not checked here, so the caller must ask for the saved type; a
            // missing class or unreadable JSON gives null.
            return (T) new Gson().fromJson(json, Class.forName(type));
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------------- clearing */

    /** Forgets the session's values (the server host and the map choice stay). */
    public static void clearSession() {
        String mapType = getMapType();
        // The map type is read before the wipe and written back in the same edit, so it survives.
        // This also drops "runtime_configured", so isInitialSyncDone turns false.
        prefs().edit().clear().putString("map_type", mapType).commit();
    }

    public static void clearUserInfo() {
        // A separate "user_info" file, not touched by clearSession.
        ctx().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void clearAllUserData() {
        // The session goes first, then PersistentSharedConfig's account file, then the login mode;
        // "server_config" is not touched.
        clearSession();
        PersistentSharedConfig.AccountInfo.getPreferences().edit().clear().commit();
        PersistentSharedConfig.LoginConfig.clearLoginMode();
    }

    public static void clearV30CheckState() {
        // Removes only these three keys; getDeviceId then falls back to this device's own id, and
        // isOwner and getSyncFlag read false.
        prefs().edit().remove("session_device_id").remove("sync_flag").remove("owner").apply();
    }

    /* ---------------- stored values */

    public static void setCustomerSynced(boolean value) {
        // The setters below write with apply; their getters give the default shown when a key was
        // never set or after clearSession.
        prefs().edit().putBoolean("customer_synced", value).apply();
    }

    public static boolean isCustomerSynced() {
        return prefs().getBoolean("customer_synced", false);
    }

    public static void setCustomerRelateSynced(boolean value) {
        prefs().edit().putBoolean("customer_relate_synced", value).apply();
    }

    public static boolean isCustomerRelateSynced() {
        return prefs().getBoolean("customer_relate_synced", false);
    }

    public static void setReportTipClosed(boolean value) {
        prefs().edit().putBoolean("report_tip_closed", value).apply();
    }

    public static boolean isReportTipClosed() {
        return prefs().getBoolean("report_tip_closed", false);
    }

    public static void setWorkMessageBlocked(boolean value) {
        prefs().edit().putBoolean("work_message_blocked", value).apply();
    }

    public static boolean isWorkMessageBlocked() {
        return prefs().getBoolean("work_message_blocked", false);
    }

    public static void setBlockMsg(boolean value) {
        prefs().edit().putBoolean("block_msg", value).apply();
    }

    public static boolean isBlockMsg() {
        return prefs().getBoolean("block_msg", false);
    }

    public static void setMapTypeResetPending(boolean value) {
        prefs().edit().putBoolean("map_type_reset_pending", value).apply();
    }

    public static boolean isMapTypeResetPending() {
        return prefs().getBoolean("map_type_reset_pending", false);
    }

    public static void setNeedsDefaultMapType(boolean value) {
        prefs().edit().putBoolean("needs_default_map_type", value).apply();
    }

    public static boolean needsDefaultMapType() {
        // Defaults to true, so a fresh or cleared session reports that a default map type is
        // needed.
        return prefs().getBoolean("needs_default_map_type", true);
    }

    public static void setCustomerResetNeeded(boolean value) {
        prefs().edit().putBoolean("customer_reset_needed", value).apply();
    }

    public static boolean needsCustomerReset() {
        return prefs().getBoolean("customer_reset_needed", false);
    }

    public static void setFormalUser(boolean value) {
        prefs().edit().putBoolean("formal_user", value).apply();
    }

    public static boolean isFormalUser() {
        return prefs().getBoolean("formal_user", false);
    }

    public static void setOfficialMode(boolean value) {
        prefs().edit().putBoolean("official_mode", value).apply();
    }

    public static boolean isOfficialMode() {
        return prefs().getBoolean("official_mode", false);
    }

    public static void setAuthorityChanged(boolean value) {
        prefs().edit().putBoolean("authority_changed", value).apply();
    }

    public static boolean isAuthorityChanged() {
        return prefs().getBoolean("authority_changed", false);
    }

    public static void setCustomerVisitedBadge(boolean value) {
        prefs().edit().putBoolean("badge_customer_visited", value).apply();
    }

    public static boolean hasCustomerVisitedBadge() {
        // Badge flags default to true, so each badge shows until it is set to false.
        return prefs().getBoolean("badge_customer_visited", true);
    }

    public static void setNewCustomerRankBadge(boolean value) {
        prefs().edit().putBoolean("badge_new_customer_rank", value).apply();
    }

    public static boolean hasNewCustomerRankBadge() {
        return prefs().getBoolean("badge_new_customer_rank", true);
    }

    public static void setVisitRankBadge(boolean value) {
        prefs().edit().putBoolean("badge_visit_rank", value).apply();
    }

    public static boolean hasVisitRankBadge() {
        return prefs().getBoolean("badge_visit_rank", true);
    }

    public static void setWorkTrackBadge(boolean value) {
        prefs().edit().putBoolean("badge_work_track", value).apply();
    }

    public static boolean hasWorkTrackBadge() {
        return prefs().getBoolean("badge_work_track", true);
    }

    public static void setFirstSync(boolean value) {
        prefs().edit().putBoolean("first_sync", value).apply();
    }

    public static boolean isFirstSync() {
        // Defaults to true until setFirstSync(false) is called.
        return prefs().getBoolean("first_sync", true);
    }

    /** The mark that the start-up sync sets when its base data and customers are in ("sync_data"). */
    public static void setInitialSyncDone(boolean value) {
        // Kept through PreferenceHelper rather than "user_session", so clearSession does not
        // remove it.
        PreferenceHelper.getInstance(ctx()).putBoolean("sync_data", value);
    }

    /** That mark, within this login's session (a login or logout forgets the session). */
    public static boolean isInitialSyncDone() {
        // Also depends on "runtime_configured" from "user_session". After clearSession this is
        // false until setRuntimeConfigured(true) is called, even when "sync_data" is still set.
        return isRuntimeConfigured() && PreferenceHelper.getInstance(ctx()).getBoolean("sync_data");
    }

    public static void setPageSyncFinished(boolean value) {
        prefs().edit().putBoolean("page_sync_finished", value).apply();
    }

    public static boolean isPageSyncFinished() {
        return prefs().getBoolean("page_sync_finished", false);
    }

    public static void setRuntimeConfigured(boolean value) {
        prefs().edit().putBoolean("runtime_configured", value).apply();
    }

    public static boolean isRuntimeConfigured() {
        return prefs().getBoolean("runtime_configured", false);
    }

    public static void setSyncFlag(boolean value) {
        prefs().edit().putBoolean("sync_flag", value).apply();
    }

    public static boolean getSyncFlag() {
        return prefs().getBoolean("sync_flag", false);
    }

    public static void setNeedReload(boolean value) {
        prefs().edit().putBoolean("need_reload", value).apply();
    }

    public static boolean isNeedReload() {
        return prefs().getBoolean("need_reload", false);
    }

    public static void setOwner(boolean value) {
        prefs().edit().putBoolean("owner", value).apply();
    }

    public static boolean isOwner() {
        // The boolean "owner" key, separate from the "is_owner" string; clearV30CheckState removes
        // it.
        return prefs().getBoolean("owner", false);
    }

    public static void setLoggedIn(boolean value) {
        prefs().edit().putBoolean("logged_in", value).apply();
    }

    public static boolean isLoggedIn() {
        return prefs().getBoolean("logged_in", false);
    }

    public static void setWorkTaskCount(int value) {
        prefs().edit().putInt("work_task_count", value).apply();
    }

    public static int getWorkTaskCount() {
        return prefs().getInt("work_task_count", 0);
    }

    public static void setApprovalCount(int value) {
        prefs().edit().putInt("approval_count", value).apply();
    }

    public static int getApprovalCount() {
        return prefs().getInt("approval_count", 0);
    }

    public static void setUnreadCount(int value) {
        prefs().edit().putInt("unread_count", value).apply();
    }

    public static int getUnreadCount() {
        return prefs().getInt("unread_count", 0);
    }

    public static void setTotalCount(int value) {
        prefs().edit().putInt("customer_total_count", value).apply();
    }

    public static int getCustomerCount() {
        return prefs().getInt("customer_total_count", 0);
    }

    public static void setSyncStep(int value) {
        prefs().edit().putInt("sync_step", value).apply();
    }

    public static int getSyncStep() {
        return prefs().getInt("sync_step", 0);
    }

    public static void setDailyPageState(int value) {
        prefs().edit().putInt("daily_page_state", value).apply();
    }

    public static int getDailyPageState() {
        return prefs().getInt("daily_page_state", 0);
    }

    /** The login mode under the name the device check and the manual sync use (setUserType sets it too). */
    public static void setLoginType(int value) {
        setLoginMode(value);
    }

    public static int getLoginType() {
        return getLoginMode();
    }

    public static void setLoginStatus(int value) {
        // "login_status" and "login_state" are two separate keys; setting one leaves the other
        // unchanged.
        prefs().edit().putInt("login_status", value).apply();
    }

    public static int getLoginStatus() {
        return prefs().getInt("login_status", 0);
    }

    public static void setLoginState(int value) {
        prefs().edit().putInt("login_state", value).apply();
    }

    public static int getLoginState() {
        return prefs().getInt("login_state", 0);
    }

    public static void setMapType(String value) {
        prefs().edit().putString("map_type", value).apply();
    }

    public static String getMapType() {
        // Falls back to a fixed default until setMapType is called; clearSession writes back
        // whatever this returned.
        return prefs().getString("map_type", "com.talnodex.sales.baidu");
    }

    public static void setSyncVersion(String value) {
        prefs().edit().putString("sync_version", value).apply();
    }

    public static String getSyncVersion() {
        return prefs().getString("sync_version", "");
    }

    public static void setCustomerLastUpdate(String value) {
        prefs().edit().putString("customer_last_update", value).apply();
    }

    public static String getCustomerLastUpdate() {
        return prefs().getString("customer_last_update", "");
    }

    public static void setCustomerVersion(String value) {
        prefs().edit().putString("customer_version", value).apply();
    }

    public static String getCustomerVersion() {
        // "0" when never set, matching the text that setCustomerVersion(int) writes.
        return prefs().getString("customer_version", "0");
    }

    public static void setLastEnterTime(String value) {
        prefs().edit().putString("last_enter_time", value).apply();
    }

    public static String getLastEnterTime() {
        return prefs().getString("last_enter_time", "");
    }

    public static void setLoadingMark(String value) {
        prefs().edit().putString("loading_mark", value).apply();
    }

    public static String getLoadingMark() {
        return prefs().getString("loading_mark", "");
    }

    public static void setPhoneNumber(String value) {
        prefs().edit().putString("phone_number", value).apply();
    }

    public static String getPhoneNumber() {
        // "" when never set; isPhoneLogin and getOfficialAccount both decide on this value.
        return prefs().getString("phone_number", "");
    }

    public static void setExperienceAccount(String value) {
        prefs().edit().putString("experience_account", value).apply();
    }

    public static String getExperienceAccount() {
        return prefs().getString("experience_account", "");
    }

    public static void setExperiencePhone(String value) {
        prefs().edit().putString("experience_phone", value).apply();
    }

    public static String getExperiencePhone() {
        return prefs().getString("experience_phone", "");
    }

    public static void setIsOwner(String value) {
        prefs().edit().putString("is_owner", value).apply();
    }

    public static String getIsOwner() {
        // A string under "is_owner", separate from the boolean "owner" that isOwner reads.
        return prefs().getString("is_owner", "");
    }

    public static void setDptCode(String value) {
        prefs().edit().putString("dpt_code", value).apply();
    }

    public static String getDptCode() {
        return prefs().getString("dpt_code", "");
    }

    public static void setEmpCode(String value) {
        prefs().edit().putString("emp_code", value).apply();
    }

    public static String getStoredEmpCode() {
        // The raw "emp_code" without the UserInfo fallback that getEmpCode adds.
        return prefs().getString("emp_code", "");
    }

    public static void setEmpName(String value) {
        prefs().edit().putString("emp_name", value).apply();
    }

    public static String getStoredEmpName() {
        return prefs().getString("emp_name", "");
    }

    public static void setUserCode(String value) {
        prefs().edit().putString("user_code", value).apply();
    }

    public static String getStoredUserCode() {
        // The raw "user_code"; getUserCode adds the fallbacks.
        return prefs().getString("user_code", "");
    }

    public static void saveWorkDailyDraft(String value) {
        prefs().edit().putString("work_daily_draft", value).apply();
    }

    public static String getWorkDailyDraft() {
        return prefs().getString("work_daily_draft", "");
    }

    public static void saveWorkDailyDraftTime(String value) {
        prefs().edit().putString("work_daily_draft_time", value).apply();
    }

    public static String getWorkDailyDraftTime() {
        return prefs().getString("work_daily_draft_time", "");
    }

    public static void saveIndustry(String value) {
        prefs().edit().putString("industry", value).apply();
    }

    public static String getSavedIndustry() {
        // Saved as "code:name"; getIndustry cuts it down to the code.
        return prefs().getString("industry", "");
    }

    public static void saveAccount(String value) {
        // Goes through setAccount to PersistentSharedConfig, not through prefs().
        setAccount(value);
    }
}
