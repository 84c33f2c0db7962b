/*
 * Coordinates app startup: it starts background services and push, loads configuration and
 * logging, and runs five initial sync tasks (xml config, IM, area database, base data, customer
 * data). Each task's outcome is stored in state_Sync as pending, success or fail. Every change
 * goes through sendMsgToHandler, which adds that task's weight to a cumulative percentage and
 * posts a progress, success or fail message to the caller's Handler. Results arrive from three
 * places: HTTP callbacks (ResponseHandler), AutoSynczation calling back through SyncResult, and a
 * worker thread in createDatabase. sync() may be called again after failures and re-runs only the
 * tasks that have not succeeded.
 */
package com.talnodex.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talnodex.application.SOSApplication;
import com.talnodex.config.Config;
import com.talnodex.config.sharedconfig.CommonConfig;
import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.WorkPlanItem;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.http.AsyncHttpClient;
import com.talnodex.http.TalnodexHttpResponseHandler;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.statistics.Statistics;
import com.talnodex.sync.AutoSynczation;
import com.talnodex.sync.ISync;
import com.talnodex.sync.SyncDbTools;
import com.talnodex.userdefined.upgrade.DownloadSoftService;
import com.talnodex.util.CommonUtils;
import com.talnodex.util.DeviceTools;
import com.talnodex.util.ModuleParser;
import com.talnodex.util.db.DbOperator;
import com.talnodex.util.db.SharedPreferenceTools;
import com.talnodex.util.json.JSONException;
import com.talnodex.util.json.JSONObject;
import com.ixnofen.logapi.tools.log.LogApi;
import com.ixnofen.push.api.PushApi;
import com.ixnofen.push.api.PushTypes;
import com.ixnofen.soslocation.SOSLocationService;
import com.lidroid.xutils.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * Receives sync outcomes from AutoSynczation as its ISync callback. The caller's Handler receives
 * one message per state change, with what set to SYNC_SUCCESS, SYNC_PROGRESS or SYNC_FAIL and obj
 * set to the Float percentage.
 */
public class MainStartUpHandler implements ISync {
	private static final String TAG = "MainStartUpHandler";

	/**
	 * error type
	 */
	public static final int SYNC_BASE_NOT_ONCE_FAILD = 589830;
	public static final int VAILDITY_DEVICE_MSG = 589825;
	public static final int VAILDITY_DEVICE_MSG_S = 589831;
	public static final int INIT_AREA_DB_SUCCESS = 589832;
	public static final int INIT_CONFIG_FAIL = 589833;
	public static final int INIT_MOBILE_XML_SUCCESS = 589828;
	public static final int INIT_MOBILE_XML_FAILD = 589829;
	public static final int INIT_AREA_DB_FAIL = 589827;
	public static final int INIT_CONFIG_SUCCESS = 589840;
	public static final int INIT_IM_FAIL = 589841;
	public static final int INIT_IM_SUCCESS = 589842;
	/**
	 * 初始化数据失败
	 */
	public static final int INIT_BASE_DATA_FAIL = 589843;
	/**
	 * 初始化数据成功
	 */
	public static final int INIT_BASE_DATA_SUCCESS = 589844;
	/**
	 * 初始化报表失败
	 */
	public static final int INIT_REPORT_DATA_FAIL = 589845;
	/**
	 * 初始化报表成功
	 */
	public static final int INIT_REPORT_DATA_SUCCESS = 589846;

	public static final int INIT_TRAFFIC = 589826;

	/**
	 * 同步信息处理
	 */
	public static final int SYNC_SUCCESS = 0;
	/**
	 * SYNC_SUCCESS, SYNC_PROGRESS and SYNC_FAIL are the Message.what values that sendMsgToHandler
	 * posts.
	 */
	public static final int SYNC_PROGRESS = 1;
	public static final int SYNC_FAIL = 2;
	/**
	 * Per-task states held in state_Sync; STATE_NULL means pending, which is why isSyncProgress
	 * treats it as still running.
	 */
	static final int STATE_NULL = 0;
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_FAIL = 2;

	/**
	 * Type tags handed to AutoSynczation; the same tags come back in SyncResult to pick the task
	 * to update.
	 */
	public static final String HANDLER_XML = "xml";
	public static final String HANDLER_DB = "db";
	public static final String HANDLER_DATA = "data";
	public static final String HANDLER_IM = "im";
	public static final String HANDLER_CUSTOMER = "customer";

