/*
 * Helpers the screens share: dp and px conversion through the context's display metrics, checks
 * for empty, numeric and phone text, and time formatting from millis or millisecond text. It also
 * builds random ids and file paths, hashes files, shrinks images in place, and posts toasts,
 * notifications and the share sheet. Nothing is cached; each method reads what it needs from the
 * given Context or the system at call time. Many public names are aliases of one worker such as
 * dip2px, formatMillis or formatDay. Time formatting here uses the device default zone, not the
 * zone DateUtil holds.
 */
package com.talnodex.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Display-unit conversion plus the small shared helpers the screens use (formatting, ids,
 * file paths, notifications, share).
 */
public class DensityUtil {

    /**
     * Eleven digits starting with 1, checked after spaces and hyphens are removed.
     */
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
    /**
     * An optional country code of 1-4 digits with "+" and a separator, an optional 3-4 digit area
     * code with hyphen, a 5-11 digit number and an optional hyphenated extension of 1-6 digits;
     * "010-12345678" matches.
     */
    private static final Pattern PHONE = Pattern.compile("^(\\+?\\d{1,4}[- ]?)?(\\d{3,4}-?)?\\d{5,11}(-\\d{1,6})?$");
    private static final String CHANNEL_ID = "talnodex_notice";
    /**
     * Upper bound in pixels for the longer side in prepareImage.
     */
    private static final int PREPARED_IMAGE_MAX_SIDE = 1280;

