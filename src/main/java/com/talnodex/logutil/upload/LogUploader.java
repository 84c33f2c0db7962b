/*
 * Uploads zipped log parts one HTTP request at a time. uploadLogs clears the temp directory,
 * gathers recent files, optionally flushes Logger, zips the files through LogArchiver and creates
 * an UploadTask, which is the response handler for its own requests. Each success deletes that
 * part's zip and source logs and posts the next part; a failure deletes the remaining zips and
 * stops. The cancelled flag is checked before zipping, before the first request, on each progress
 * callback and on each response, and leads to onCancel on the listener.
 */
package com.talnodex.logutil.upload;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class LogUploader {

    private boolean cancelled = false;
    /**
     * Picks the user-track upload URL instead of the log URL; read each time a part is posted.
     */
    private boolean useAltUrl = false;
    private Context context;
    private String deviceId;
    private String logDir;
    private UploadTask currentTask;

    public LogUploader(String deviceId, String logDir, Context context) {
        this.deviceId = deviceId;
        this.logDir = logDir;
        File tmpDir = new File(logDir);
        if (!tmpDir.exists()) {
            // mkdir creates only the last level, so the parent log directory must already exist.
            tmpDir.mkdir();
        }
        this.context = context;
    }

    public void setUseAltUrl(boolean useAltUrl) {
        this.useAltUrl = useAltUrl;
    }

    private String getUploadUrl() {
        return useAltUrl ? AppConfig.getUserTrackUploadUrl() : AppConfig.getLogUploadUrl();
    }

    public void uploadLogsFor(String srcDir, UploadListener listener, boolean reset) {

        List<String> dirList = new ArrayList<String>();
        dirList.add(srcDir);
        uploadLogs(dirList, listener, reset);
    }

    public void uploadLogs(List<String> srcDir, UploadListener listener, boolean reset) {

        // delete old zips
        LogArchiver.deleteFilesIn(logDir);

        Map<String, List<File>> fileMap = LogArchiver.groupRecentFiles(srcDir);
        if (reset) {
            Logger.flush();
        }

        if (cancelled) {
            listener.onCancel();
            return;
        }
        // 压缩好文件以后 调用
        List<ZipPart> zipFiles = LogArchiver.zipGroups(fileMap, this.logDir, this.deviceId);

        // An empty result covers both having no recent files and every group failing to zip; both
        // report onNoLogs.
        if (zipFiles.size() > 0) {
            startUpload(zipFiles, listener);
        } else {
            listener.onNoLogs();
        }

    }

    private void startUpload(List<ZipPart> files, UploadListener listener) {
        if (files.size() == 0) {
            return;
        }
        // Only the most recent task is kept in currentTask.
        currentTask = new UploadTask(listener, files, deviceId);
        currentTask.start();
    }

    class UploadTask extends ResponseHandler2 {

        @Override
        public boolean isDemo() {

            return false;
        }

        private UploadListener listener;
        private int partIndex;
        private List<ZipPart> parts;
        private HttpClient client;
        private long totalBytes;
        private long uploadedBytes;
        private String deviceId;
        private RequestHandle request;

        public UploadTask(UploadListener listener, List<ZipPart> zipParts, String deviceId) {
            this.client = SOSApplication.getAppDataHolder();
            this.listener = listener;
            this.parts = zipParts;
            // The sum of all zip sizes, measured once before any part is deleted, so progress
            // keeps a fixed denominator.
            this.totalBytes = totalSize();
            this.uploadedBytes = 0;
            this.deviceId = deviceId;
        }

        private long totalSize() {
            long result = 0;
            for (ZipPart part : parts) {
                result += part.file.length();
            }
            return result;
        }

        public void start() {

            if (cancelled) {
                listener.onCancel();
                return;
            }
            partIndex = 0;
            try {
                uploadCurrentPart();
            } catch (Exception e) {
                listener.onError();
            }

        }

        // 上传当前分段
        public void uploadCurrentPart() throws FileNotFoundException {
            // partIndex selects the part; start sets it to 0 and onSuccess advances it.
            ZipPart part = parts.get(partIndex);
            Logger.info("LogUploader", "开始上传" + part.file.getName());
            RequestParams params = buildParams(part.file);
            String url = getUploadUrl() + "?deviceId=" + deviceId;
            Logger.info("LogUploader", "url:" + url + ",param:" + params.toString());
            // The request handle is kept so cancelUpload can abort the request in flight.
            request = client.post(context, url, params, this);// 保存下来上传动作的引用
        }

        public void cancelUpload() {
            if (request != null) {
                request.cancel(true);
            }
            deleteParts();
            listener.onCancel();
        }

        // 删除所有临时生成的zip文件
        private void deleteParts() {
            // Only zips are removed, so source logs of unsent parts stay on disk; zips already
            // deleted after a successful upload are skipped by the exists check.
            for (ZipPart part : parts) {
                if (part.file.exists()) {
                    part.file.delete();
                }
            }
        }

        private RequestParams buildParams(File file) throws FileNotFoundException {
            RequestParams params = new RequestParams();
            params.setForceMultipart(true);
            // Strips these keys if present so the body carries only the file; the device id is
            // sent in the query string instead.
            params.remove("deviceId");
            params.remove("channel");
            params.remove("version");
            params.remove("tid");
            params.put("file", file);
            return params;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable exception) {
            StringBuilder debugInfo = new StringBuilder();
            debugInfo.append("上传失败:");
            debugInfo
                    .append("statusCode:" + statusCode + " response:" + responseString + " exception:" + exception.getMessage());
            Logger.info("LogUploader", debugInfo.toString());
            // One failed part ends the whole run; later parts are not attempted.
            deleteParts();
            Logger.info("LogUploader", "删除临时生成的zip文件");
            if (cancelled) {
                listener.onCancel();
            } else {
                listener.onFailure();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            StringBuilder debugInfo = new StringBuilder();

            debugInfo.append("statusCode:" + statusCode + " response:" + response);
            Logger.info("LogUploader", debugInfo.toString());

            ZipPart part = parts.get(partIndex);
            Logger.info("LogUploader", "上传" + part.file.getName() + "完成");
            long partSize = part.file.length();
            // Deletes both this part's zip and the log files packed into it, so uploaded logs are
            // not sent again.
            part.delete();
            Logger.info("LogUploader", "删除临时生成的zip文件和已上传的log文件");
            if (cancelled) {
                deleteParts();
                listener.onCancel();
            } else {
                // The last index reports success; otherwise the next part starts from this
                // callback.
                if (partIndex >= parts.size() - 1) {
                    listener.onSuccess();
                } else {
                    partIndex++;
                    // Counts completed parts, so progress for the next part is offset by them.
                    uploadedBytes += partSize;
                    try {
                        uploadCurrentPart();
                    } catch (Exception e) {
                        listener.onError();
                    }
                }
            }
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {

            if (cancelled) {

                cancelUpload();
            } else {
                // Callbacks whose written count exceeds the reported total are dropped.
                if (bytesWritten <= totalSize) {
                    // For example, parts of 100 and 200 bytes give totalBytes 300, and 50 bytes
                    // into the second part reports 150 of 300. The clamp keeps the reported value
                    // at or below the total.
                    long bytes = uploadedBytes + bytesWritten;
                    if (bytes >= totalBytes) {
                        bytes = totalBytes;
                    }

                    listener.onProgress(bytes, totalBytes);
                }
            }
        }

    }

}
