/*
 * Stores small string, boolean and string-set values in one private SharedPreferences file named
 * by SHARE_NAME, and holds the key names used with it. getInstance keeps one process-wide instance
 * built from the first Context passed in, though the public constructor can create more instances
 * that read and write the same file. Each setter commits synchronously. Getters fall back to an
 * empty string, false or the given default when a key is absent.
 */
package com.talnodex.util.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPreferenceTools {
    public static final String KEY_IM_TABBAR_TIP_STATU = "im_tabbar_statu";
    public static final String KEY_TAB_ENABLE = "key_tab_enable";
    public static final String KEY_COPY_DB = "key_copy_db";
    public static final String KEY_DOWN_VERSION="key_down_version";
    public static final String SHARE_WORK_CIRCLE_LOCAL_MORE ="share_workcircle_localmore";
    /**
     * Each GUIDE constant is a separate key in the same file, so deleteData clears all of them
     * together.
     */
    public static final String GUIDE_0 = "guide00";
    public static final String GUIDE_1 = "guide01";
    public static final String GUIDE_2 = "guide02";
    public static final String GUIDE_3 = "guide03";
    public static final String GUIDE_4 = "guide04";
    public static final String GUIDE_5 = "guide05";
    public static final String GUIDE_6 = "guide06";
    public static final String GUIDE_7 = "guide07";

    public static final String GUIDE_10 = "guide10";
    public static final String GUIDE_11 = "guide11";
    public static final String GUIDE_12 = "guide12";
    public static final String GUIDE_13 = "guide13";
    public static final String GUIDE_14 = "guide14";
    public static final String GUIDE_15 = "guide15";
    public static final String GUIDE_16 = "guide16";
    public static final String GUIDE_17 = "guide17";

    public static final String GUIDE_18 = "guide18";
    public static final String GUIDE_19 = "guide19";
    public static final String GUIDE_20 = "guide20";
    public static final String GUIDE_21 = "guide21";
    public static final String GUIDE_22 = "guide22";
    public static final String GUIDE_23 = "guide23";
    public static final String GUIDE_24 = "guide24";
    public static final String GUIDE_25 = "guide25";
    public static final String GUIDE_26 = "guide26";
    public static final String GUIDE_27 = "guide27";
    public static final String GUIDE_28 = "guide28";
    public static final String GUIDE_29 = "guide29";
    public static final String GUIDE_30 = "guide30";
    public static final String GUIDE_31 = "guide31";
    public static final String GUIDE_32 = "guide32";
    public static final String GUIDE_33 = "guide33";

    public static final String SWITCH_GUIDE = "switchGuide";
    public static final String SYNC_BASE_DATA = "sync_data";// 基础数据的同步key
    public static final String SYNC_BASE_ONCE = "sync_base_once";// 基础数据单次同步key

    public static final String SYNC_REPORT_DATA = "sync_report_data";


    /**
     * Every instance opens this one file; MODE_PRIVATE keeps it readable only by this app.
     */
    private static final String SHARE_NAME = "share_session";
    private SharedPreferences sharedPrefrences;
    private static SharedPreferenceTools instance;
    public SharedPreferenceTools(Context ctx){
        sharedPrefrences = ctx.getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
    }
    public static synchronized SharedPreferenceTools getInstance(Context ctx){
        // Only the first Context is used; later calls ignore their argument and return the cached
        // instance.
        if(null == instance){
            instance = new SharedPreferenceTools(ctx);
        }
        return instance;
    }
    /**
     * setCache and setString store values the same way, so a value written by one is read by
     * either getter under the same key.
     */
    public void setCache(String key,String value){
        SharedPreferences.Editor edit=sharedPrefrences.edit();
        edit.putString(key, value);
        // commit writes to disk on the calling thread before returning and reports success as a
        // boolean, which is dropped here.
        edit.commit();
    }
    public String getCache(String key){
        return sharedPrefrences.getString(key, "");
    }
    public String getCache(String key,String def){
        return sharedPrefrences.getString(key, def);
    }

    public void setBoolean(String key,boolean value){
        SharedPreferences.Editor edit=sharedPrefrences.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
    public boolean getBoolean(String key){
        return sharedPrefrences.getBoolean(key, false);
    }
    public void setString(String key,String value){
        SharedPreferences.Editor edit=sharedPrefrences.edit();
        edit.putString(key, value);
        edit.commit();
    }
    public String getString(String key){
        return sharedPrefrences.getString(key, "");
    }
    /**
     * Removes every key in share_session, not only the keys named in this class.
     */
    public void deleteData(){
        SharedPreferences.Editor edit=sharedPrefrences.edit();
        edit.clear().commit();
    }
    public void setStringSet(String key, Set<String> values){
        SharedPreferences.Editor edit=sharedPrefrences.edit();
        edit.putStringSet(key, values);
        edit.commit();
    }
    public Set<String> getStringSet(String key, Set<String> defValues){
        // defValues is returned unchanged when the key is absent; callers should not modify the
        // returned set.
        return sharedPrefrences.getStringSet(key, defValues);
    }
}
