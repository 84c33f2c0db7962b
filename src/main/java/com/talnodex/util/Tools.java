package com.talnodex.util;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;

/** Small helpers of the older screens: ids, dp, numbers, files and APK versions. */
public class Tools {

    /** A new unique code for a locally created record. */
    public static String getCode(Context context) {
        return DensityUtil.generateId(context);
    }

    public static String getId(Context context) {
        return DensityUtil.generateId(context);
    }

    public static int dip2px(Context context, float dp) {
        return DensityUtil.dip2px(context, dp);
    }

    public static boolean isNumeric(String s) {
        return DensityUtil.isNumeric(s);
    }

    public static String getApkVersion(Context context, String apkPath) {
        return DensityUtil.getApkVersionName(context, apkPath);
    }

    public static String getMd5ByFile(String path) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        return DensityUtil.getFileMd5(path);
    }

    /** value rounded half-up to the given number of decimals. */
    public static float getFloatRound(float value, int decimals) {
        return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /** Deletes everything inside the folder (the folder stays). */
    public static void delAllFile(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                delAllFile(f.getAbsolutePath());
            }
            f.delete();
        }
    }

    /** The file's length in bytes, 0 when it does not exist. */
    public static long getFileSize(String path) {
        File f = new File(path);
        return f.isFile() ? f.length() : 0L;
    }
}