	/**
	 * Indexes into state_Sync, one per sync task; they must stay in 0..4 to fit the array.
	 */
	static final int IDX_STATE_SYNC_XML = 0;
	static final int IDX_STATE_SYNC_IM = 1;
	static final int IDX_STATE_SYNC_DB = 2;
	static final int IDX_STATE_SYNC_DATA = 3;
	static final int IDX_STATE_SYNC_CUSTOMER = 4;

	/**
	 * Handles of the HTTP requests that were issued; a handle is added only when the request call
	 * returned non-null.
	 */
	private List<RequestHandle> requestList;
	private int[] state_Sync = new int[5];
	/**
	 * Paired by position with TOPICS, so both arrays must keep the same length and order.
	 */
	private final PushTypes.QosLevel[] QOS_VALUES = { PushTypes.QosLevel.HIGH, PushTypes.QosLevel.HIGH, PushTypes.QosLevel.HIGH };
	private final String[] TOPICS = { "notice", "logout", "warning" };

	private Context mContext;
	private AutoSynczation syncTool;
	private Handler mHandler;
	/**
	 * Progress fraction reported to the Handler. Success weights are xml 0.1, IM 0.2, db 0.1, base
	 * data 0.4 and customer 0.2, which sum to about 1.0. It is reset only here, so each task must
	 * add its weight only once.
	 */
	private float percentage = 0;

	/**
	 * Only the application context is kept, so this object does not hold a reference to the
	 * caller's context.
	 */
	public MainStartUpHandler(Context context, Handler handler) {
		mContext = context.getApplicationContext();
		mHandler = handler;
		requestList = new ArrayList<RequestHandle>();
		syncTool = new AutoSynczation(context, this);
		percentage = 0;
		// Marks all five tasks as pending before any sync starts.
		for (int i = 0; i < state_Sync.length; i++) {
			state_Sync[i] = STATE_NULL;
		}
		Statistics.alarm(mContext);
	}

	/**
	 * Delegates to the sync tool only; the requests stored in requestList are not touched here.
	 */
	public void cancelAll() {
		syncTool.cancelAllSync();
	}

	/**
	 * 启动PUSH服务
	 */
	public void startPush() {
		Log.i("pushService", "to start push");
		// Subscribes to the three TOPICS, each with the QoS at the same index in QOS_VALUES.
		PushApi.connect(TOPICS, QOS_VALUES, mContext);
	}

	/**
	 * 启动其他服务
	 */
	public void startService() {
		// Starts auto sync, report sync, auto upload and timed location in that order; the
		// download service is added only when Config.startMode is 0.
		startAutoSync();
		startReportSync();
		startAutoUpload();
		startAutoLocation();

		if (Config.startMode == 0) {
			Intent serviceIntent = new Intent(mContext, DownloadSoftService.class);
			mContext.startService(serviceIntent);
		}
	}

	@SuppressWarnings("unused")
	private void startNetListen() {
		Intent inet = new Intent();
		inet.setAction("com.talnodex.LISTEN_NET_SERVICE");
		mContext.startService(inet);
	}

