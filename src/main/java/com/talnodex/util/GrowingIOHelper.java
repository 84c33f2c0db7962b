/*
 * Wraps the GrowingIO analytics SDK. init starts the SDK with a channel read from UserTrackLogger,
 * and the setters store account, enterprise and user values as custom variables CS1 to CS5 through
 * GrowingIO.getInstance().
 */
package com.talnodex.util;

import android.app.Application;
import android.text.TextUtils;

import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.logutil.usertrack.UserTrackLogger;

public class GrowingIOHelper {
	public static void init(Application application) {
        // The channel is read twice: setChannel swaps an empty value for a default, while the
        // Configuration below receives the raw value.
        setChannel(UserTrackLogger.readChannel(SOSApplication.getInstance()));
		GrowingIO.startWithConfiguration(application,
                new Configuration().useID().setChannel(UserTrackLogger.readChannel(SOSApplication.getInstance()))
					.trackAllFragments());
	}

    public static void setEntCode(String code) {
        GrowingIO.getInstance().setCS2("ent_code", code);
    }
    
    public static void setAccount(String account) {
    	GrowingIO.getInstance().setCS1("account", account);
    }

    public static void setUserName(String username) {
    	GrowingIO.getInstance().setCS3("user_name", username);
    }

    public static void setEntName(String entname) {
    	GrowingIO.getInstance().setCS4("ent_name", entname);
    }

    /**
     * Demo accounts are tagged "0", all others "1".
     */
    public static void setProbation() {
        if (AppConfig.isDemoAccount()) {
            GrowingIO.getInstance().setCS5("probation", "0");
        } else {
            GrowingIO.getInstance().setCS5("probation", "1");
        }
    }

    public static void setChannel(String channelStr) {
        String channelStr2 = channelStr;
        // A null or empty channel becomes "other-market".
        if (TextUtils.isEmpty(channelStr)) {
            channelStr2 = "other-market";
        }
        GrowingIO.getInstance().setChannel(channelStr2);
    }
}
