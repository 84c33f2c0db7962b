package com.talnodex.user.register;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnodex.config.Config;

import java.security.MessageDigest;
import java.util.List;

/**
 * Image URLs from the server's relative paths, the password encoding sent at login and
 * registration, input checks of the registration screens, and the kick-out state.
 */
public class ImageUrlHelper {

    /** Set while the account is being kicked out; the loading screen then stays where it is. */
    public static volatile boolean kickingOut = false;

    /**
     * A server-relative path becomes a full URL under the server address; empty stays empty,
     * and a path that already has a scheme (http://, file://, drawable:...) is kept.
     */
    public static String getImageUrl(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.contains("://") || path.startsWith("drawable:")) {
            return path;
        }
        String base = Config.getPhotoUrl();
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    public static String getFullUrl(String path) {
        return getImageUrl(path);
    }

    public static String getAbsoluteUrl(String path) {
        return getImageUrl(path);
    }

    public static String getAbsPath(String path) {
        return getImageUrl(path);
    }

    public static String completeUrl(String path) {
        return getImageUrl(path);
    }

    public static String buildImageUrl(String path) {
        return getImageUrl(path);
    }

    public static String toDisplayUrl(String path) {
        return getImageUrl(path);
    }

    public static String toFullImageUrl(String path) {
        return getImageUrl(path);
    }

    public static String toFullUrl(String path) {
        return getImageUrl(path);
    }

    public static String wrapUrl(String path) {
        return getImageUrl(path);
    }

    /** The password as sent to the server: the lower-case hex MD5 of its UTF-8 bytes. */
    public static String encodePassword(String password) {
        if (password == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** Whether no screen of this app is in the foreground. */
    public static boolean isInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return true;
    }

    /** Display options with the given placeholder for loading, empty and failed images. */
    public static DisplayImageOptions getDefaultOptions(int placeholderRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderRes)
                .showImageForEmptyUri(placeholderRes)
                .showImageOnFail(placeholderRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
