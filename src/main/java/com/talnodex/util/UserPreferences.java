package com.talnodex.util;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;

/**
 * Read access to stored session values under the names some screens use; the values are the
 * ones UserSession and PersistentSharedConfig keep.
 */
public class UserPreferences {

    /** The server host saved by the welcome screen, "" when none. */
    public static String getServerHost() {
        return UserSession.getDefaultServerHost();
    }

    public static String getImAccount() {
        return UserSession.getImAccount();
    }

    public static String getOfficialAccount() {
        return UserSession.getOfficialAccount();
    }

    public static String getOrgCode() {
        return UserSession.getDptCode();
    }

    public static String getUid() {
        return UserSession.getLoginId();
    }

    public static boolean isKickedOut() {
        return PersistentSharedConfig.LoginConfig.isKickedOut();
    }

    public static void setKickedOut(boolean kicked) {
        PersistentSharedConfig.LoginConfig.setKickedOut(kicked);
    }

    public static String getKickOutMessage() {
        return PersistentSharedConfig.LoginConfig.getKickedOutMsg();
    }
}
