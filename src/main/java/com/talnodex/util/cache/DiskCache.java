/*
 * Stores Java-serialized objects as files, one per key, in a "talnodex" folder under the app cache
 * directory, and decides whether a stored file is still fresh. NetClient derives the key from a
 * URL with hashKey, picks an expiry code with getExpiry and asks loadIfFresh for a hit. On a miss
 * it writes the network result back with writeFileAsync. Freshness comes only from each file's
 * last-modified time compared with the expiry code; there is no index or metadata file. Every
 * method shares the directory path held in the static cacheDir.
 */
package com.talnodex.util.cache;

import android.text.TextUtils;

import com.talnodex.application.SOSApplication;
import com.talnodex.util.DateUtil;
import com.talnodex.util.NetworkUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内层缓存（硬盘缓存）
 */
public class DiskCache {
    /**
     * Set lazily by getCacheDir; once it is non-empty it is never recomputed.
     */
    private static String cacheDir; // 缓存地址

    /**
     * 保存json类型的缓存 （更新多个key的数据）
     *
     * @param entries
     */
    public static void saveJsonEntries(JSONObject entries) {
        // Each key becomes a file name, and its value, read as a string, is the object written,
        // synchronously. A JSONException ends the loop, so keys after the failing one are not
        // saved.
        try {
            for (Iterator<String> iterator = entries.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (entries.has(key)) {
                    DiskCache.writeFile(entries.getString(key), key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取缓存文件目录
     *
     * @return
     */
    public static String getCacheDir() {
        if (TextUtils.isEmpty(cacheDir)) {
            // The cache root is the app cache directory plus "/talnodex". It is created on first use.
            cacheDir = SOSApplication.getAppContext().getCacheDir().getPath() + "/talnodex"; // 区分目录
            if (!new File(cacheDir).exists()) {
                new File(cacheDir).mkdirs();
            }
        }

        return cacheDir;
    }

    /**
     * @return 返回超时时间， ＝-1：不更新缓存到磁盘；＝-2：满足日期条件时更新缓存到磁盘，同一周期内不过期；
     * 0：缓存信息直接更新到硬盘，当前缓存立即过期（下一次不判断缓存过期直接从网络获取）；
     * >0：当前信息更新到硬盘内，缓存在当前时间的X毫秒内过期，过期后如果网络ok，重新从网络获取；
     */
    public static long getExpiry(String key) {
        // The table is rebuilt on every call. Example: "syncDaily" gives 3,600,000 ms (one hour)
        // and "report_visit" gives -2. Any other key, null included, falls through to -1.
        Map<String, Long> expiryMap = new HashMap<>();
        expiryMap.put("syncDaily", 60 * 60 * 1000L);
        expiryMap.put("report_visit", -2L);
        Long i = expiryMap.get(key);
        if (i != null) {
            return i;
        }
        return -1L;
    }

    /**
     * 判断缓存是否有没有
     *
     * @param key
     * @return
     */
    public static boolean exists(String key) {
        File file = new File(getCacheDir(), key);

        return file.exists();
    }

    /**
     * 如果未失效，返回一个Serializable实体
     *
     * @param key
     * @param expiry : 缓存过期时间
     * @param extra
     */
    public static Serializable loadIfFresh(String key, long expiry, String extra) {
        Serializable cache = null;

        // 如果未联网
        if (!NetworkUtil2.isNetworkAvailable(SOSApplication.getAppContext()) && exists(key)) {
            cache = DiskCache.readFile(key);
        } else if (exists(key) && !isStale(key, expiry, extra)) {
            cache = DiskCache.readFile(key);
        }

        return cache;
    }

    /**
     * A file is stale when it is missing, or when it passes neither test: not (-2 and written in
     * the same period as now), and not (positive expiry and younger than expiry). Traced: -2 goes
     * stale only once DateUtil.isSamePeriod reports a new period. With 3,600,000 and a file
     * written two hours ago, 7,200,000 > 3,600,000, so it is stale. 0 and -1 are always stale.
     */
    public static boolean isStale(String key, long expiry, String extra) {
        File f = new File(getCacheDir(), key);
        // -2：同一周期内不过期；>0：超过expiry毫秒后过期；其余值立即过期
        if (!f.exists() || (expiry != -2L || !DateUtil.isSamePeriod(System.currentTimeMillis(), f.lastModified()))
                && (expiry <= 0 || (System.currentTimeMillis() - f.lastModified() > expiry))) {
            return true;
        }

        return false;
    }

    // 读文件
    public static Serializable readFile(String file) {
        // Returns the deserialized object, or null when the file is absent or cannot be read. Any
        // failure other than FileNotFoundException, such as a corrupt stream or a class that no
        // longer matches, deletes the file. The next lookup then misses and refetches instead of
        // failing again.
        File f = null;

        ObjectInputStream is = null;
        FileInputStream fis = null;

        try {
            if (DiskCache.exists(file)) {
                f = new File(getCacheDir(), file);
                fis = new FileInputStream(f);
                is = new ObjectInputStream(fis);
                return (Serializable) is.readObject();
            }
        } catch (FileNotFoundException e) {
            // pass NOP
        } catch (Exception e) {
            e.printStackTrace();
            if (f != null) {
                f.delete();
            }
        } finally {
            // Closing is best-effort. Exceptions from close are swallowed, including the one
            // raised when a stream was never opened, so they cannot replace the value returned
            // above.
            try {
                is.close();
            } catch (Exception e) {
            }

            try {
                fis.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Two URLs with the same String.hashCode map to the same file. A negative hash gives a name
     * such as "-42cache".
     */
    public static String hashKey(String str) {
        return str.hashCode() + "cache";
    }

    public static void clearCache() {
        // Deletion runs on its own thread and the method returns at once, so files may still exist
        // right after the call. Only direct children are deleted, and File.delete does not remove
        // a non-empty subdirectory.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File cacheFile = new File(getCacheDir());
                if (cacheFile != null && cacheFile.isDirectory()) {
                    try {
                        File[] files = cacheFile.listFiles();
                        for (File f : files) {
                            f.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // 写入文件
    public static void writeFile(Serializable obj, String file) {
        ObjectOutputStream os = null;
        FileOutputStream fos = null;

        try {
            // The directory is checked again because cacheDir is computed only once, and the
            // folder could have been removed since then.
            File f = new File(getCacheDir());
            if (!f.exists()) {
                f.mkdirs();
            }
            f = new File(getCacheDir(), file);
            fos = new FileOutputStream(f, false); // 覆盖原有文件
            os = new ObjectOutputStream(fos);
            // Errors are printed and not rethrown, so callers cannot tell whether the write
            // happened.
            os.writeObject(obj);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Exception e) {
            }

            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same steps as writeFile, run on a new thread. obj is serialized when that thread runs, so
     * changes made to it after this call may end up in the file. Each call starts its own thread,
     * so two writes to one key race, and whichever finishes last wins.
     */
    public static void writeFileAsync(final Serializable obj, final String file) {
        // write to disk on a separate thread to avoid blocking the ui thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                ObjectOutputStream os = null;
                FileOutputStream fos = null;

                try {
                    File f = new File(getCacheDir());
                    if (!f.exists())
                        f.mkdirs();
                    f = new File(getCacheDir(), file);
                    fos = new FileOutputStream(f, false); // 覆盖原有文件
                    os = new ObjectOutputStream(fos);
                    os.writeObject(obj);
                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }

                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

}
