/*
 * Downloads the upgrade APK with one HTTP GET carrying a Range header. The download runs on a
 * cached thread pool and writes into fileDir/fileName starting at startPos, so an interrupted
 * download can resume. The constructor fixes the URL, offsets and total size, and start() submits
 * the download. During the read loop, updateProgress sends fractions to the DownloadCallback. When
 * the download ends, notifyState reports either a download error or install-ready to the
 * StateListener. cancel() sets a flag that the read loop checks and shuts down the pool.
 */
package com.talnodex.userdefined.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.log.Logger;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 升级时,供升级服务下载apk的下载线程
 *
 */
public class UpgradeDownloader {

	private String fileDir; // 目录 

	private String fileName; // File name to be Saved
	private URL url;

	/**
	 * Also the file offset for writing; it is reset to 0 when the server answers 200.
	 */
	private long startPos; //用于记录 下载或续下起始地址
	/**
	 * A value of -1 requests an open-ended range and makes the total come from Content-Length.
	 */
	private long endPos; //用于记录 下载终止地址
	private Context context;
	
	private ExecutorService executor;
	
	private UpgradeService.DownloadCallback callback;

	/**
	 * Denominator for progress fractions. It is -1 when unknown, and progress is only reported
	 * when it is above 0.
	 */
	private float totalSize; //size of the dowloaded apk
	private String serverVersion = "version";

	private long startTime = 0;
	private long endTime = 0;
	
	private boolean failed = false;
	private boolean cancelled = false;
	
	private StateListener stateListener; //通知上层赋值
	
	/**
	 * Starts at startPos so that progress counts bytes already on disk from an earlier attempt.
	 */
	private long downloadedBytes; //记录从头开始，已经下载的长度
	
	public static interface StateListener {
		/**
		 *  上层赋值下载线程升级状态的机制
		 */
		public void threadCallbacksetState(int state);
	} 
	
	public UpgradeDownloader(UpgradeService.DownloadCallback downlaodCallback, // 上层回调
							 StateListener stateListener,
							 Context context, // 用于获取 sharedPreference
							 String urlStr, // apk下载地址(服务端)
							 String fileDir, // 文件目录
							 String fileName, // File name to be Saved
							 long startPos, // 文件下载起始地址(断点续传用)
							 long endPos) { // 升级包总大小
		// Empty inputs are only logged and construction carries on.
		if (TextUtils.isEmpty(urlStr)
				|| TextUtils.isEmpty(fileDir)
				|| TextUtils.isEmpty(fileName)) {
			Logger.error("UpgradeService", "下载地址为空或文件地址或名称为空，不能执行下载");
		}
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		this.callback = downlaodCallback;
		this.stateListener = stateListener;
		// The application context is used for network checks and for storing the downloaded size.
		this.context = context.getApplicationContext();
		this.downloadedBytes = startPos;
		this.startPos = startPos;
		this.endPos = endPos;
		this.fileDir = fileDir;
		this.fileName = fileName;

		executor = Executors.newCachedThreadPool();
		
		// The stored server version is only logged here.
		serverVersion = UserSession.getString(UpgradeService.KEY_UPGRADE_SERVER_VERSION, "version"); //每个下载 附带它的服务端版本号
		
		// Until a response arrives, the total is endPos, which is -1 for an open-ended download.
		setTotalSize(this.endPos);
		Logger.info("UpgradeService", "UpgradeDownloadThread" + " mStartPos=" + this.startPos
				+ " mEndPos=" + this.endPos + " version=" + serverVersion); 
	}

	/**
	 * 启动下载
	 */
	public void start() {
		// Returns silently if no context or pool is available.
		if (context == null || executor == null) return;
		
		executor.execute(downloadThread);
	}
	
	/**
	 * The Thread is used only as a Runnable; the pool runs its run() on a pool thread.
	 */
	private Thread downloadThread = new Thread() {
		public void run() {
			download();
		}
	};

