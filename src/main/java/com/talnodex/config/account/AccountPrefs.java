package com.talnodex.config.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnodex.application.SOSApplication;

/**
 * What the user typed while registering (phone number, name, company, industry, e-mail), kept in
 * the "account_prefs" preferences so that the forms show it again until registration succeeds.
 */
public class AccountPrefs {

    private static SharedPreferences prefs() {
        return SOSApplication.getAppContext().getSharedPreferences("account_prefs", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return prefs().getString(key, "");
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getPhoneNumber() {
        return get("phone_number");
    }

    public static void savePhoneNumber(String phoneNumber) {
        put("phone_number", phoneNumber);
    }

    public static String getName() {
        return get("name");
    }

    public static void setName(String name) {
        put("name", name);
    }

    public static String getCompany() {
        return get("company");
    }

    public static void setCompany(String company) {
        put("company", company);
    }

    public static String getIndustry() {
        return get("industry");
    }

    public static void setIndustry(String industry) {
        put("industry", industry);
    }

    public static String getEmail() {
        return get("email");
    }

    public static void setEmail(String email) {
        put("email", email);
    }

    /** Forgets everything typed, after a successful registration. */
    public static void clear() {
        prefs().edit().clear().apply();
    }
}
