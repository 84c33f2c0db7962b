/*
 * Wraps the app's SharedPreferences for login state and account credentials, and decides whether
 * the current time falls inside a stored do-not-disturb window. Two nested classes each lazily
 * open their own preferences file and cache it in a static field. When setContext was never
 * called, both fall back to the application context and store it in the shared sContext. getUserId
 * picks its identifier from the stored login mode, so it depends on setLoginMode having been
 * called earlier; otherwise the mode reads as the default and the device id is returned. isDistrub
 * reads its flag and times through SharedPreferenceTools, a separate store from these two files.
 */
package com.talnodex.config.sharedconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.GlobalConstant;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.db.SharedPreferenceTools;

import java.util.Date;

public class PersistentSharedConfig {

    /**
     * Context shared by both nested classes' getPreferences; once they have cached their
     * preferences, later changes to it do not affect them.
     */
    public static Context sContext;

    public static void setContext(Context context){
        sContext = context;
    }

    /**
     * 根据登陆模式获得用户ID
     * @param context
     * @return
     */
    public static String getUserId(Context context){

        // Normal and demo logins return the stored account, which is an empty string if none was
        // saved; default mode, terminal mode and any other stored value fall through to the device
        // id.
        if(LoginConfig.getLoginMode()==GlobalConstant.LOGIN_MODE_NORMAL ||
                LoginConfig.getLoginMode()==GlobalConstant.LOGIN_MODE_DEMO ){
            return AccountInfo.getAccount();
        }
        else{
            return DeviceInfo.getDeviceId(context);
        }
    }

    /**
     * 当前是否不处于免打扰时段
     * @param context
     * @return
     */
    public static boolean isDistrub(Context context){
        // When the mode flag is off, the method skips to the end and returns true (not in a quiet
        // period).
        boolean isDistrub = SharedPreferenceTools.getInstance(context).getBoolean("IS_DISTURB_MODE");
        if(isDistrub){
            long now = new Date().getTime();
            String currentDate = DeviceTools.getDate(now, "yyyy-MM-dd");
            String startDate = SharedPreferenceTools.getInstance(context).getCache("NO_DISTURB_START_TIME");
            String endDate = SharedPreferenceTools.getInstance(context).getCache("NO_DISTURB_END_TIME");
            long start, end;
            try {
                // Both times are anchored to today's date, so the window is a daily range of clock
                // times; for example, start 22:00 and end 07:00 give start > end.
                start = DeviceTools.transDateFormat(currentDate+" "+startDate, "yyyy-MM-dd HH:mm");
                end = DeviceTools.transDateFormat(currentDate+" "+endDate, "yyyy-MM-dd HH:mm");
            } catch (IllegalArgumentException e) {
                // A stored time that does not read as HH:mm sets no quiet window.
                return true;
            }
            // start > end means the window crosses midnight: with 22:00–07:00, now 23:30 (at or
            // after start) and now 06:00 (at or before end) both give false, while now 12:00 gives
            // true. Equal start and end match neither branch and return true.
            if(start > end){
                return !(now <= end || now >= start);
            }else if(start < end){
                // Same-day window with inclusive bounds: with 12:00–14:00, now 13:00 gives false
                // and now 15:00 gives true.
                return !(now >= start && now <= end);
            }
        }
        return true;
    }

    public static class LoginConfig {

        /**
         * Filled on the first getPreferences call and reused for the life of the process.
         */
        private static SharedPreferences preferences;

        private static final String IS_KICKED_OUT_KEY = "isKickedOut";
        private static final String KICKED_OUT_MSG_KEY = "kickedOutMsg";
        private static final String LOGIN_MODE = "loginMode";

        public static SharedPreferences getPreferences() {
            if (null == preferences) {
                if(null == sContext){
                    sContext = SOSApplication.getAppContext();
                }
                preferences = sContext.getSharedPreferences("LoginConfig", Context.MODE_PRIVATE);
            }
            return preferences;
        }

        public static void setKickedOut(final boolean isKickedOut) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean(IS_KICKED_OUT_KEY, isKickedOut);
            // apply() updates the in-memory values at once and writes to disk in the background.
            editor.apply();
        }

        public static boolean isKickedOut() {
            return getPreferences().getBoolean(IS_KICKED_OUT_KEY, false);
        }

        public static void setKickedOutMsg(String kickedOutMsg) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(KICKED_OUT_MSG_KEY, kickedOutMsg);
            editor.apply();
        }

        public static String getKickedOutMsg() {
            return getPreferences().getString(KICKED_OUT_MSG_KEY, null);
        }

        /**
         * 设置登录模式
         * @param loginMode
         */
        public static void setLoginMode(int loginMode){
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt(LOGIN_MODE, loginMode);
            // commit() writes synchronously, so the new mode is on disk before this returns.
            editor.commit();
        }

        /**
         * 获得登录模式
         * @return
         */
        public static int getLoginMode(){
            // Returns LOGIN_MODE_DEFAULT when nothing is stored, including after clearLoginMode.
            return getPreferences().getInt(LOGIN_MODE,GlobalConstant.LOGIN_MODE_DEFAULT);
        }

        /**
         * 清除登录模式
         */
        public static void clearLoginMode(){
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove(LOGIN_MODE);
            editor.commit();
        }
    }


    public static class AccountInfo {

        private static SharedPreferences preferences;

        private static final String ACCOUNT_KEY = "account";
        private static final String PWD_KEY = "pwd";
        private static final String ENT_CODE_KEY = "entCode";
        private static final String IM_ID_KEY = "imId";
        private static final String IM_PWD_KEY = "imPwd";

        public static SharedPreferences getPreferences() {
            if (null == preferences) {
                if(null == sContext){
                    sContext = SOSApplication.getAppContext();
                }
                preferences = sContext.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
            }
            return preferences;
        }

        /**
         * Acts only on an already cached instance: if getPreferences has not run in this process,
         * nothing is cleared.
         */
        public static void cleanPreferences() {
            if(null != preferences) {
                preferences.edit().clear().commit();
            }
        }

        /**
         * Stores empty strings rather than removing the keys; the IM getters also default to an
         * empty string, so reads look the same either way.
         */
        public static void cleanIMInfo(){
            setImLoginId("");
            setImPassword("");
        }

        public static void setAccount(String account) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(ACCOUNT_KEY, account);
            editor.apply();
        }

        public static String getAccount() {
            return getPreferences().getString(ACCOUNT_KEY, "");
        }

        public static void setPassword(String password) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(PWD_KEY, password);
            editor.apply();
        }

        public static String getPassword() {
            // Unlike getAccount, this returns null when nothing is stored.
            return getPreferences().getString(PWD_KEY, null);
        }

        public static void setEntCode(String password) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(ENT_CODE_KEY, password);
            editor.apply();
        }

        public static String getEntCode() {
            return getPreferences().getString(ENT_CODE_KEY, null);
        }


        public static void setImLoginId(String loginId) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(IM_ID_KEY, loginId);
            editor.apply();
        }

        public static String getImLoginId() {
            return getPreferences().getString(IM_ID_KEY, "");
        }

        public static void setImPassword(String pwd) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(IM_PWD_KEY, pwd);
            editor.apply();
        }

        public static String getImPassword() {
            return getPreferences().getString(IM_PWD_KEY, "");
        }

    }
}
