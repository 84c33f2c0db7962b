/*
 * Drives the in-app update screen. It reads the target version, download URL and expected MD5 that
 * DownloadSoftService cached in shared preferences, downloads the package on a worker thread into
 * a temporary file under external storage, then renames it, checks it and offers to install it.
 * The worker never touches views: it posts STATE_* messages with Bundle payloads to mHandler,
 * which runs on the thread that built the activity and calls setStateView, setSizeTotal and
 * setProgress. mState holds the screen last shown and decides what the main button does. A partly
 * written temporary file is resumed by sending its length as the start of an HTTP Range request.
 */
package com.talnodex.userdefined.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnodex.config.Config;
import com.talnodex.sales.R;
import com.talnodex.userdefined.BaseActivity;
import com.talnodex.util.Tools;
import com.talnodex.util.db.SharedPreferenceTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_info, ll_loading, ll_finish;
    private ProgressBar pbar_rect;
    private TextView tv_download_percentage, tv_download_sizew, tv_loading_state, tv_info_version, tv_download_error;
    private Button btn_download;
    /**
     * Expected total bytes, taken from the first loading message of a download; it is zero until
     * then, which setProgress guards against.
     */
    private long mSizeTotal;

    private DownloadThread mDownloadThread;

    private TextView btn_download_restart;

    /**
     * These codes serve both as Handler message what values and as values of mState.
     */
    public static final int STATE_INFO = 0;
    public static final int STATE_LOADING = 100;
    public static final int STATE_ERROR = 200;
    public static final int STATE_ERROR_URL_NULL = 201;
    public static final int STATE_ERROR_RESPONSECODE = 202;
    public static final int STATE_FINISH = 300;
    public static final int STATE_INSTALL = 400;
    /**
     * Preference keys shared with DownloadSoftService, which writes the version, URL and MD5 under
     * them for this screen to read.
     */
    public static String KEY_VERSION = "updateVersionName";
    public static String KEY_URL = "downloadUrl";
    public static String KEY_MD5 = "downloadMd5";
    public static String KEY_VERSION_NEW = "newVersion";

    public static String INTENT_STATE = "state";
    public static String INTENT_MD5 = "md5";

    private int mState;

    private String serviceMd5;// 服务器端md5
    /**
     * Set by the STATE_FINISH handler just before setStateView reads it to choose between the
     * install button and the re-download link.
     */
    private boolean isMd5;// 文件是否完整

    public void initData() {
    }

    public void initView() {
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
        ll_finish = (LinearLayout) findViewById(R.id.ll_finish);

        btn_download = (Button) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(this);

        btn_download_restart = (TextView) findViewById(R.id.btn_download_restart);
        btn_download_restart.setOnClickListener(this);

        pbar_rect = (ProgressBar) findViewById(R.id.pbar_rect);

        tv_download_percentage = (TextView) findViewById(R.id.tv_download_percentage);
        tv_download_sizew = (TextView) findViewById(R.id.tv_download_sizew);
        tv_loading_state = (TextView) findViewById(R.id.tv_loading_state);
        tv_info_version = (TextView) findViewById(R.id.tv_info_version);
        tv_download_error = (TextView) findViewById(R.id.tv_download_error);

        TextView topleft = (TextView) findViewById(R.id.top_left_imgBtn);
        topleft.setOnClickListener(this);

        check();
    }

    /**
     * 本地安装包版本与待更新版本一致时直接进入下载完成状态
     */
    private void check() {
        // Only the final APK name is inspected here, not the temporary file; an empty version name
        // never counts as a match.
        String mApkVersionName = Tools.getApkVersion(DownloadActivity.this, Environment.getExternalStorageDirectory() + "/Android/system/" + Config.SAVENAME);
        String mUpdateVersionName = SharedPreferenceTools.getInstance(this).getCache(KEY_VERSION);
        serviceMd5 = SharedPreferenceTools.getInstance(this).getCache(KEY_MD5);
        if (!"".equals(mApkVersionName) && mApkVersionName.equals(mUpdateVersionName)) {
            mState = STATE_FINISH;
        } else {
            mState = STATE_INFO;
        }
        // Posting rather than calling setStateView directly makes STATE_FINISH go through the
        // handler, so the rename and MD5 check also run and isMd5 is filled in.
        mHandler.sendEmptyMessage(mState);
    }

    public int getLayout() {
        return R.layout.layout_download;
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATE_INFO:
                    setStateView(STATE_INFO, null);
                    break;
                case STATE_ERROR:
                    Bundle dataError = msg.getData();
                    // Precedence of the message text: a response code overrides the URL flag,
                    // which overrides the default connection text; for example a 404 gives the
                    // retry text ending in 404.
                    boolean isUrlNull = dataError.getBoolean(HANDLER_KEY_DOWN_ERROR_URL_NULL, false);
                    int errorCode = dataError.getInt(HANDLER_KEY_DOWN_ERROR_RESPONSECODE, -1);
                    String strError = "网络中断，请检查网络连接";
                    if (isUrlNull) {
                        strError = "升级路径不正常，请联系客服";
                    }

                    if (errorCode != -1) {
                        strError = "网络异常，请稍后重试或联系客服，错误码" + errorCode;
                    }
                    setStateView(STATE_ERROR, strError);
                    break;
                case STATE_LOADING:
                    Bundle data = msg.getData();
                    // A loading message carries either downSize, sent once after the headers, or
                    // downLenth, sent after every chunk; -1 means the key is absent.
                    long fileSize = data.getLong(HANDLER_KEY_DOWN_SIZE, -1);
                    long fileLength = data.getLong(HANDLER_KEY_DOWN_LENTH, -1);
                    if (fileSize != -1) {
                        setSizeTotal(fileSize);
                    }
                    if (fileLength != -1) {
                        setProgress(fileLength);
                    }
                    break;
                case STATE_FINISH:
                    // 改名
                    apkRename(Environment.getExternalStorageDirectory() + "/Android/system/" + Config.SAVENAME_TEMPORARY, Environment.getExternalStorageDirectory() + "/Android/system/" + Config.SAVENAME);
                    String localMd5 = "";
                    try {
                        localMd5 = Tools.getMd5ByFile(Environment.getExternalStorageDirectory() + "/Android/system/" + Config.SAVENAME);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Case-insensitive, so the letter case of the server's hex digest does not
                    // matter; a null serviceMd5 makes equalsIgnoreCase return false.
                    if (localMd5.equalsIgnoreCase(serviceMd5)) {
                        isMd5 = true;
                    } else {
                        isMd5 = false;
                    }
                    setStateView(STATE_FINISH, null);
                    break;
                case STATE_INSTALL:
                    // Opens the system installer on the final file name that the STATE_FINISH step
                    // produced.
                    installApk(new File(Environment.getExternalStorageDirectory() + "/Android/system/", Config.SAVENAME));
                default:
                    break;
            }
        }
    };

    /**
     * Stores the state in mState first, so onClick acts on what is shown; the error state reuses
     * the loading panel so that progress stays visible.
     */
    private void setStateView(int state, String strError) {
        mState = state;
        switch (state) {
            case STATE_INFO:
                ll_info.setVisibility(View.VISIBLE);
                ll_loading.setVisibility(View.GONE);
                ll_finish.setVisibility(View.GONE);
                btn_download_restart.setVisibility(View.GONE);
                btn_download.setText("立即更新");
                tv_info_version.setText("版本" + SharedPreferenceTools.getInstance(this).getCache(KEY_VERSION));
                btn_download.setEnabled(true);
                tv_download_error.setVisibility(View.GONE);
                break;
            case STATE_LOADING:
                ll_info.setVisibility(View.GONE);
                ll_loading.setVisibility(View.VISIBLE);
                ll_finish.setVisibility(View.GONE);
                btn_download_restart.setVisibility(View.GONE);
                tv_loading_state.setText("正在下载");
                btn_download.setText("正在下载");
                btn_download.setEnabled(false);
                tv_download_error.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                ll_info.setVisibility(View.GONE);
                ll_loading.setVisibility(View.VISIBLE);
                ll_finish.setVisibility(View.GONE);
                btn_download_restart.setVisibility(View.VISIBLE);
                btn_download_restart.setText("无法继续下载？点击这里重新下载");
                tv_loading_state.setText("下载中断");
                btn_download.setText("继续下载");
                btn_download.setEnabled(true);
                tv_download_error.setVisibility(View.VISIBLE);
                // With no text given, the error view keeps whatever text it showed last.
                if (strError != null && !"".equals(strError))
                    tv_download_error.setText(strError);
                break;
            case STATE_FINISH:
                ll_info.setVisibility(View.GONE);
                ll_loading.setVisibility(View.GONE);
                ll_finish.setVisibility(View.VISIBLE);
                btn_download_restart.setVisibility(View.VISIBLE);

                // A failed integrity check hides the install button, so re-downloading is the only
                // way on.
                if (!isMd5) {// 完整性验证不通过
                    btn_download.setVisibility(View.GONE);
                    btn_download_restart.setText("下载文件不完整,重新下载");
                } else {
                    btn_download.setVisibility(View.VISIBLE);
                    btn_download.setText("立即安装");
                    btn_download.setEnabled(true);
                    btn_download_restart.setText("安装错误？重新下载");
                }
                tv_download_error.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void setSizeTotal(long sizeTotal) {
        mSizeTotal = sizeTotal;

        // Example: 5,242,880 bytes divided by 1,048,576 is 5.0, shown as 0.0M/5.0M.
        tv_download_sizew.setText("0.0M/" + Tools.getFloatRound((float) mSizeTotal / (float) (1024 * 1024), 1) + "M");
    }

    public void setProgress(long progress) {

        tv_download_sizew.setText(Tools.getFloatRound((float) progress / (float) (1024 * 1024), 1) + "M/" + Tools.getFloatRound((float) mSizeTotal / (float) (1024 * 1024), 1) + "M");

        // The long multiplication comes before the division so the result is not truncated too
        // early: 2,621,440 of 5,242,880 gives 262,144,000 / 5,242,880 = 50 percent.
        int per = mSizeTotal > 0 ? (int) (100 * progress / mSizeTotal) : 0;
        tv_download_percentage.setText(per + "%");
        pbar_rect.setProgress(per);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download_restart:
                // 先删除文件夹里面的所有文件
                Tools.delAllFile(Environment.getExternalStorageDirectory() + "/Android/system/");
                download(0, SharedPreferenceTools.getInstance(this).getCache(KEY_URL), Environment.getExternalStorageDirectory() + "/Android/system/", Config.SAVENAME_TEMPORARY);
                // The worker's messages are handled on this same thread only after onClick
                // returns, so the loading view is in place before any progress arrives.
                setStateView(STATE_LOADING, null);
                break;
            case R.id.btn_download:
                if (mState == STATE_INFO || mState == STATE_ERROR) {// 第一次下载应用，本地没有、第一次下载失败，或者重新下载
                    // The length of the existing temporary file becomes the resume offset; -1,
                    // meaning no file, is turned into 0.
                    long fileSize = Tools.getFileSize(Environment.getExternalStorageDirectory() + "/Android/system/" + Config.SAVENAME_TEMPORARY);
                    if (fileSize == -1) {
                        fileSize = 0;
                    }
                    download(fileSize, SharedPreferenceTools.getInstance(this).getCache(KEY_URL), Environment.getExternalStorageDirectory() + "/Android/system/", Config.SAVENAME_TEMPORARY);
                    setStateView(STATE_LOADING, null);

                } else if (mState == STATE_FINISH) {// 下载完成，真正去安装
                    // Routed through the handler, where STATE_INSTALL starts the installer.
                    mHandler.sendEmptyMessage(STATE_INSTALL);
                }
                break;
            case R.id.top_left_imgBtn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Bundle keys shared by the worker and mHandler; run() also uses the literal "downSize", which
     * must stay equal to HANDLER_KEY_DOWN_SIZE.
     */
    private final String HANDLER_KEY_DOWN_LENTH = "downLenth";
    private final String HANDLER_KEY_DOWN_SIZE = "downSize";
    private final String HANDLER_KEY_DOWN_ERROR_URL_NULL = "urlNull";
    private final String HANDLER_KEY_DOWN_ERROR_RESPONSECODE = "ResponseCode";

    /**
     * Handles one download per instance, created and started by download(); it reports only by
     * posting messages to mHandler.
     */
    public class DownloadThread extends Thread {
        private static final String TAG = "DownloadThread";
        private URL mUrl;
        private String mFilePath;
        private String mFileName;
        private long mFileSize;
        private long mStartPos;
        private long mDownLength;

        public DownloadThread(String url, String savePath, String fileName, long startPos) {
            try {
                mUrl = new URL(url);
            } catch (MalformedURLException e) {
                // On a malformed URL it posts an error with the URL flag, and mUrl stays null, so
                // run() throws on mUrl and its catch posts a second error with the same flag.
                Message msgUrlNull = new Message();
                Bundle dataUrlNull = new Bundle();
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putBoolean(HANDLER_KEY_DOWN_ERROR_URL_NULL, true);
                msg.setData(data);
                msg.what = STATE_ERROR;
                mHandler.sendMessage(msg);
                e.printStackTrace();
            }
            // All counters start at the resume offset: mDownLength adds the written bytes to it,
            // and mFileSize adds the content length.
            mDownLength = mStartPos = mFileSize = startPos;
            mFilePath = savePath;
            mFileName = fileName;
        }

        public void run() {
            Message msg = new Message();
            Bundle data = new Bundle();
            try {
                HttpURLConnection http = (HttpURLConnection) (mUrl.openConnection());
                http.setConnectTimeout(30000);
                http.setRequestMethod("GET");
                http.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                http.setRequestProperty("Accept-Language", "zh-CN");
                http.setRequestProperty("Referer", mUrl.toString());
                http.setRequestProperty("Charset", "UTF-8");
                // Asks for the file from byte mStartPos to its end; a server that honours this
                // answers 206.
                http.setRequestProperty("Range", "bytes=" + mStartPos + "-");
                http.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                http.setRequestProperty("Connection", "Keep-Alive");
                http.connect();

                // A 200 means the server ignored Range and is sending the whole file, so the
                // counters reset and writing starts at offset 0; a 206 keeps the offset. Example:
                // resuming at 1,000,000 with a Content-Length of 4,242,880 gives mFileSize
                // 5,242,880.
                if (http.getResponseCode() == HttpURLConnection.HTTP_OK || http.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        mDownLength = mStartPos = mFileSize = 0;
                    }
                    mFileSize = mFileSize + http.getContentLength();
                    data.putLong("downSize", mFileSize);
                    msg.setData(data);
                    msg.what = STATE_LOADING;
                    mHandler.sendMessage(msg);

                    InputStream inStream = (InputStream) http.getInputStream();
                    try {
                        File saveFile = new File(mFilePath);
                        int offset = 0;
                        byte buf[] = new byte[1024];
                        if (!saveFile.exists()) {
                            saveFile.mkdirs();
                        }
                        // Mode "rwd" writes each change to storage before returning, and opening
                        // the file does not truncate it, so the bytes already saved before
                        // mStartPos stay in place.
                        RandomAccessFile threadfile = new RandomAccessFile(new File(mFilePath, mFileName), "rwd");
                        try {
                            threadfile.seek(mStartPos);
                            while ((offset = inStream.read(buf, 0, 1024)) != -1) {
                                threadfile.write(buf, 0, offset);
                                mDownLength += offset;
                                // Each chunk of up to 1024 bytes posts its own new Message, since
                                // a Message cannot be sent twice.
                                Message msgLength = new Message();
                                Bundle dataLength = new Bundle();
                                dataLength.putLong(HANDLER_KEY_DOWN_LENTH, mDownLength);
                                msgLength.setData(dataLength);
                                msgLength.what = STATE_LOADING;
                                mHandler.sendMessage(msgLength);
                            }
                        } finally {
                            threadfile.close();
                        }
                    } finally {
                        inStream.close();
                        http.disconnect();
                    }

                    // Posted only after the file and the connection are closed, so the handler
                    // renames and hashes a fully written file.
                    mHandler.sendEmptyMessage(STATE_FINISH);
                } else {
                    // 应该在此显示一些错误提示信息
                    Message msgResponseCode = new Message();
                    Bundle dataResponseCode = new Bundle();
                    dataResponseCode.putInt(HANDLER_KEY_DOWN_ERROR_RESPONSECODE, http.getResponseCode());
                    msgResponseCode.setData(dataResponseCode);
                    msgResponseCode.what = STATE_ERROR;
                    mHandler.sendMessage(msgResponseCode);
                }
            } catch (Exception e) {
                // Any exception, such as a dropped connection or a write error, ends in the
                // default network text unless mUrl is null.
                Message msgError = new Message();
                Bundle dataError = new Bundle();
                if ("".equals(mUrl) || null == mUrl) {
                    dataError.putBoolean(HANDLER_KEY_DOWN_ERROR_URL_NULL, true);
                }
                msgError.setData(dataError);
                msgError.what = STATE_ERROR;
                mHandler.sendMessage(msgError);
            }
        }
    }

    private void download(long size, String url, String path, String fileName) {
        // A new thread is built on every call, with size as the byte offset to resume from.
        mDownloadThread = new DownloadThread(url, path, fileName, size);
        mDownloadThread.start();
    }

    /**
     * 更改apk名字
     *
     * @param oldFilePath 现在文件路径
     * @param newFilePath 要改到的文件路径
     */
    private void apkRename(String oldFilePath, String newFilePath) {
        File oldFile = new File(oldFilePath);
        File newFile = new File(newFilePath);
        oldFile.renameTo(newFile);
    }

    private void installApk(File filePath) {
        // Opens a file Uri with ACTION_VIEW and the APK MIME type, so the system package installer
        // handles it; NEW_TASK sets the task flag on the intent.
        Uri uri = Uri.fromFile(filePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
