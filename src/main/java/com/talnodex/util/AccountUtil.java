package com.talnodex.util;

import android.content.Context;

import com.talnodex.user.UserInfo;

/**
 * The signed-in account's identifiers.
 */
public class AccountUtil {

    /** The key the signed-in user is stored under. */
    public static String getAccountId(Context context) {
        return UserSession.getLoginId(context);
    }

    public static String getAccount(Context context) {
        return UserSession.getAccount(context);
    }

    /** The employee code of the signed-in user, "" when unknown. */
    public static String getAccountCode(Context context) {
        UserInfo info = new UserInfo.UserInfoBuilder(context).build(UserSession.getLoginId(context));
        if (info == null || info.getEmpCode() == null) {
            return "";
        }
        return info.getEmpCode();
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }
}