	/**
	 * Returns the installed package's versionName. If the package lookup throws
	 * NameNotFoundException, the hard-coded default below is returned.
	 */
	public String getLocalVersions(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo packageinfo = null;
		String version = "3.1.2";

		try {
			packageinfo = pm.getPackageInfo(packageName, 0);
			version = packageinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// 省略错误处理
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Loads configuration first, because the log level is read from ConfigConstant afterwards.
	 */
	public void initConfig() {
		ConfigHandler config = new ConfigHandler(mContext);
		config.initConfig();
		// A log config of -1 turns detailed logging off; any other value turns it on and is used
		// as the log level.
		if (ConfigConstant.getLogConfig() != -1) {
			LogApi.getInstance("talnodex/log/").debug(TAG, "turn log on");
			LogApi.turnAllDetailLogOn();
			LogApi.getInstance("talnodex/log/").setLogLevel(ConfigConstant.getLogConfig());
		} else {
			LogApi.getInstance("talnodex/log/").debug(TAG, "turn log off");
			LogApi.turnAllDetailLogOff();
		}
	}

	/**
	 * 启动自动同步service
	 */
	private void startAutoSync() {
		// Clears the "syncFlag" cache entry to "0" before the auto sync service is started.
		SharedPreferenceTools.getInstance(mContext).setCache("syncFlag", "0");
		Intent baseService = new Intent();
		baseService.setAction("com.talnodex.AUTO_SYNC_SERVICE");
		mContext.startService(baseService);
	}

	/**
	 * 启动自动定位service
	 */
	private void startAutoLocation() {
		// The location service is keyed by the persisted user id.
		String userId = PersistentSharedConfig.getUserId(mContext);
		SOSLocationService.startTimedLocationService(userId, mContext);
	}

	/**
	 * 启动报表自动同步Service
	 */
	private void startReportSync() {
		Intent reporService = new Intent();
		reporService.setAction("com.talnodex.REPORT_AUTO_SYNC_SERVICE");
		mContext.startService(reporService);
	}

	/**
	 * 启动自动上传服务
	 */
	private void startAutoUpload() {
		Log.i("MainStartUpHandler", "to startAutoUpload");
		Intent autoService = new Intent();
		autoService.setAction("com.talnodex.AUTO_UPLOAD_SERVICE");
		mContext.startService(autoService);
	}

	/**
	 * Marks the db task done. If area.db already exists in the app's database directory it reports
	 * success straight away; otherwise it copies the bundled asset on a worker thread and reports
	 * from there.
	 */
	public void createDatabase() {
		File file = new File("/data/data/" + mContext.getPackageName() + "/databases/area.db");
		if (file.exists()) {
			// The guard stops a repeated call from adding the db weight to percentage a second
			// time.
			if (state_Sync[IDX_STATE_SYNC_DB] != STATE_SUCCESS) {
				state_Sync[IDX_STATE_SYNC_DB] = STATE_SUCCESS;
				sendMsgToHandler(IDX_STATE_SYNC_DB);
			}
		} else {
			// 从assets复制area.db到数据库目录
			new Thread(new Runnable() {
				// Runs off the calling thread, so the outcome is reported asynchronously through
				// sendMsgToHandler.
				public void run() {
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						is = mContext.getAssets().open("area.db");
						// The copy goes to "area.db.tmp" and is renamed into place only once it is
						// complete.
						fos = new FileOutputStream(file.getPath() + ".tmp");
						byte[] buffer = new byte[1024];
						int count = 0;
						while ((count = is.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
						fos.flush();
						fos.close();
						is.close();
						// Copied under a temporary name first, so a copy that failed midway is not taken
						// for the database on the next call.
						if (!new File(file.getPath() + ".tmp").renameTo(file)) {
							throw new IOException("rename failed: " + file);
						}
						// Locks on the outer instance, the same monitor that sendMsgToHandler
						// synchronizes on, so updating the state and reporting happen as one step
						// relative to other reports.
						synchronized (MainStartUpHandler.this) {
							if (state_Sync[IDX_STATE_SYNC_DB] != STATE_SUCCESS) {
								state_Sync[IDX_STATE_SYNC_DB] = STATE_SUCCESS;
								sendMsgToHandler(IDX_STATE_SYNC_DB);
							}
						}
					} catch (IOException e) {
						Log.i("Test", "sync xml fail: " + Log.getStackTraceString(e));
						// Any IOException from open, copy or rename marks the db task failed; the
						// next sync() resets it to pending and retries.
						synchronized (MainStartUpHandler.this) {
							state_Sync[IDX_STATE_SYNC_DB] = STATE_FAIL;
							sendMsgToHandler(IDX_STATE_SYNC_DB);
						}
					} finally {
						// Closes both streams again in case an exception skipped the explicit
						// close calls above.
						IOUtils.closeQuietly(fos);
						IOUtils.closeQuietly(is);
					}
				}
			}).start();
		}
	}

	/**
	 * 记录现在为页面，以后为正常启动页面
	 */
	public void recodeIsFirstStartUp() {
		// 记录不是第一次运行
		CommonConfig.setFirstSyncComplete(true);
		// 记录上次运行版本
		CommonConfig.setLastVersion(CommonUtils.getLocalVersions(mContext));
	}

	/**
	 * 判断是不是首次同步
	 * 
	 * @return
	 */
	public boolean getIsFirstValue() {
		// Returns the flag that recodeIsFirstStartUp sets once every sync task has succeeded.
		return CommonConfig.isFirstSyncComplete();
	}

	/**
	 * 获取云端服务器上最新的配置信息
	 */
	public RequestHandle getMobileXmlConfig(String configUpdateTime) {
		// Returns null when offline, so the caller has no request handle to track.
		RequestHandle requestHandle = null;

		// Without a network the xml task fails immediately and the Handler is told, rather than
		// waiting for an HTTP callback.
		if (DeviceTools.isNetworkAvailable(mContext)) {
			AsyncHttpClient httpClient = SOSApplication.getGlobalHttpClient();
			RequestParams params = new RequestParams();
			params.put("deviceId", PersistentSharedConfig.getUserId(mContext));
			params.put("lastUpdateTime", configUpdateTime);
			params.put("version", "3.0");
			// Posts the device id, the last config update time and a fixed protocol version; the
			// reply is handled by ResponseHandler.
			requestHandle = httpClient.post(mContext, Config.getDownloadUrl(), params, new ResponseHandler());
		} else {
			Log.i("Test", "sync xml fail");
			state_Sync[IDX_STATE_SYNC_XML] = STATE_FAIL;
			sendMsgToHandler(IDX_STATE_SYNC_XML);
		}
		return requestHandle;
	}

	/**
	 * 用户信息上传
	 * 
	 * @param size
	 */
	public void statistcs(final double size) {
		// Sends statistics on a new thread so the caller is not blocked; the size argument plays
		// no part.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Statistics.sendMessage(mContext);
			}
		}).start();
	}

