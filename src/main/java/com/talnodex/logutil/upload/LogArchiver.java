/*
 * Collects recent log files from one or more directories, zips each directory's files into parts
 * of about 256 KB, and hands the upload to LogUploader. groupRecentFiles builds a
 * directory-to-files map with listRecentFiles. zipGroups turns each non-empty entry into ZipPart
 * records through zipInParts, and addFileToZip streams each file into the open archive. The entry
 * points choose the upload name and temp directory: startUploadAll runs uploadLogs on a new thread
 * over every Logger directory. uploadUserTrack runs on the caller's thread against the user-track
 * directory and the alternate URL.
 */
package com.talnodex.logutil.upload;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.UserTrackLogger;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogArchiver {

    /**
     * Never returns null. Without an IMEI the app's own device id (DeviceInfo) is returned.
     */
    private static String getImeiOrDeviceId(Context context) {

        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String imei = mTelephonyMgr.getDeviceId();
        // A null IMEI falls back to DeviceInfo's id.
        if (imei == null) {
            imei = DeviceInfo.getDeviceId(context);
        }
        return imei;
    }

    public static void uploadUserTrack(Context context, UploadListener listener) {
        String srcDir = UserTrackLogger.getLogDir();
        String tmpLogDir = Logger.getLogDir() + File.separator + "usertracktmp";
        String deviceId = getImeiOrDeviceId(context);
        final String userId = UserSession.getUserId(context);
        String logUploadName;
        // A signed-in user id names the upload; an empty or null id falls back to the device id.
        if (!TextUtils.isEmpty(userId)) {
            logUploadName = userId;
        } else {
            logUploadName = deviceId;
        }
        LogUploader logUploader = new LogUploader(logUploadName, tmpLogDir, context);
        logUploader.setUseAltUrl(true);
        // reset is false, so Logger is not flushed before these files are gathered.
        logUploader.uploadLogsFor(srcDir, listener, false);
    }

    public static LogUploader startUploadAll(Context context, final UploadListener listener) {
        String deviceId = getImeiOrDeviceId(context);
        // uploadLogs empties this directory before zipping, so it should hold only generated zips.
        String tmpLogDir = Logger.getLogDir() + File.separator + "tmp";
        final LogUploader uploader = new LogUploader(deviceId, tmpLogDir, context);
        final List<String> logDirs = Logger.getLogDirs();

        Thread uploadThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs off the caller's thread because listing, zipping and starting the first
                // request all happen synchronously inside uploadLogs.
                uploader.uploadLogs(logDirs, listener, true);
            }
        });
        uploadThread.start();
        // Returned at once, before zipping finishes, so the caller holds the uploader while the
        // work proceeds.
        return uploader;
    }

    /**
     * 按日志目录分别压缩，zip文件名以 android_前缀_目录名 开头
     */
    public static List<ZipPart> zipGroups(Map<String, List<File>> fileMap, String tempPath, String prefix) {
        Iterator<Map.Entry<String, List<File>>> iter = fileMap.entrySet().iterator();
        List<ZipPart> zipList = new ArrayList<>();
        while (iter.hasNext()) {
            Map.Entry<String, List<File>> entry = iter.next();
            List<File> files = entry.getValue();
            // Directories with no recent files yield no zip.
            if (files.size() > 0) {
                String dirPath = entry.getKey();
                File dir = new File(dirPath);
                // For example, prefix abc and directory /logs/net give zip names starting
                // android_abc_net_.
                String zipPrefix = "android_" + prefix + "_" + dir.getName();
                List<ZipPart> subZipList = zipInParts(files, tempPath, zipPrefix);
                // A null result means a file in that group could not be zipped; that group is
                // dropped while the others continue.
                if (subZipList != null) {
                    zipList.addAll(subZipList);
                }
            }
        }
        return zipList;
    }

    /**
     * 根据参数中的日志目录从日志目录中收集出日志 日志的作用是 日志目录:30天内的日志文件数组
     */
    public static Map<String, List<File>> groupRecentFiles(List<String> logDirs) {
        Map<String, List<File>> map = new HashMap<>();
        // A directory path listed twice maps to one key, and the later listing replaces the
        // earlier one.
        for (int i = 0; i < logDirs.size(); i++) {
            String logDir = logDirs.get(i);
            List<File> list = listRecentFiles(logDir);
            map.put(logDir, list);
        }
        return map;
    }

    /**
     * 从日志目录中查询出来30天内的文件列表
     */
    public static List<File> listRecentFiles(String logDir) {
        List<File> fileList = new ArrayList<>();
        final File dir = new File(logDir);
        // listFiles returns null for a missing or unreadable directory, which yields an empty
        // list.
        File[] files = dir.listFiles();
        if (files != null) {
            Calendar deleteBefore = Calendar.getInstance();
            deleteBefore.setTime(new Date());
            deleteBefore.set(Calendar.HOUR_OF_DAY, 0);
            deleteBefore.set(Calendar.MINUTE, 0);
            deleteBefore.set(Calendar.SECOND, 0);
            deleteBefore.set(Calendar.MILLISECOND, 0);
            // The cutoff is midnight 29 days before today, so files from today and the 29 previous
            // days count. after() is strict, so a file stamped exactly at that midnight is left
            // out.
            deleteBefore.add(Calendar.DAY_OF_MONTH, -29);
            Calendar fileTime = Calendar.getInstance();

            for (File file : files) {
                // Subdirectories are skipped, not descended into.
                if (file.isFile()) {
                    fileTime.setTimeInMillis(file.lastModified());
                    if (fileTime.after(deleteBefore)) {
                        fileList.add(file);
                    }
                }
            }
        }
        return fileList;
    }

    public static void deleteFilesIn(String logDir) {

        final File dir = new File(logDir);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct files are removed; a non-empty subdirectory fails to delete and is
                // left in place.
                file.delete();
            }
        }
    }

    private static String buildZipName(String prefix) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // Names carry the creation time to the millisecond after the prefix.
        String dateName = formatter.format(new Date());
        return prefix + "_" + dateName + ".zip";
    }

    private static ZipOutputStream openZipStream(String file) {
        ZipOutputStream zipStream = null;
        try {
            // Failure to create the file returns null instead of throwing; addFileToZip then fails
            // on the null stream and the group is abandoned.
            CheckedOutputStream checkedOutputStream = new CheckedOutputStream(new FileOutputStream(file), new CRC32());
            zipStream = new ZipOutputStream(checkedOutputStream);
        } catch (Exception e) {
            // 打开失败时返回null
        }
        return zipStream;
    }

    private static List<ZipPart> zipInParts(List<File> sourceFiles, String destDir, String zipPrefix) {
        List<ZipPart> zipList = new ArrayList<>();
        String zipFile = destDir + File.separator + buildZipName(zipPrefix);
        ZipOutputStream zipStream = openZipStream(zipFile);
        List<File> sources = new ArrayList<>();
        for (File file : sourceFiles) {
            if (!addFileToZip(file, zipStream)) {
                return null;
            } else {
                sources.add(file);
                File tempFile = new File(zipFile);
                // The on-disk size is checked only after a whole file is added, so a part closes
                // once it passes 256 KB (262144 bytes) and may end larger.
                if (tempFile.exists() && tempFile.length() > 262144L) {//分段压缩文件，当单个压缩文件大小超过256KB时
                    try {
                        zipStream.closeEntry();
                        zipStream.close();
                        zipList.add(new ZipPart(tempFile, sources));
                        Logger.info("LogUploadUtil", "压缩文件" + tempFile.getName() + "完成");
                        //一个zip文件完成以后，重新开新的zip文件
                        zipFile = destDir + File.separator + buildZipName(zipPrefix);
                        zipStream = openZipStream(zipFile);
                        // Each part keeps its own source list, so deleting a part removes only the
                        // logs packed inside it.
                        sources = new ArrayList<>();
                    } catch (Exception e) {
                        return null;
                    }

                }

            }
        }
        // Only a part that received files is closed and recorded.
        if (sources.size() > 0) {
            if (zipStream != null) {
                try {
                    zipStream.closeEntry();
                    zipStream.close();
                    File tempFile = new File(zipFile);
                    zipList.add(new ZipPart(tempFile, sources));
                    Logger.info("LogUploadUtil", "压缩文件" + tempFile.getName() + "完成");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return zipList;
    }

    private static boolean addFileToZip(File file,
                                        ZipOutputStream zipStream) {
        byte[] bufs = new byte[1024];

        try {
            // Entries use the bare file name, without directories.
            ZipEntry zipEntry = new ZipEntry(file.getName());
            zipStream.putNextEntry(zipEntry);
            BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file));
            try {
                int sum = 0;
                while ((sum = bi.read(bufs, 0, bufs.length)) != -1) {
                    zipStream.write(bufs, 0, sum);
                }
            } finally {
                bi.close();
            }
            zipStream.flush();
            return true;
        } catch (Exception e) {
            // On any failure the shared stream is closed, and zipInParts returns null right after
            // instead of reusing it.
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }
}