    // ---- density ----

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest: 10dp at density 2.75 is 27.5 + 0.5 =
        // 28. For negative values the cast truncates toward zero, so -10dp gives -27.
        return (int) (dpValue * getDisplayMetrics(context).density + 0.5f);
    }

    public static int dipToPx(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    public static int dp2px(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    public static int dpToPx(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    public static int px2dip(Context context, float pxValue) {
        // The same rounding in reverse: 28px at density 2.75 is 10.18 + 0.5, giving 10.
        return (int) (pxValue / getDisplayMetrics(context).density + 0.5f);
    }

    public static int pxToDip(Context context, float pxValue) {
        return px2dip(context, pxValue);
    }

    /** Screen width and height in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    // ---- text checks ----

    public static boolean isEmpty(String s) {
        // Whitespace-only text and the literal word "null", in any case, also count as empty.
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean isNumeric(String s) {
        if (s == null || s.trim().length() == 0) {
            return false;
        }
        try {
            // Anything Double.parseDouble accepts passes, including "1e3", "NaN" and "Infinity".
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isMobileNumber(String number) {
        // "138 0013-8000" is cleaned to 13800138000 and matches; a leading "+86" does not.
        return number != null && MOBILE.matcher(number.replace(" ", "").replace("-", "")).matches();
    }

    public static boolean isPhoneNumber(String number) {
        // Mobile numbers are tried first; the fixed-line pattern then runs on trimmed text without
        // stripping inner spaces.
        return number != null && (isMobileNumber(number) || PHONE.matcher(number.trim()).matches());
    }

    /** Whether now lies inside the day-time range "HH:mm"-"HH:mm". */
    public static boolean isInRange(String start, String end) {
        // Bounds that do not parse give false rather than an exception.
        int s = minuteOfDay(start);
        int e = minuteOfDay(end);
        if (s < 0 || e < 0) {
            return false;
        }
        // Uses the device default zone, and seconds are ignored.
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Both ends are inclusive. When start is after end the range wraps midnight, so
        // "22:00"-"06:00" holds at 23:30 and at 05:00.
        return s <= e ? now >= s && now <= e : now >= s || now <= e;
    }

    private static int minuteOfDay(String hhmm) {
        if (hhmm == null) {
            return -1;
        }
        // "8" alone counts as 08:00 (480), and a third ":ss" part is ignored.
        String[] parts = hhmm.trim().split(":");
        try {
            // Hours and minutes are not range-checked, so "25:00" gives 1500 and never matches a
            // real time.
            return Integer.parseInt(parts[0]) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- formatting ----

    public static String format(float value, int decimals) {
        // Locale.US keeps "." as the decimal separator whatever the device language;
        // format(3.14159f, 2) gives "3.14".
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    public static String formatNumber(int n) {
        // Pads 0 to 9 with one zero (7 becomes "07"); negatives and numbers from 10 up stay as
        // they are.
        return n < 10 && n >= 0 ? "0" + n : String.valueOf(n);
    }

    /** "2016-05" becomes "2016年05月". */
    public static String formatMonth(String yearMonth) {
        if (TextUtils.isEmpty(yearMonth)) {
            return "";
        }
        String[] parts = yearMonth.split("-");
        // Text without "-" is returned unchanged; a day part, as in "2016-05-03", is dropped.
        if (parts.length < 2) {
            return yearMonth;
        }
        return parts[0] + "年" + parts[1] + "月";
    }

    public static String formatHistoryMonth(String yearMonth) {
        return formatMonth(yearMonth);
    }

    public static String formatDate(long millis) {
        return formatMillis(millis, "yyyy-MM-dd");
    }

    public static String formatDate(String millis) {
        return formatText(millis, "yyyy-MM-dd");
    }

    public static String formatDay(long millis) {
        return formatMillis(millis, "MM月dd日");
    }

    public static String formatDay(String millis) {
        return formatText(millis, "MM月dd日");
    }

    public static String getDayText(long millis) {
        return formatDay(millis);
    }

    public static String getDayText(String millis) {
        return formatDay(millis);
    }

    public static String formatTime(long millis) {
        return formatMillis(millis, "HH:mm");
    }

    public static String formatTime(String millis) {
        return formatText(millis, "HH:mm");
    }

    public static String getTimeText(long millis) {
        return formatTime(millis);
    }

    public static String formatShortTime(long millis) {
        return formatMillis(millis, "MM-dd HH:mm");
    }

    public static String formatShortTime(String millis) {
        return formatText(millis, "MM-dd HH:mm");
    }

    private static String formatMillis(long millis, String pattern) {
        // A new formatter on each call, since SimpleDateFormat cannot be shared across threads; it
        // uses the device default zone.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * The String overloads take epoch milliseconds as text: empty text gives "", and non-numeric
     * text is returned as it is.
     */
    private static String formatText(String millis, String pattern) {
        if (TextUtils.isEmpty(millis)) {
            return "";
        }
        try {
            return formatMillis(Long.parseLong(millis.trim()), pattern);
        } catch (NumberFormatException e) {
            return millis;
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    // ---- ids and user ----

    public static String generateId(Context context) {
        // 32 hex characters from a random UUID; the context is not read.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateCode(Context context) {
        return generateId(context);
    }

    public static String getEmployeeCode() {
        return UserSession.getEmployeeCode();
    }

    public static String getEmployeeName() {
        return UserSession.getEmpName();
    }

    /** Name of the employee with this code in a flowEmpInfo array of {code, name, state}. */
    public static String getNameFromEmpInfo(String code, String empInfo) {
        // A missing code or array text gives "" before any parsing.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(empInfo)) {
            return "";
        }
        try {
            JSONArray array = new JSONArray(empInfo);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // The first item whose code matches wins; an item without "name" yields "" from
                // optString.
                if (item != null && code.equals(item.optString("code"))) {
                    return item.optString("name");
                }
            }
        } catch (Exception e) {
            // not a JSON array: no name
        }
        return "";
    }

    // ---- app and files ----

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getApkVersionName(Context context, String apkPath) {
        // Reads the manifest of an APK file that need not be installed; gives null when the file
        // cannot be parsed.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        return info == null ? null : info.versionName;
    }

    public static String getFileMd5(String path) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Streams in 8 KB blocks, so a large file is never held whole in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff avoids sign extension, so each byte prints as exactly two hex
                // digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, gives null instead of a digest.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // closing only
                }
            }
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether the launcher (home screen) is in front. */
    public static boolean isHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // All activities that answer the home intent, since more than one launcher can be
        // installed.
        List<ResolveInfo> homes = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            // The process name is compared with each launcher's package name.
            if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (ResolveInfo home : homes) {
                    if (home.activityInfo != null && p.processName.equals(home.activityInfo.packageName)) {
                        return true;
                    }
                }
                // The first foreground process in the list decides; if it is not a launcher the
                // answer is false without looking further.
                return false;
            }
        }
        return false;
    }

    /** A fixed file under base for the given kind, e.g. base/attendance/screenshot.jpg; its folder is made. */
    public static String buildFilePath(String base, String name) {
        // ".jpg" is always appended, and the name may hold subfolders: base "/sdcard/x" with name
        // "attendance/screenshot" gives /sdcard/x/attendance/screenshot.jpg. The same name maps to
        // the same file on every call.
        File file = new File(base, name + ".jpg");
        File dir = file.getParentFile();
        // The folder is created now, so a caller can write the file straight away.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String buildPath(String base, String name) {
        return buildFilePath(base, name);
    }

    /** A new file path for a copied image, named by device and time. */
    public static String getSavePath(String deviceId, String suffix) {
        // Unlike buildFilePath, this does not create the folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "talnodex/images");
        // The suffix is appended as given, so it must carry its own dot; null or empty means
        // ".jpg".
        String ext = TextUtils.isEmpty(suffix) ? ".jpg" : suffix;
        // Names differ as long as calls fall in different milliseconds.
        return new File(dir, deviceId + "_" + System.currentTimeMillis() + ext).getAbsolutePath();
    }

    /** Scales an image file down in place so its longer side is at most 1280px. */
    public static void prepareImage(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the size without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        // Files whose longer side is already within 1280px are left untouched.
        if (longer <= PREPARED_IMAGE_MAX_SIDE) {
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Doubles the sample size until the rounded-up longer side fits. A 4000px side tries 4000,
        // then 2000, then 1000 and stops at 4, giving about 1000px.
        while ((longer + opts.inSampleSize - 1) / opts.inSampleSize > PREPARED_IMAGE_MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        // The second decode loads the reduced pixels; a file it cannot decode is left as it is.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // The file is rewritten as JPEG at quality 85 over the same path, whatever its
            // original format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            // the original stays
        } finally {
            // The bitmap is recycled whether or not the write succeeded.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                    // closing only
                }
            }
        }
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // False both when the file does not exist and when the delete fails.
        return file.exists() && file.delete();
    }

    // ---- toast, notification, share ----

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showNotification(Context context, String title, String content, String ticker,
                                        PendingIntent intent, int icon, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder builder;
        // From API 26 a notification must name a channel, so the channel is registered before
        // building; older versions use the builder without one.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel's visible name is the title of the current notification. Registering the
            // same id again does not add a second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification on tap, and the shown time is the moment of
        // posting.
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(content).setTicker(ticker)
                .setContentIntent(intent).setAutoCancel(true).setWhen(System.currentTimeMillis());
        // A repeated id replaces the earlier notification instead of adding another.
        nm.notify(id, builder.build());
    }

    /** Opens the system share sheet with the title as subject and the text and link as body. */
    public static void share(Context context, String title, String titleUrl, String text, String url,
                             String imagePath, String imageUrl, String comment, String siteUrl) {
        StringBuilder body = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            body.append(title);
        }
        if (!TextUtils.isEmpty(text)) {
            if (body.length() > 0) {
                body.append(' ');
            }
            body.append(text);
        }
        // The link prefers url, then titleUrl, then siteUrl.
        String link = !TextUtils.isEmpty(url) ? url : !TextUtils.isEmpty(titleUrl) ? titleUrl : siteUrl;
        if (!TextUtils.isEmpty(link)) {
            // The link goes after the title and text, separated by a space.
            body.append(' ').append(link);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        // Trimming drops the leading space left when the link is the only part.
        intent.putExtra(Intent.EXTRA_TEXT, body.toString().trim());
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK lets the share sheet start from a context that is not an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