	/**
	 * 处理接收的XML配置信息
	 * 
	 * @param strResult
	 */
	public void dealXMLConfig(String strResult) {
		// Expects a JSON object with "xml" and "lastUpdateTime". If parsing throws, the exception
		// is only printed and the values stay empty.
		String xmlStr = "";
		String lastUpdateTime = "";
		try {
			JSONObject jsonobj = new JSONObject(strResult);
			xmlStr = jsonobj.getString("xml");
			lastUpdateTime = jsonobj.getString("lastUpdateTime");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// The module config file is rewritten only when non-empty xml was received.
		if (!"".equals(xmlStr)) {
			FileOutputStream outStream;
			try {
				// When Config.configInit is true the file goes to app-private storage; otherwise
				// FILE_MODULE_CONFIG is opened directly as a path.
				if (Config.configInit) {
					outStream = mContext.openFileOutput(Config.FILE_MODULE_CONFIG, Context.MODE_PRIVATE);
				} else {
					outStream = new FileOutputStream(Config.FILE_MODULE_CONFIG);
				}
				outStream.write(xmlStr.getBytes());
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Work plan items are rebuilt and the update time saved even when no new xml was written.
		initWPItemConfig();
		new SyncDbTools(mContext).saveUpdateTime(lastUpdateTime, "mobieConfig");
	}

	/**
	 * Builds one WorkPlanItem per module returned for code "8800" and saves them all. Nothing is
	 * saved when the parser returns null.
	 */
	private void initWPItemConfig() {
		String moduleCode = "8800";
		ArrayList<HashMap<String, String>> modules = ModuleParser.getModuleAAH(moduleCode);
		if (modules != null) {
			List<WorkPlanItem> items = new ArrayList<WorkPlanItem>();
			int c = modules.size();
			for (int i = 0; i < c; i++) {
				HashMap<String, String> map = modules.get(i);
				WorkPlanItem it = new WorkPlanItem();
				it.setCode(map.get("id"));
				it.setName(map.get("text"));
				// Only modules whose "hassubmod" is "1" carry addId and workId; all others get
				// empty strings.
				if ("1".equals(map.get("hassubmod"))) {
					it.setNew_content(map.get("addId"));
					it.setWork_content(map.get("workId"));
				} else {
					it.setNew_content("");
					it.setWork_content("");
				}
				items.add(it);
			}
			WPlanHandler wplanHandler = new WPlanHandler(mContext);
			wplanHandler.saveWorkPlanItem(items);
		}
	}

	// 移动配置文件到手机中
	public void copyModules(String filepath) {
		// Copies from "talnodex/<filepath>" under external storage into the private module config
		// file; I/O errors are only printed.
		String filePath = Environment.getExternalStorageDirectory() + "/talnodex/" + filepath;
		FileOutputStream outStream = null;
		FileInputStream inputStream = null;
		try {
			outStream = mContext.openFileOutput(Config.FILE_MODULE_CONFIG, Context.MODE_PRIVATE);
			inputStream = new FileInputStream(new File(filePath));
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, length);
			}
			inputStream.close();
			outStream.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outStream);
		}
	}

