/*
 * Keeps a local table of splash images in step with a server list and downloads missing image
 * files to external storage. synchronizeSplashInfo fetches the list, and parseJson upserts each
 * entry by url through setSplashInfo. When the stored version differs from the incoming one, the
 * old file is deleted. requestImage then reads every table row and downloads each url whose file
 * is absent under splashPath, saving it under that same relative name. It runs right after the get
 * call returns and reads whatever rows the table holds at that moment. File deletion and file
 * writes both go through isInsideSplashPath, which limits them to paths under splashPath.
 */
package com.talnodex.splash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.talnodex.util.DeviceTools;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.BinaryHttpResponseHandler;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.util.db.DbOperator;
import com.lidroid.xutils.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashInfoSynchronizer {
    private final static String TAG = "SplashInfoSynchronizer";
    /**
     * The response is parsed as a JSON array of objects, each carrying url, force and v fields.
     */
    private final String url = AppConfig.getBaseUrl() + "/sp/f.php";
    /**
     * Each stored url is appended to this base to form the download address.
     */
    private final String imageUrl = AppConfig.getBaseUrl() + "/sp/img/";
    /**
     * Computed once when the class loads; every image lives under this directory, named by its
     * stored url.
     */
    public final static String splashPath = Environment.getExternalStorageDirectory().getPath()+ File.separator + "talnodex";
    private DbOperator db;
    /**
     * Columns read or written here are url, path, force and version, with url acting as the lookup
     * key.
     */
    private final String TABLE_NAME = "ixnofen_splash_tb";
    private Context ctx;

    public SplashInfoSynchronizer(Context context){
        super();
        db = DbOperator.getInstance(context);
        this.ctx = context;
    }

    public void synchronizeSplashInfo(){
        // 1.请求同步
        AsyncHttpClient globalClient = SOSApplication.getGlobalHttpClient();
        // The handler's constructor sets synchronous mode and pool-thread use before the request
        // starts.
        globalClient.get(ctx, url, new SynchronousResponseHandler());
        // 2.开始下载图片
        requestImage();
    }

    // 开始下载图片
    private void requestImage() {
        Cursor cursor = db.query(TABLE_NAME, null, null,  null, null, null, null);
        ArrayList<SplashImageInfo> PicList = new ArrayList<SplashImageInfo>();
        while(cursor.moveToNext()){
            SplashImageInfo info = new SplashImageInfo();
            info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            info.setPath(cursor.getString(cursor.getColumnIndex("path")));
            // Only existence is checked, so a zero-length or partly written file counts as present
            // and is not fetched again.
            if(!hasFileImg(cursor.getString(cursor.getColumnIndex("url")))){
                // 下载不在本地的图片
                PicList.add(info);
            }
        }
        cursor.close();
        for (int i = 0; i < PicList.size(); i++) {
            String picUrl = PicList.get(i).getUrl();
            // For a stored url "a/b.png", the request goes to imageUrl + "a/b.png" and the file is
            // saved as splashPath/a/b.png.
            sendRequestPic(this.imageUrl + picUrl, picUrl);
        }
    }

    // 判断当前开机画面图片是否存在
    private boolean hasFileImg(String imgPath){
        boolean exists = false;
        try{
            // Any exception here leaves exists false, so the image is treated as missing and is
            // downloaded.
            File file = new File(splashPath, imgPath);
            exists = file.exists()&&file.isFile();
        }catch(Exception e){
            e.printStackTrace();
        }
        return exists;
    }

    // 解析Json
    private void parseJson(String respon){
        try {
            JSONArray listdata = new JSONArray(respon);
            // One missing field ends the whole loop, because the JSONException is caught outside
            // it; entries before the bad one stay saved and later ones are skipped.
            for (int i = 0; i < listdata.length(); i++) {
                JSONObject jobj = (JSONObject) listdata.get(i);
                String url = jobj.getString("url");
                String force = jobj.getString("force");
                String version = jobj.getString("v");

                SplashImageInfo info = new SplashImageInfo();
                info.setUrl(url);
                info.setForce(Integer.valueOf(force));
                info.setVersion(version);
                setSplashInfo(info);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 更新数据库
    private void updateSplashInfo(String url){
        // path is set to the directory, not the full file name; the file itself is found by
        // joining this directory with url.
        ContentValues cv = new ContentValues();
        cv.put("path", splashPath);
        db.updateSql(TABLE_NAME, cv, "url=?", new String[]{url});
    }

    private void setSplashInfo(SplashImageInfo info){
        Cursor cursor = db.query(TABLE_NAME, null, "url=?", new String[]{info.getUrl()}, null, null, null);
        if(cursor.moveToFirst()){
            String version = cursor.getString(cursor.getColumnIndex("version"));
            // Runs before the update so the stored version is compared with the incoming one, not
            // with itself.
            isDeleteOldImage(info,version);
            cursor.close();
            ContentValues cv = new ContentValues();
            cv.put("url", info.getUrl());
            cv.put("force", info.getForce());
            cv.put("version", info.getVersion());
            db.updateSql(TABLE_NAME, cv, "url=?", new String[]{info.getUrl()});
        }else{
            cursor.close();
            ContentValues cv = new ContentValues();
            cv.put("url", info.getUrl());
            cv.put("force", info.getForce());
            cv.put("version", info.getVersion());
            db.insertSql(TABLE_NAME, null, cv);
        }
        // path is filled only when the file is already on disk. A freshly downloaded image gets
        // its path on a later sync, because sendRequestPic does not touch the table.
        if(hasFileImg(info.getUrl())){
            updateSplashInfo(info.getUrl());
        }
    }

    // 删除旧的图片
    private boolean isDeleteOldImage(SplashImageInfo info,String version){
        boolean result = false;
        // A null stored version keeps the file. With a stored "2" and an incoming "3",
        // splashPath/url is deleted, which makes requestImage fetch it again.
        if(version!=null && !version.equals(info.getVersion())){
            try{
                File file = new File(splashPath, info.getUrl());
                if(file.exists() && file.isFile() && isInsideSplashPath(file)){
                    result = file.delete();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." segments, so a url such as "../x.png" resolves outside
     * splashPath and is refused.
     */
    private static boolean isInsideSplashPath(File file) throws IOException {
        String base = new File(splashPath).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as ".../talnodex2/x" from matching the prefix
        // ".../talnodex".
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    // 下载图片
    private void sendRequestPic(String mobileUrl, final String fileName) {
        // When offline, the download is skipped silently. The file is still absent, so the next
        // requestImage call tries again.
        if (DeviceTools.isNetworkAvailable(this.ctx)) {
            Log.i(TAG, "to download pic: "+fileName);
            AsyncHttpClient globalClient = SOSApplication.getGlobalHttpClient();
            globalClient.get(ctx, mobileUrl, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Log.i(TAG, "download pic: "+fileName+" success");
                    File img = new File(splashPath, fileName);
                    BufferedOutputStream bos = null;
                    try {
                        if (!isInsideSplashPath(img)) {
                            Log.i(TAG, "write pic: "+fileName+" fail");
                            return;
                        }
                        // Creates nested folders for urls with subdirectories. If this fails,
                        // FileOutputStream throws, and that IOException is logged as a write
                        // failure.
                        img.getParentFile().mkdirs();
                        bos = new BufferedOutputStream(new FileOutputStream(img));
                        bos.write(binaryData);
                        bos.flush();
                    } catch (IOException e) {
                        Log.i(TAG, "write pic: "+fileName+" fail");
                    } finally {
                        // This also runs after the early return, when bos is still null.
                        IOUtils.closeQuietly(bos);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // No retry is made here; the missing file is requested again on the next
                    // synchronization.
                    Log.i(TAG, "download pic: "+fileName+" fail");
                }
            });
        }
    }

    // 1.请求同步响应并保存到本地数据库
    private final class SynchronousResponseHandler extends TalnodexHttpResponseHandler{
        public SynchronousResponseHandler() {
            setUsePoolThread(true);
            setUseSynchronousMode(true);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, final String responseString) {
            // Table updates happen inside this callback, so any row changes come from here.
            parseJson(responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        }
    }
}
