/*
 * Runs blocking HTTP GETs through one shared OkHttpClient and, for object and QueryList requests,
 * puts DiskCache in front of the network. Each request carries a clientVersion header and a tag,
 * which cancelRequests later uses to abort calls in flight; CancelableAsyncTask passes itself as
 * that tag. getObject and getQueryListWithOption first ask DiskCache for a fresh copy under the
 * URL's hash. On a miss they fetch, parse through ResultFormatter and write the result back when
 * the expiry code allows. Because execute() blocks, none of these methods may run on the Android
 * main thread.
 */
package com.talnodex.util.cache;

import android.os.AsyncTask;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppInfo;
import com.talnodex.entity.QueryList;
import com.talnodex.log.Logger;
import com.talnodex.util.DateUtil;
import com.talnodex.util.ResultFormatter;
import com.talnodex.util.StreamUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * 外层缓存（网络缓存）放在这个类里面做了（getString,getObject,getQueryList,getStringByTask)
 */
public class NetClient {
    private static NetClient instance;
    private static final String TAG = NetClient.class.getSimpleName();
    private OkHttpClient httpClient;
    static String userAgent = "";
    private NetClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        // Applied to the one client every request shares: 60 s to connect, 30 s each for writing
        // and reading.
        httpClient.setConnectTimeout(60L, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(30L, TimeUnit.SECONDS);
        httpClient.setReadTimeout(30L, TimeUnit.SECONDS);
    }

    /**
     * Synchronized so that concurrent first calls still create a single client.
     */
    private static synchronized NetClient getInstance() {
        if (instance == null) {
            instance = new NetClient();
        }
        return instance;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static Request.Builder newRequestBuilder() {
        Request.Builder builder = new Request.Builder();

        builder.header("clientVersion", "A_" + AppInfo.getAppVersion(SOSApplication.getAppContext()));
        return builder;
    }

    public static String getString(Object tag, String url) throws IOException {
        Request request = newRequestBuilder().url(url).tag(tag).build();
        Response response = NetClient.getInstance().getHttpClient().newCall(request).execute();
        // Only 2xx responses are read. Otherwise the body is closed to release the connection and
        // null is returned, while network failures surface as IOException.
        if (response.isSuccessful()) {
            InputStream is = response.body().byteStream();
            return StreamUtil.readString(is);
        }
        response.body().close();
        return null;
    }

    /**
     * 获取对象请求（网络缓存+磁盘缓存）
     *
     * @param <T>
     * @param url
     * @param expiryKey : 过期时间配置的key
     * @param cls
     * @param getCache
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public static <T> T getObject(Object tag, String url, String expiryKey, Class<T> cls, boolean getCache)
            throws IOException, JSONException {
        // Example: with expiryKey "syncDaily" the expiry is 3,600,000, so a file written under
        // this URL's hash within the last hour is returned with no request. Offline, any existing
        // file is returned.
        String hashKey = DiskCache.hashKey(url);
        long objExiry = DiskCache.getExpiry(expiryKey);

        Object obj = DiskCache.loadIfFresh(hashKey, objExiry, expiryKey);
        if (obj == null) {
            Request request = newRequestBuilder().url(url).tag(tag).build();
            Response response = NetClient.getInstance().getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                InputStream is = response.body().byteStream();
                String result = StreamUtil.readString(is);
                obj = ResultFormatter.parseObject(result, cls, getCache);
                // 设置缓存(为-2且满足日期条件，或大于-1时，对其进行缓存；否则不缓存)
                if ((objExiry == -2L && DateUtil.isDayOfWeek(6)) || objExiry > -1) {
                    if (obj != null) {
                        DiskCache.writeFileAsync((Serializable) obj, hashKey);
                    }
                }
            } else {
                response.body().close();
            }
        }
        // Values from disk and from the network take the same unchecked cast to T. Null means a
        // non-2xx response or a null parse.
        return (T) obj;
    }

    /**
     * 获取QueryList请求（网络缓存+磁盘缓存）
     *
     * @param task
     * @param url
     * @param expiryKey
     * @param classes
     * @param keys
     * @return
     * @throws IOException
     * @throws JSONException
     */
    public static QueryList getQueryList(AsyncTask task, String url, String expiryKey, Class[] classes, String[] keys)
            throws IOException, JSONException {
        // Differs from getQueryListWithOption only in fixing getCache to true, which is forwarded
        // to ResultFormatter.parseQueryList.
        return getQueryListWithOption(task, url, expiryKey, classes, keys, true);
    }

    public static QueryList getQueryListWithOption(AsyncTask task, String url, String expiryKey, Class[] classes,
                                                                                        String[] keys, boolean getCache) throws IOException, JSONException {
        String hashKey = DiskCache.hashKey(url);
        long queryListExiry = DiskCache.getExpiry(expiryKey);
        // The disk value is cast to QueryList, so the file under this URL's hash must hold one.
        QueryList queryLists = (QueryList) DiskCache.loadIfFresh(hashKey, queryListExiry, expiryKey);
        if (queryLists == null) {
            Request request = newRequestBuilder().url(url).tag(task).build();
            Response response = NetClient.getInstance().getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                InputStream is = response.body().byteStream();
                String result = StreamUtil.readString(is);
                Logger.info(TAG, "getCacheQueryLists --net return>>>" + result);
                queryLists = ResultFormatter.parseQueryList(result, classes, keys, getCache);
                if ((queryListExiry == -2L && DateUtil.isDayOfWeek(6)) || queryListExiry > -1) {
                    // Unlike getObject, a result whose getItems() is null is not cached either, so
                    // such a response is fetched again next time.
                    if (queryLists != null && queryLists.getItems() != null) {
                        // dont cache null result
                        DiskCache.writeFileAsync(queryLists, hashKey);
                    }
                }
            } else {
                response.body().close();
            }
        }

        return queryLists;
    }

    /**
     * 取得结果数据字符串
     *
     * @param url
     * @return
     * @throws IOException
     */
    public static String getStringByTask(AsyncTask task, String url) throws IOException {
        Request request = newRequestBuilder().url(url).tag(task).build();
        Response response = NetClient.getInstance().getHttpClient().newCall(request).execute();
        if (response.isSuccessful()) {
            InputStream is = response.body().byteStream();
            return StreamUtil.readString(is);
        }
        response.body().close();
        return null;
    }

    /**
     * Cancels the calls whose request was built with this tag, which lets a task stop its own
     * requests.
     */
    public static void cancelRequests(Object tag) {
        NetClient.getInstance().getHttpClient().cancel(tag);
    }
}