	/**
	 * Returns the parser's module list unchanged.
	 */
	public ArrayList<HashMap<String, String>> initMenuInfo() {
		return ModuleParser.getModules();
	}

	/**
	 * 当异步下载解析XML时，由于没有handler，所以采用回调方式
	 */
	public interface InstallResultResponse {
		public void sendResultResponse(boolean sure);
	}

	/**
	 * Calls back with true when a listener is given; a null listener is ignored.
	 */
	public void sendMessage(InstallResultResponse response) {
		if (response != null) {
			response.sendResultResponse(true);
		}
	}

	public void startConfigService() {
		Intent configIntent = new Intent("com.talnodex.LOCATION_CONFIG_SERVICE");
		mContext.startService(configIntent);
	}

	/*************************************************************************************************************
	 * sync
	 ************************************************************************************************************/

	/**
	 * sync
	 */
	public void sync() {
		// Failed tasks go back to pending so they run again, while succeeded tasks are skipped.
		// Because of this, isSyncProgress reports progress during the retry.
		for (int i = 0; i < state_Sync.length; i++) {
			if (state_Sync[i] == STATE_FAIL)
				state_Sync[i] = STATE_NULL;
		}

		// Tasks are started in the order IM, db, xml, base data, customer. Results may arrive in
		// any order, because most of them are asynchronous.
		if (state_Sync[IDX_STATE_SYNC_IM] != STATE_SUCCESS) {
			Log.i("Test", "syncIM");
			syncIM(); // IM 同步数据
		}

		if (state_Sync[IDX_STATE_SYNC_DB] != STATE_SUCCESS) {
			Log.i("Test", "syncDb");
			syncDb(); // 数据库同步
		}
		if (state_Sync[IDX_STATE_SYNC_XML] != STATE_SUCCESS) {
			Log.i("Test", "syncXmlConfig");
			syncXmlConfig(); // xml下载
		}
		if (state_Sync[IDX_STATE_SYNC_DATA] != STATE_SUCCESS) {
			Log.i("Test", "syncBase");
			syncBase(); // 全量同步数据
		}
		if (state_Sync[IDX_STATE_SYNC_CUSTOMER] != STATE_SUCCESS) {
			Log.i("Test", "syncCustomer");
			syncCustomer();// 客户数据同步
		}
	}

	/**
	 * im 同步处理
	 */
	private void syncIM() {
		// Tracks the handle only if the sync tool returned one.
		RequestHandle syncIMHandle = syncTool.initalSyncIM(HANDLER_IM);
		if (syncIMHandle != null) {
			requestList.add(syncIMHandle);
		}
	}

	/**
	 * 基础数据同步处理
	 */
	private void syncBase() {
		// Clears "sync_data" before the base sync. It is set to true again in SyncResult once both
		// base and customer data have succeeded.
		SharedPreferenceTools.getInstance(mContext).setBoolean("sync_data", false);
		RequestHandle requestHandle = syncTool.initalSync(HANDLER_DATA);
		if (requestHandle != null) {
			requestList.add(requestHandle);
		}
	}

	/**
	 * 客户全量同步处理
	 */
	private void syncCustomer() {
		// Once a full base sync has succeeded ("sync_base_once"), customers are fetched with a
		// typed request whose handle is tracked; before that they are synced page by page.
		if (SharedPreferenceTools.getInstance(mContext).getBoolean("sync_base_once")) {
			RequestHandle requestHandle = syncTool.typeSync(HANDLER_CUSTOMER, "v30_md_customer");
			if (requestHandle != null) {
				requestList.add(requestHandle);
			}
		} else {
			syncTool.syncByPage("v30_md_customer", HANDLER_CUSTOMER);
		}
	}

	/**
	 * 同步DB
	 */
	private void syncDb() {
		// Table info is initialized and table records updated before the area database check, and
		// that check may report success right away.
		DbOperator.getInstance(mContext).initTableInfo();
		handlerTableRecords();
		createDatabase();
	}

	private void handlerTableRecords() {
		// Passes 1 to updateTableRecords for "v40_accompany_org" when accompany visit is
		// configured as 1, otherwise 0.
		if (ConfigConstant.getAccompanyVist() == 1) {
			syncTool.updateTableRecords("v40_accompany_org", 1);
		} else {
			syncTool.updateTableRecords("v40_accompany_org", 0);
		}
	}

