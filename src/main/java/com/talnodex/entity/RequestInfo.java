/*
 * Stores an upload request in the request_info table through xUtils' annotation mapping so that it
 * can be sent again later. The constructor turns a RequestParams into the JSON text of requestData
 * with requestParamsToJson, and toHttpRequestParams turns that text back into a fresh
 * RequestParams. Files are kept only as their paths, so a file must still be at its path when the
 * request is rebuilt. offline marks a request that has failed.
 */
package com.talnodex.entity;

import com.talnodex.http.RequestParams;
import com.talnodex.util.json.JsonObject2;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;

/**
 * An upload request as stored until the server has answered it. requestData holds the parameters
 * as {"params":{name:value,...}}, with "files":{name:path,...} and "multipart":true when set.
 */
@Table(name = "request_info")
public class RequestInfo {

    @Id
    private int id;
    @Column
    private String url;
    @Column
    private String function;
    @Column
    private String requestData;
    @Column
    private String contentType;
    /** 1 once the request has failed and waits in the offline store. */
    @Column
    private int offline;
    @Column
    private long timestamp;
    @Column
    private String account;

    public RequestInfo() {
    }

    /**
     * Stamps the creation time in milliseconds, and offline stays 0 until setOffline is called.
     */
    public RequestInfo(String url, String function, RequestParams params) {
        this.url = url;
        this.function = function;
        this.requestData = requestParamsToJson(params);
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * For null params the result is {"params":{}}. "files" is added only when there is at least
     * one file, and "multipart" only when the flag is true, so toHttpRequestParams must treat both
     * as optional.
     */
    public static String requestParamsToJson(RequestParams params) {
        JsonObject2 json = new JsonObject2();
        JsonObject2 fields = new JsonObject2();
        if (params != null) {
            for (Map.Entry<String, String> e : params.getFields().entrySet()) {
                fields.put(e.getKey(), e.getValue());
            }
            if (!params.getFiles().isEmpty()) {
                JsonObject2 files = new JsonObject2();
                for (Map.Entry<String, File> e : params.getFiles().entrySet()) {
                    // Only the path is stored, not the file's contents.
                    files.put(e.getKey(), e.getValue().getPath());
                }
                json.put("files", files);
            }
            if (params.isMultipart()) {
                json.put("multipart", true);
            }
        }
        json.put("params", fields);
        return json.toString();
    }

    /** The stored parameters as a RequestParams to send, holding only what was stored. */
    public RequestParams toHttpRequestParams() {
        RequestParams params = new RequestParams();
        // Clearing drops whatever fields a new RequestParams starts with, so only the stored
        // fields are sent.
        params.getFields().clear();
        JsonObject2 json = new JsonObject2(requestData);
        // requestParamsToJson always writes "params", so data built there always has this object.
        JsonObject2 fields = json.getJsonObject("params");
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, fields.getString(key));
        }
        if (json.has("files")) {
            JsonObject2 files = json.getJsonObject("files");
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, new File(files.getString(key)));
            }
        }
        // A missing "multipart" key means false, which matches requestParamsToJson because it
        // writes the key only when the flag is true.
        params.setUseMultipart(json.has("multipart") && json.getBoolean("multipart"));
        return params;
    }

    /** Stored requests carry no headers of their own. */
    public Header[] getHttpHeaders() {
        // Callers must accept null here.
        return null;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFunction() {
        return function;
    }

    public String getRequestData() {
        return requestData;
    }

    public String getContentType() {
        return contentType;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String toString() {
        // Leaves out requestData and contentType.
        return "RequestInfo{id=" + id + ", url=" + url + ", function=" + function + ", offline="
                + offline + ", timestamp=" + timestamp + ", account=" + account + "}";
    }
}
