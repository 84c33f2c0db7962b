package com.talnodex.http;

import android.content.Context;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Form fields and files of one request. A new instance starts with the common fields of every
 * request ({@link AppInfo#getCommonParams(Context)}). Files are sent in a multipart body; without
 * files the fields are sent url-encoded, unless multipart is asked for.
 */
public class RequestParams {

    private final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();
    private boolean multipart;
    private boolean saveOffline;
    private boolean synchronous;

    public RequestParams() {
        Context context = SOSApplication.getAppContext();
        if (context != null) {
            for (Map.Entry<String, String> e : AppInfo.getCommonParams(context).entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    public RequestParams(String key, String value) {
        this();
        put(key, value);
    }

    public RequestParams(String key, Object value) {
        this();
        put(key, value);
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            fields.put(key, value);
        }
    }

    public void put(String key, Object value) {
        if (value != null) {
            put(key, String.valueOf(value));
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /** Adds a file part under key; the body becomes multipart. */
    public void put(String key, File file) {
        if (key != null && file != null) {
            files.put(key, file);
        }
    }

    public void remove(String key) {
        fields.remove(key);
        files.remove(key);
    }

    /** Adds files by path; each part is named after its file. */
    public void putFiles(List<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                if (path != null) {
                    File file = new File(path);
                    files.put(file.getName(), file);
                }
            }
        }
    }

    public void putFiles(String[] paths) {
        if (paths != null) {
            putFiles(Arrays.asList(paths));
        }
    }

    public void setFiles(List<String> paths) {
        putFiles(paths);
    }

    public void setFileList(List<String> paths) {
        putFiles(paths);
    }

    public void setFilePaths(List<String> paths) {
        putFiles(paths);
    }

    public void setFilePaths(String[] paths) {
        putFiles(paths);
    }

    public void setFileNames(String[] paths) {
        putFiles(paths);
    }

    /** Sends the fields as multipart/form-data even without files. */
    public void setUseMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void setMultipart(boolean multipart) {
        setUseMultipart(multipart);
    }

    public void setForceMultipart(boolean multipart) {
        setUseMultipart(multipart);
    }

    public void setHasFile(boolean multipart) {
        setUseMultipart(multipart);
    }

    public void setHasFiles(boolean multipart) {
        setUseMultipart(multipart);
    }

    public void setFileUpload(boolean multipart) {
        setUseMultipart(multipart);
    }

    public void setUploadFlag(boolean multipart) {
        setUseMultipart(multipart);
    }

    public boolean isMultipart() {
        return multipart || !files.isEmpty();
    }

    /** Marks a request that is to be kept when it cannot be sent at once. */
    public void setSaveOffline(boolean saveOffline) {
        this.saveOffline = saveOffline;
    }

    public void setOfflineEnabled(boolean saveOffline) {
        setSaveOffline(saveOffline);
    }

    public void setPersistent(boolean saveOffline) {
        setSaveOffline(saveOffline);
    }

    public boolean isSaveOffline() {
        return saveOffline;
    }

    /** The client sends such a request on the calling thread and returns when it is answered. */
    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, File> getFiles() {
        return files;
    }

    /** The fields as key=value pairs joined by '&', url-encoded in UTF-8. */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append("=FILE:").append(e.getValue().getPath());
        }
        return sb.toString();
    }
}
