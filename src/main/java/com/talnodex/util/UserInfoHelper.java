package com.talnodex.util;

import android.content.Context;

/** The signed-in user's ids, as kept by UserSession. */
public class UserInfoHelper {

    public static String getLoginId(Context context) {
        return UserSession.getLoginId(context);
    }

    public static String getEntCode() {
        return UserSession.getEntCode();
    }
}
