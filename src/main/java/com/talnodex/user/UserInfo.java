package com.talnodex.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnodex.util.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in person as the login answer describes them. Each user is kept as JSON in
 * SharedPreferences under the key the caller names (account, login id or device id).
 */
public class UserInfo {

    private static final String PREFS = "user_info";
    private static final String[] FIELDS = {"account", "confData", "consigneeAddress", "dptCode", "dptName",
            "duty", "email", "empCode", "empName", "entCode", "entName", "entPicPath", "headerUrl", "isOwner",
            "telphone"};

    private final JSONObject json;

    public UserInfo() {
        this(new JSONObject());
    }

    private UserInfo(JSONObject json) {
        this.json = json;
    }

    private String get(String name) {
        return json.has(name) && !json.isNull(name) ? json.optString(name) : null;
    }

    private void set(String name, String value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getAccount() { return get("account"); }
    public void setAccount(String v) { set("account", v); }
    public String getConfData() { return get("confData"); }
    public String getConsigneeAddress() { return get("consigneeAddress"); }
    public String getDptCode() { return get("dptCode"); }
    public String getDptName() { return get("dptName"); }
    public String getDuty() { return get("duty"); }
    public void setDuty(String v) { set("duty", v); }
    public String getEmail() { return get("email"); }
    public void setEmail(String v) { set("email", v); }
    public String getEmpCode() { return get("empCode"); }
    public String getEmpName() { return get("empName"); }
    public void setEmpName(String v) { set("empName", v); }
    public String getEntCode() { return get("entCode"); }
    public String getEntName() { return get("entName"); }
    public void setEntName(String v) { set("entName", v); }
    public String getEntPicPath() { return get("entPicPath"); }
    public String getHeaderUrl() { return get("headerUrl"); }
    public String getIsOwner() { return get("isOwner"); }
    public String getTelphone() { return get("telphone"); }

    /** When this user last signed in (ms). */
    public long getLoginTime() {
        return json.optLong("loginTime", 0);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The key a user is kept under: this session's device id stands for its account. */
    private static String storedKey(Context context, String key) {
        return key != null && key.equals(UserSession.getDeviceId(context)) ? UserSession.getAccount() : key;
    }

    /**
     * Stores the user from a login answer: its fields at the top level or under "data".
     * Null, and the stored user kept, when key is empty, the answer cannot be read or holds none of
     * the user's fields (a refused login).
     */
    public static UserInfo saveUserInfo(Context context, String key, JSONObject answer) {
        if (key == null || key.length() == 0 || answer == null) {
            return null;
        }
        JSONObject data = answer.optJSONObject("data");
        JSONObject stored = new JSONObject();
        try {
            for (String name : FIELDS) {
                Object value = data != null && data.has(name) ? data.opt(name) : answer.opt(name);
                if (value != null && value != JSONObject.NULL) {
                    stored.put(name, String.valueOf(value));
                }
            }
            if (stored.length() == 0) {
                return null;
            }
            stored.put("loginTime", System.currentTimeMillis());
        } catch (JSONException e) {
            return null;
        }
        UserInfo info = new UserInfo(stored);
        new UserInfoBuilder(context).save(key, info);
        return info;
    }

    /** Changes the stored consignee address of the user under key. */
    public static void saveUserAddress(Context context, String key, String address) {
        UserInfoBuilder builder = new UserInfoBuilder(context);
        UserInfo info = builder.build(key);
        if (info == null) {
            info = new UserInfo();
        }
        info.set("consigneeAddress", address);
        builder.save(storedKey(context, key), info);
    }

    /** Reads and writes stored users. */
    public interface UserInfoRepository {
        UserInfo query(String key);

        void save(UserInfo info);
    }

    /** Looks a stored user up. */
    public interface UserInfoDao {
        UserInfo getUserInfoByAccount(String key);
    }

    public static class UserInfoDaoImpl implements UserInfoDao {
        private final UserInfoBuilder builder;

        public UserInfoDaoImpl(Context context) {
            builder = new UserInfoBuilder(context);
        }

        @Override
        public UserInfo getUserInfoByAccount(String key) {
            return builder.build(key);
        }
    }

    public static class UserInfoBuilder implements UserInfoRepository {
        private final Context context;

        public UserInfoBuilder(Context context) {
            this.context = context;
        }

        /** The user stored under key (this session's device id: its account, under which login keeps it), or null. */
        public UserInfo build(String key) {
            if (key == null) {
                return null;
            }
            String text = prefs(context).getString(storedKey(context, key), null);
            if (text == null) {
                return null;
            }
            try {
                return new UserInfo(new JSONObject(text));
            } catch (JSONException e) {
                return null;
            }
        }

        public UserInfo load(String key) {
            return build(key);
        }

        public UserInfo forDevice(String deviceId) {
            return build(deviceId);
        }

        public UserInfo getUserInfo(String key) {
            return build(key);
        }

        @Override
        public UserInfo query(String key) {
            return build(key);
        }

        /** Saves the user under its own account. */
        @Override
        public void save(UserInfo info) {
            save(info.getAccount(), info);
        }

        public void save(String key, UserInfo info) {
            if (key != null && info != null) {
                prefs(context).edit().putString(key, info.json.toString()).commit();
            }
        }
    }
}
