/*
 * Asks the server whether a different build is available and caches the answer for
 * DownloadActivity. onStartCommand reads this package's version name and calls checkVersion, which
 * sends a GET carrying a JSON request. onSuccess copies versionPath, versionName and versionMd5
 * into fields and posts HANDLER_CHECK to mHandler, which writes the preferences, broadcasts
 * "check_update" and stops the service. onFailure only broadcasts and stops.
 */
package com.talnodex.userdefined.upgrade;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestParams;
import com.talnodex.util.Tools;
import com.talnodex.util.db.SharedPreferenceTools;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DownloadSoftService extends Service {
    private String mPackageName;
    private String mVersionName;
    private String mUpdateVersionName;
    private String mApkVersionName;
    private String mDownloadUrl;
    private String mMd5;

    private final int HANDLER_CHECK = 0;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CHECK:
                    Intent intent = new Intent();
                    intent.setAction("check_update");

                    // Names are compared for equality, not order: installed "1.2" against server
                    // "1.3" counts as an update, and so would any other differing name. A missing
                    // or empty server name also takes this branch, storing only KEY_VERSION.
                    if ((mVersionName != null && mVersionName.equals(mUpdateVersionName)) || mUpdateVersionName == null || "".equals(mUpdateVersionName)) {
                        SharedPreferenceTools.getInstance(DownloadSoftService.this).setCache(DownloadActivity.KEY_VERSION, mUpdateVersionName);
                        // 这里不用管本地是否有下载缓存文件
                        sendBroadcast(intent);

                        // Each check ends the service; with START_NOT_STICKY the system does not
                        // restart it, so another check needs another start.
                        stopSelf();
                    } else {
                        // Sets the new-version flag and stores the URL and MD5 that
                        // DownloadActivity reads for download and verification.
                        SharedPreferenceTools.getInstance(DownloadSoftService.this).setBoolean(DownloadActivity.KEY_VERSION_NEW, true);
                        SharedPreferenceTools.getInstance(DownloadSoftService.this).setCache(DownloadActivity.KEY_VERSION, mUpdateVersionName);
                        SharedPreferenceTools.getInstance(DownloadSoftService.this).setCache(DownloadActivity.KEY_URL, mDownloadUrl);
                        SharedPreferenceTools.getInstance(DownloadSoftService.this).setCache(DownloadActivity.KEY_MD5, mMd5);
                        sendBroadcast(intent);

                        stopSelf();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mPackageName = getPackageName();

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // Looks up this app's own installed package to get the running version name.
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mVersionName = info.versionName;

        mApkVersionName = Tools.getApkVersion(DownloadSoftService.this, Environment.getExternalStorageDirectory() + "/Android/system/" + Config.SAVENAME);

        checkVersion();
        return START_NOT_STICKY;
    }

    private void checkVersion() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "mobileVersion");
            json.put("packageName", mPackageName);
            json.put("versionName", mVersionName);
            // The device is identified by the user id from PersistentSharedConfig.
            json.put("deviceId", PersistentSharedConfig.getUserId(DownloadSoftService.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpClient httpClient = SOSApplication.getGlobalHttpClient();
        RequestParams requestParams = new RequestParams();
        // The whole JSON request travels as one query parameter, downlinkReqStr.
        requestParams.put("downlinkReqStr", json.toString());
        httpClient.get(getApplicationContext(), Config.getDownlinkUrl(), requestParams, new TalnodexHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                JSONObject jsonRespon = null;
                try {
                    // If the body is not valid JSON, jsonRespon stays null, the fields keep their
                    // earlier values and HANDLER_CHECK is still posted; with no version name the
                    // handler takes the up-to-date branch.
                    jsonRespon = new JSONObject(responseString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonRespon != null) {
                    try {
                        if (jsonRespon.has("versionPath"))// 更新路径
                            mDownloadUrl = jsonRespon.getString("versionPath");
                        if (jsonRespon.has("versionName"))
                            mUpdateVersionName = jsonRespon.getString("versionName");// 更新版本号
                        if (jsonRespon.has("versionMd5"))
                            mMd5 = jsonRespon.getString("versionMd5");// 更新的md5
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                mHandler.sendEmptyMessage(HANDLER_CHECK);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Intent intent = new Intent();
                intent.setAction("check_update");
                // It sends the same action as the success path, so listeners get a broadcast
                // whether or not the request worked.
                DownloadSoftService.this.sendBroadcast(intent);
                DownloadSoftService.this.stopSelf();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