	private void download() {
		startTime = System.currentTimeMillis();
		// 打开连接
		HttpURLConnection conn;
		InputStream inStream = null;
		RandomAccessFile threadFile = null; 
		try {
			conn = (HttpURLConnection) url.openConnection();
			
			// 定义头信息
			conn.setConnectTimeout(5 * 1000);
			// Connect and read each time out after 5 seconds.
			conn.setReadTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			conn
					.setRequestProperty(
							"Accept",
							"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			conn.setRequestProperty("Accept-Language",
					"zh-CN");
			conn.setRequestProperty("Referer",
					url.toString());
			conn.setRequestProperty("Charset", "UTF-8");
			// For example, startPos 1000 gives "bytes=1000-", and with endPos 5000 it gives
			// "bytes=1000-5000", where both bounds are inclusive.
			if (this.endPos == -1) {
				conn.setRequestProperty("Range",
						"bytes=" + startPos + "-");
			} else {
				conn.setRequestProperty("Range",
						"bytes=" + startPos + "-" + endPos);
			}
			conn
					.setRequestProperty(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			conn.setRequestProperty("Connection",
					"Keep-Alive");
			conn.connect();

			// 断点处理
			int status = conn.getResponseCode();
			// 206 means the server honoured the range. 200 means it sent the whole file.
			if ((status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL)) { //成功与否
				if (status == HttpURLConnection.HTTP_OK) {
					// A 200 response carries the whole file, so writing starts again at the beginning.
					startPos = 0;
					downloadedBytes = 0;
				}
				if (this.endPos == -1) { //重新下载更新包
					// For example, a 206 with startPos 1000 and length 4000 gives a total of 5000.
					// After a 200, startPos is already 0, so the total equals the length. An
					// unknown length gives -1, which suppresses progress callbacks.
					long length = conn.getContentLength();
					setTotalSize(length > 0 ? startPos + length : -1);
				}
				inStream = conn.getInputStream(); //获取流
				
				// 初始化参数:字节缓冲区 ======================
				byte[] buffer = new byte[3 * 1024]; //每次以3KB的大小读取下载到的数据
				// ======================
				
				int istreamLength; //每次读取到的数据量
				// "rwd" writes file content to storage synchronously on every write. Seeking to
				// startPos places resumed bytes after those already saved.
				threadFile = new RandomAccessFile(new File(fileDir, fileName), "rwd");
				threadFile.seek(startPos); //向RandomAccessFile中写数据时的开始进行写操作的位置
				
				while ((istreamLength = inStream.read(buffer, 0, buffer.length)) != -1) {
					// The flag is checked after each read of up to 3 KB, and the chunk read when
					// cancelled is not written.
					if (cancelled) {
						break;
					}
					threadFile.write(buffer, 0, istreamLength);
					downloadedBytes += istreamLength;
					updateProgress(downloadedBytes); 
					
				}
			} else {
				Logger.error("UpgradeService", "服务端无响应，responseCode=" + status); 
				failed = true;
			}
		} catch (Exception e) {
			Logger.error("UpgradeService", "服务端升级程序下载失败");
			e.printStackTrace(); // 通信问题,网络问题
			failed = true;
		} finally {
			// Only errors set failed. A download stopped by cancel still ends here with STATE_TO_INSTALL_UPDATE.
			if (failed) {
				notifyState(UpgradeService.STATE_DOWNLOAD_ERROR);
			} else {
				//标记状态 ==========================
				notifyState(UpgradeService.STATE_TO_INSTALL_UPDATE);
				// Duration is logged in whole seconds.
				endTime = System.currentTimeMillis();
				Logger.error("UpgradeService", "Total Time = " + (endTime - startTime)/1000L);	
				//==========================
			}
			// The file and the stream are closed on every outcome, after the state has been
			// reported.
			if (threadFile != null) {
				try {
					threadFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void setTotalSize(long size) {
		totalSize = size;
		Logger.info("UpgradeService", "totalSize=" + totalSize);
	}

	// 百分比
	int lastMegabyte = -1;
	private void updateProgress(long progress) {
		// For example, 2,621,440 of 5,242,880 bytes gives 0.5.
		float progressPercent = (float) progress / (float) totalSize;
		if (callback != null && totalSize > 0) {
			callback.onProgress(progressPercent);
		}
		
		// 使打印变稀希疏 
		int curMegabyte =  (int) (progress / (1024L * 1024L));
		if (lastMegabyte != curMegabyte) {
			Logger.info("UpgradeService", Thread.currentThread().getName() + " progress=" + progress);
		}
		lastMegabyte = curMegabyte;
	}

	/**
	 * 取消下载.
	 */
	public void cancel() {
		// cancel sets the flag the read loop checks, and shutdownNow interrupts the pool's
		// threads. Both happen only while the pool has not been shut down and the network is
		// connected.
		if (context == null || executor == null) return;
		
		if (!executor.isShutdown() && DeviceInfo.isNetworkConnected(context)) {
			cancelled = true;
			executor.shutdownNow();
		}
	}
	
	/**
	 * Later progress updates from the download thread go to the replacement callback.
	 */
	public void setCallback(UpgradeService.DownloadCallback callback) {
		Logger.info("UpgradeService", "setDowloadCallback in downloadthread");
		this.callback = callback;
	}
	
	//通知上层，状态更改
	private void notifyState(int state) {
		// On STATE_TO_INSTALL_UPDATE the stored downloaded size is reset to "" before the listener is told.
		if (state == UpgradeService.STATE_TO_INSTALL_UPDATE) {
			UpgradeService.setDownloadedSize(context, "");
		}
		if (stateListener != null) {
			stateListener.threadCallbacksetState(state);
		}
	}
	
}