	/**
	 * 同步xml配置
	 */
	private void syncXmlConfig() {
		// 获取上次mobileConfig下载的配置更新时间，然后拿着该配置更新时间去服务端比较，
		// 如果有新配置返回，则更新配置，否则不更新
		String configUpdateTime = new SyncDbTools(mContext).queryUpdateTime("v30_ent_mobile_config");

		// The xml task result arrives later through ResponseHandler, or at once if offline.
		RequestHandle mobileXMLConfigRequestHandle = getMobileXmlConfig(configUpdateTime);
		if (mobileXMLConfigRequestHandle != null) {
			requestList.add(mobileXMLConfigRequestHandle);
		}
	}

	/**
	 * get xmldata
	 * 
	 */
	private final class ResponseHandler extends TalnodexHttpResponseHandler {
		/**
		 * Any HTTP failure marks the xml task failed and reports it.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			state_Sync[IDX_STATE_SYNC_XML] = STATE_FAIL;
			Log.i("Test", "sync xml fail: " + Log.getStackTraceString(throwable));
			sendMsgToHandler(IDX_STATE_SYNC_XML);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			Log.i("Test", "sync xml: " + responseString);
			// The reply is processed before the success state is set, so the config is written by
			// the time the Handler hears of success.
			dealXMLConfig(responseString);// 处理xml配置信息
			// The guard keeps a repeated success from adding the xml weight twice.
			if (state_Sync[IDX_STATE_SYNC_XML] != STATE_SUCCESS) {
				state_Sync[IDX_STATE_SYNC_XML] = STATE_SUCCESS;
				sendMsgToHandler(IDX_STATE_SYNC_XML);
			}
		}
	}

	@Override
	public void SyncResult(boolean sucess, String type) {
		Log.i("Test", "sync: " + type + " : " + sucess);
		// Only the first result for a task counts; after success, later callbacks for that type
		// are ignored. Unknown types change nothing.
		if (type.equals(HANDLER_DATA)) {
			if (state_Sync[IDX_STATE_SYNC_DATA] != STATE_SUCCESS) {
				state_Sync[IDX_STATE_SYNC_DATA] = sucess ? STATE_SUCCESS : STATE_FAIL;
				// The base data broadcast is sent on failure as well as success.
				Intent intent = new Intent("com.ixnofen.sync.basedata");
				mContext.sendBroadcast(intent);
				sendMsgToHandler(IDX_STATE_SYNC_DATA);
				// The first-sync flags are written only when base and customer data have both
				// succeeded, whichever callback arrives second.
				if ((state_Sync[IDX_STATE_SYNC_DATA] == STATE_SUCCESS) && (state_Sync[IDX_STATE_SYNC_CUSTOMER] == STATE_SUCCESS)) {
					setFirstBaseSync(sucess);
					SharedPreferenceTools.getInstance(mContext).setBoolean("sync_data", true);
				}
			}
		} else if (type.equals(HANDLER_IM)) {
			if (state_Sync[IDX_STATE_SYNC_IM] != STATE_SUCCESS) {
				state_Sync[IDX_STATE_SYNC_IM] = sucess ? STATE_SUCCESS : STATE_FAIL;
				sendMsgToHandler(IDX_STATE_SYNC_IM);
			}
		} else if (type.equals(HANDLER_CUSTOMER)) {
			if (state_Sync[IDX_STATE_SYNC_CUSTOMER] != STATE_SUCCESS) {
				state_Sync[IDX_STATE_SYNC_CUSTOMER] = sucess ? STATE_SUCCESS : STATE_FAIL;
				sendMsgToHandler(IDX_STATE_SYNC_CUSTOMER);
				if ((state_Sync[IDX_STATE_SYNC_DATA] == STATE_SUCCESS) && (state_Sync[IDX_STATE_SYNC_CUSTOMER] == STATE_SUCCESS)) {
					setFirstBaseSync(sucess);
					SharedPreferenceTools.getInstance(mContext).setBoolean("sync_data", true);
				}
			}
		}
	}

	/**
	 * Synchronized because results come from HTTP callbacks and the createDatabase worker thread.
	 * Failures add nothing to percentage.
	 */
	private synchronized void sendMsgToHandler(int idxSyncType) {
		switch (idxSyncType) {
		case IDX_STATE_SYNC_XML:
			if (state_Sync[idxSyncType] == STATE_SUCCESS) {
				Log.i("Test", "sync xml success");
				percentage += (float) 0.1;
			}
			break;
		case IDX_STATE_SYNC_IM:
			if (state_Sync[idxSyncType] == STATE_SUCCESS) {
				Log.i("Test", "sync im success");
				percentage += (float) 0.2;
			} else {
				Log.i("Test", "sync im fail");
			}
			break;
		case IDX_STATE_SYNC_DB:
			if (state_Sync[idxSyncType] == STATE_SUCCESS) {
				Log.i("Test", "sync db success");
				percentage += (float) 0.1;
			}
			break;
		case IDX_STATE_SYNC_DATA:
			if (state_Sync[idxSyncType] == STATE_SUCCESS) {
				Log.i("Test", "sync base data success");
				percentage += (float) 0.4;
			} else {
				Log.i("Test", "sync base data fail");
			}
			break;
		case IDX_STATE_SYNC_CUSTOMER:
			if (state_Sync[idxSyncType] == STATE_SUCCESS) {
				Log.i("Test", "sync customer data success");
				percentage += (float) 0.2;
			} else {
				Log.i("Test", "sync customer data fail");
			}
			break;
		default:
			break;
		}

		// Any pending task makes this a progress message. Success needs all five tasks to have
		// succeeded; otherwise the message is a failure. Example: IM succeeds first, so percentage
		// is 0.2 and the message is SYNC_PROGRESS. After all five succeed it is about 1.0 and
		// SYNC_SUCCESS.
		int syscCategory = -1;
		if (isSyncProgress()) {
			syscCategory = SYNC_PROGRESS;
		} else if (hasSyncCompleteSuccess()) {
			syscCategory = SYNC_SUCCESS;
			// Records the first-run completion and the current version only on full success.
			recodeIsFirstStartUp();
			LogApi.getInstance("talnodex/log/").info(TAG, "-------------已完成同步-----------------");
		} else {
			LogApi.getInstance("talnodex/log/").info(TAG, "-------------未完成同步-----------------");
			syscCategory = SYNC_FAIL;
		}

		if (mHandler != null) {
			Message msgError = mHandler.obtainMessage();
			// obj carries the cumulative percentage as a Float, not the weight of this one task.
			msgError.obj = percentage;
			msgError.what = syscCategory;
			mHandler.sendMessage(msgError);
		}
	}

