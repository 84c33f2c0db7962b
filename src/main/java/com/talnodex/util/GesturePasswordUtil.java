/*
 * Keeps the lock-screen state and routes to the app's entry screen. Gesture settings (started
 * flag, enabled flag, pattern, freeze start, failed count) live in the single UserSession
 * preferences store. Password-failure state is kept in a separate private preferences file for
 * each account. Both freeze checks compare a stored start time with the current clock against a
 * window of 600000 ms (ten minutes). Only the password check also clears its own state once the
 * window has passed. openEntryScreen picks the loading, main or welcome screen from AppConfig's
 * login state.
 */
package com.talnodex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.config.AppConfig;
import com.talnodex.log.Logger;
import com.talnodex.service.LoginService;
import com.talnodex.userdefined.welcome.MainWelcomeActivity;

public class GesturePasswordUtil {

	private final String gestureStartKey = "GESTURE_PASSWORD_START";
	private final String gestureEnableKey = "GESTURE_PASSWORD_ENABLE";
	private final String gesturePasswordKey = "GESTURE_PASSWORD";
	private final String gestureFreezeTimeKey = "GESTURE_PASSWORD_FREEZE_TIME";
	private final String gestureFailedCountKey = "GESTURE_PASSWORD_FAILED_COUNT";
	private final String passwordFailedCountKey = "PASSWORD_FAILED_COUNT";
	private final String passwordFreezeTimeKey = "PASSWORD_FREEZE_TIME";

	/**
	 * The context argument is ignored: every gesture key goes to the one UserSession store, shared
	 * by all accounts.
	 */
	private SharedPreferences getPrefs(Context context) {
		return UserSession.getPreferences();
	}
	
	/**
	 * Each account gets its own private file named account + "_session", e.g. "u1_session", so one
	 * account's freeze does not lock another.
	 */
	private SharedPreferences getSessionPrefs(String account, Context context){
		return context.getSharedPreferences(account + "_session",
				Context.MODE_PRIVATE);
	}


	public void markGestureStarted(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// The flag is stored as the string "true" rather than a boolean, and commit() writes it
		// synchronously before returning.
		prefs.edit().putString(gestureStartKey, "true").commit();
	}

	public boolean isGestureStarted(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// An unset key reads as "", so the check is false until markGestureStarted has run.
		String value = prefs.getString(gestureStartKey, "");
		return value.equals("true");
	}

	public void setGesturePassword(Context context, String password) {
		SharedPreferences prefs = getPrefs(context);
		prefs.edit().putString(gesturePasswordKey, password).commit();
	}

	public String getGesturePassword(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// Returns "" when no pattern has been saved.
		String value = prefs.getString(gesturePasswordKey, "");
		return value;
	}

	public void setFreezeTime(Context context, long freezeTime) {
		SharedPreferences prefs = getPrefs(context);
		prefs.edit().putLong(gestureFreezeTimeKey, freezeTime).commit();
	}

	public long getFreezeTime(Context context) {
		SharedPreferences prefs = getPrefs(context);
		long value = prefs.getLong(gestureFreezeTimeKey, 0);
		return value;
	}

	public boolean isGestureFrozen(Context context) {
		// The check is frozen while less than 600000 ms has passed since the stored start. If
		// frozen at T, a check at T+300000 gives true and one at T+600000 gives false. The default
		// 0 gives a huge difference, so it is not frozen. Unlike isPasswordFrozen, expiry here
		// clears nothing.
		long freezeStartTime = getFreezeTime(context);
		long currentTime = System.currentTimeMillis();
		System.out.println(currentTime - freezeStartTime);
		if (currentTime - freezeStartTime < 600000L) {
			return true;
		} else {
			return false;
		}
	}

	public void setGestureFailedCount(Context context, int counts) {
		SharedPreferences prefs = getPrefs(context);
		prefs.edit().putInt(gestureFailedCountKey, counts).commit();
	}

