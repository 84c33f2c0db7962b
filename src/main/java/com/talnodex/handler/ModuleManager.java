/*
 * Supplies the list of modules shown to the user and posts group-permission settings to the
 * server. getModules initialises the shared ModuleConfig on first use, then removes a fixed set of
 * module ids. It also removes any ids the current login has stored under its own
 * "_NoDisplayModulesId" preference key. Each of the two setCircle methods starts a background
 * thread that packs loginId, entCode and one setting into a JSON string. The thread sends that
 * string as the "userImReqStr" form parameter to a URL from AppConfig, and the outcome is only
 * printed to standard output.
 */
package com.talnodex.handler;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.dao.Modules;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.util.ModuleConfig;
import com.talnodex.util.UserInfoHelper;
import com.talnodex.util.storage.PreferenceHelper;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责获取已启用的模块以及设置群组权限
 */
public class ModuleManager {

    private Context context;

    public ModuleManager(Context context) {
        this.context = context;
    }

    public ArrayList<Modules> getModules() {
        // A null ModuleConfig.data is taken to mean the config is not loaded yet, so init runs
        // before the first read and is skipped while data stays set.
        if (ModuleConfig.data == null) {
            ModuleConfig.init(context);
        }
        return filterHiddenModules(ModuleConfig.getModules());
    }

    private ArrayList<Modules> filterHiddenModules(ArrayList<Modules> modules) {
        // The key is prefixed with the login id, so each user has a separate hidden list; the ids
        // in it may be separated by any characters other than letters, digits and underscore.
        String noDisplayList = PreferenceHelper.getInstance(context).getString(UserInfoHelper.getLoginId(context) + "_NoDisplayModulesId");
        // The loop walks backwards so that remove(i) only shifts elements already visited; a
        // forward loop would skip the element after each one it removes.
        for (int i = modules.size() - 1; i >= 0; i--) {
            Modules md = modules.get(i);
            // These ids are hidden for every user regardless of the preference; getId() must not
            // return null here.
            if (md.getId().equals("202")
                    || md.getId().equals("203")
                    || md.getId().equals("201")
                    || md.getId().equals("8800")
                    || md.getId().equals("84")
                    || md.getId().equals("27")
                    || md.getId().equals("1000")
                    || md.getId().equals("53")
                    || md.getId().equals("1001")
                    || md.getId().equals("57")
                    || md.getId().equals("204")
                    || md.getId().equals("6")
                    || md.getId().equals("5")
                    || containsId(noDisplayList, md.getId())) {
                modules.remove(i);
            }
        }
        // Returns the same list object it was given, with removals made in place.
        return modules;

    }

    /**
     * Splits on runs of characters other than letters, digits and underscore and compares whole
     * tokens. For example, with "12, 5;x_1" the tokens are 12, 5 and x_1, so id 5 matches but id 1
     * does not. The list must be non-null.
     */
    public static boolean containsId(String list, String id) {
        for (String token : list.split("[^0-9A-Za-z_]+")) {
            if (token.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否加入群组权限设置
     *
     * @param authType
     */
    public void setCircleAuth(final String authType) {
        new Thread() {
            @Override
            public void run() {
                // If put throws, the exception is printed and the request is still sent with
                // whatever fields were added before it.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("loginId", UserInfoHelper.getLoginId(context));
                    jsonObject.put("authType", authType);
                    jsonObject.put("entCode", UserInfoHelper.getEntCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole JSON object travels as text in this single form parameter.
                RequestParams params = new RequestParams("userImReqStr",
                        jsonObject.toString());
                // The response is only logged; the caller gets no return value or callback, and
                // the method returns as soon as the thread starts.
                SOSApplication.getAppDataHolder().post(context, AppConfig.getCircleAuthUrl(), params,
                        new ResponseHandler2() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                System.out.println("setCircleAuthManager success");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                                System.out.println("setCircleAuthManager faild");
                            }
                        });
            }
        }.start();

    }

    /**
     * 设置选择群组权限
     *
     * @param ids
     */
    public void setCircleShare(final String ids) {
        new Thread() {
            @Override
            public void run() {
                // Builds the same request shape as setCircleAuth, but moduleIds carries the ids
                // string unchanged and the request goes to the share URL.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("loginId", UserInfoHelper.getLoginId(context));
                    jsonObject.put("moduleIds", ids);
                    jsonObject.put("entCode", UserInfoHelper.getEntCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestParams params = new RequestParams("userImReqStr",
                        jsonObject.toString());
                SOSApplication.getAppDataHolder().post(context, AppConfig.getCircleShareUrl(), params,
                        new ResponseHandler2() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                System.out.println("setCircleShareManager success");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                                System.out.println("setCircleShareManager faild");
                            }
                        });
            }
        }.start();

    }
}