	/**
	 * True while any of the five tasks is still pending.
	 */
	public boolean isSyncProgress() {
		return ((state_Sync[IDX_STATE_SYNC_XML] == STATE_NULL) || (state_Sync[IDX_STATE_SYNC_CUSTOMER] == STATE_NULL) || (state_Sync[IDX_STATE_SYNC_DB] == STATE_NULL)
				|| (state_Sync[IDX_STATE_SYNC_DATA] == STATE_NULL) || (state_Sync[IDX_STATE_SYNC_IM] == STATE_NULL));
	}

	/**
	 * True only when all five tasks have succeeded.
	 */
	public boolean hasSyncCompleteSuccess() {
		return ((state_Sync[IDX_STATE_SYNC_IM] == STATE_SUCCESS) && (state_Sync[IDX_STATE_SYNC_DATA] == STATE_SUCCESS) && (state_Sync[IDX_STATE_SYNC_CUSTOMER] == STATE_SUCCESS)
				&& (state_Sync[IDX_STATE_SYNC_XML] == STATE_SUCCESS) && (state_Sync[IDX_STATE_SYNC_DB] == STATE_SUCCESS));
	}

	/**
	 * True when every task has finished and at least one of them failed.
	 */
	public boolean hasSyncCompleteFail() {
		return ((state_Sync[IDX_STATE_SYNC_XML] != STATE_NULL) && (state_Sync[IDX_STATE_SYNC_CUSTOMER] != STATE_NULL) && (state_Sync[IDX_STATE_SYNC_DB] != STATE_NULL)
				&& (state_Sync[IDX_STATE_SYNC_DATA] != STATE_NULL) && (state_Sync[IDX_STATE_SYNC_IM] != STATE_NULL)) && (!hasSyncCompleteSuccess());
	}

	/**
	 * Writes "sync_base_once" only on success and only if it is not already set, so the flag is
	 * never cleared here.
	 */
	private void setFirstBaseSync(boolean sucess) {
		if (sucess && (!SharedPreferenceTools.getInstance(mContext).getBoolean("sync_base_once"))) {
			SharedPreferenceTools.getInstance(mContext).setBoolean("sync_base_once", sucess);
		}
	}

}