	public int getGestureFailedCount(Context context) {
		SharedPreferences prefs = getPrefs(context);
		int value = prefs.getInt(gestureFailedCountKey, 0);
		return value;
	}

	public void resetGestureState(Context context) {
		// A freeze time of 0 makes isGestureFrozen false at once, and the failure count starts
		// again from zero.
		setFreezeTime(context, 0);
		setGestureFailedCount(context, 0);
	}

	public void setGestureEnabled(Context context, boolean enable) {
		getPrefs(context).edit().putString(gestureEnableKey, String.valueOf(enable))
				.commit();
	}

	public boolean isGestureEnabled(Context context) {
		// A missing key defaults to "true", so the gesture lock counts as enabled until
		// setGestureEnabled(false) is stored.
		String value = getPrefs(context).getString(gestureEnableKey, "true");
		return value.equals("true");
	}

	public void openEntryScreen(Activity activity) {
		if (AppConfig.isLoggedIn()) {
			// When data still needs loading, only LoadingActivity starts; LoginService is started
			// only on the direct path to the main screen.
			if (AppConfig.needsDataLoading()) {
				activity.startActivity(new Intent(activity,LoadingActivity.class));
				return;
			} else {
				startAccountService(activity);
				activity.startActivity(new Intent(activity,MainFragmentActivity.class));
				return;
			}
		} else {
			Logger.warn("GesturePasswordUtil", "to start welcome");
			Intent intent = new Intent(activity,MainWelcomeActivity.class);
			// NEW_TASK together with CLEAR_TASK empties the current task, so the welcome screen
			// becomes its only activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			return;
		}
	}
	
	private void startAccountService(Activity activity){
		Logger.info("GesturePasswordUtil", "startAccountService form " + activity);
		Intent intent = new Intent(activity, LoginService.class);
		activity.startService(intent);
	}

	public void recordPasswordFailure(String account, Context context,
			int timeLeft) {
		// The third argument is stored as the failed count itself, not added to the old value, so
		// callers pass the running total. A value of 5 or more stamps the freeze start with the
		// current time: passing 5 at time T freezes the account until T+600000.
		SharedPreferences prefs = getSessionPrefs(account, context);
		prefs.edit().putInt(passwordFailedCountKey, timeLeft).commit();
		if (timeLeft >= 5) {
			setPasswordFreezeTime(account, context, System.currentTimeMillis());
		}
	}
	
	public int getPasswordFailedCount(String account, Context context){
		SharedPreferences prefs = getSessionPrefs(account, context);
		int count = prefs.getInt(passwordFailedCountKey, 0);
		return count;
	}

	public void setPasswordFreezeTime(String account, Context context,
			long freezeTime) {
		SharedPreferences prefs = getSessionPrefs(account, context);
		prefs.edit().putLong(passwordFreezeTimeKey, freezeTime).commit();
	}

	public long getPasswordFreezeTime(String account, Context context) {
		SharedPreferences prefs = getSessionPrefs(account, context);
		long time = prefs.getLong(passwordFreezeTimeKey, 0);
		return time;
	}

	public boolean isPasswordFrozen(String account, Context context) {
		long freezeStartTime = getPasswordFreezeTime(account, context);
		long currentTime = System.currentTimeMillis();
		System.out.println(currentTime - freezeStartTime);
		// The window is the same as for the gesture. Once it has expired and the count is still 5
		// or more, the state is reset, so the next failure counts from zero instead of freezing
		// again at once.
		if (currentTime - freezeStartTime < 600000L) {
			return true;
		} else {
			if (getPasswordFailedCount(account, context) >= 5) {
				resetPasswordState(account, context);
			}
			return false;
		}
	}

	public void resetPasswordState(String account, Context context) {
		// A count of 0 stays below 5, so this call stamps no freeze. The following freeze time of
		// -1 makes the elapsed time exceed the window, so the account reads as not frozen.
		recordPasswordFailure(account, context, 0);
		setPasswordFreezeTime(account, context, -1L);
	}

}
