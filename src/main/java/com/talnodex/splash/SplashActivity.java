/*
 * Shows a full-screen launch screen with a cached splash image, stores the screen metrics in
 * AppConfig, and after a two-second delay picks the next screen. StartupRunnable makes that choice
 * from the AppConfig build checks, whether a gesture password is enabled, and the path of any
 * deep-link URI in the launching intent. Links to notices, approvals, applications or tasks open
 * as a two-activity stack above the main screen. When gesture verification must come first,
 * onActivityResult sets gestureVerified and runs the same decision again. Meanwhile
 * requestWelcomePic asks the server for splash settings, and handleSplashConfig downloads a
 * changed image and saves its path for the next launch's initSplashImage.
 */
package com.talnodex.splash;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.talnodex.activity.ApplyAndApproveActivity;
import com.talnodex.activity.GestureVerifyActivity;
import com.talnodex.activity.LoadingActivity;
import com.talnodex.activity.MainFragmentActivity;
import com.talnodex.activity.UserTrackActivity;
import com.talnodex.activity.WorkTaskManagerActivity;
import com.talnodex.application.PageTracker;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.config.PreferenceUtil;
import com.talnodex.http.RequestHandle;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler2;
import com.talnodex.log.Logger;
import com.talnodex.logutil.usertrack.NickName;
import com.talnodex.sales.R;
import com.talnodex.service.LoginService;
import com.talnodex.userdefined.integral.IntegralHelper;
import com.talnodex.userdefined.notice.NoticeActivity;
import com.talnodex.userdefined.welcome.MainWelcomeActivity;
import com.talnodex.util.AccountUtil;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.GesturePasswordUtil;
import com.talnodex.util.ImageOptionsUtil;
import com.talnodex.util.NetworkUtil2;
import com.talnodex.util.UserSession;
import com.lidroid.xutils.util.IOUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP启动界面
 */
@NickName(value = "splash")
@SuppressLint("NewApi")
public class SplashActivity extends UserTrackActivity {

	/**
	 * Shared application-wide loader, used here only for one synchronous load of the cached splash
	 * file.
	 */
	private ImageLoader imageLoader = SOSApplication.getGlobalImageLoader();
	private ImageView splashImageView;
	private GesturePasswordUtil startupManager = new GesturePasswordUtil();
	/**
	 * Stays false until GestureVerifyActivity returns RESULT_OK for request code 1;
	 * StartupRunnable checks it before it follows a deep link.
	 */
	private boolean gestureVerified = false;
	/**
	 * Receives the outcome of the splash-settings request, but only the no-network case shows
	 * anything. It also schedules StartupRunnable, which is why onDestroy clears all its
	 * callbacks.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case AccountRequestHandler.GET_DATA_NONET: // 无网络
					showToast(getResources().getString(R.string.log_in_no_net));
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info("SplashActivity","onCreate");
		//设置屏幕尺寸等参数
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		AppConfig.screenWidth = dm.widthPixels;
		AppConfig.screenHeight = dm.heightPixels;
		AppConfig.screenDensity = DeviceInfo.getScreenDensity(SplashActivity.this);
		// A 50 dp title bar height, converted to pixels for this screen's density.
		AppConfig.titleBarHeight = NetworkUtil2.dip2px(this,50.0F);// 定义标题高度
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run first because it calls setContentView before looking up the image view; it
		// shows the image path saved on an earlier launch.
		initSplashImage();
		addUpgradeIntegral();
		// 请求欢迎页图片配置
		requestWelcomePic();
		// The runnable runs on the main thread only after onCreate returns, so the preference
		// reset below is already done when the routing reads needLoading.
		messageHandler.postDelayed(new StartupRunnable(), 2000);
		// A NullPointerException from these checks is logged and swallowed so that startup
		// continues.
		try{
			if(UserSession.getAccount()!=null){
				if(AppConfig.isOfficialNeedLoading()){
					PreferenceUtil.reset();
					UserSession.setLoadingMark("");
				}
			}
		} catch(NullPointerException e) {
			Logger.warn("SplashActivity", "如果是清空数据或第一次登录Config.isOfficalNeedLoading()报错");
		};
	}
	
	/**
	 * 打开界面---主界面
	 */
	private void openMainFragment(){
		// Every route that reaches the main screen, including the deep-link stacks, starts
		// LoginService first.
		startLoginService();
		startActivity(new Intent(SplashActivity.this, MainFragmentActivity.class));
	}
	
	/**
	 * 打开欢迎界面
	 */
	private void openWelcome(){
		startActivity(new Intent(SplashActivity.this, MainWelcomeActivity.class));
	}
	
	/**
	 * 打开加载界面
	 */
	private void openLoading(){
		startActivity(new Intent(SplashActivity.this, LoadingActivity.class));
	}
	
	/**
	 * Decides the next screen. Example: official build, gesture enabled, URI path "/sp", not yet
	 * verified → opens GestureVerifyActivity for result 1 and returns. After RESULT_OK it runs
	 * again and opens the approval stack with apply_type 0.
	 */
	class StartupRunnable implements Runnable {

		@Override
		public void run() {
			if (AppConfig.isOfficialVersion()) {
				if (startupManager.isGestureEnabled(SplashActivity.this)) {
					Map<String, String> resultMap = getIntentParams();
					if (resultMap != null && resultMap.size() != 0) {
						String pathStr = resultMap.get("path");
						if (!TextUtils.isEmpty(pathStr)) {
							if (!gestureVerified) { //先验证手势密码，通过后再跳转
								startActivityForResult(new Intent(SplashActivity.this, GestureVerifyActivity.class), 1);
								// Returning here skips finish(), so the splash stays alive to
								// receive the verification result.
								return;
							}
							if (pathStr.equals("/tz")) { //通知
								startActivities(makeNoticeIntents(SplashActivity.this));
							} else if (pathStr.equals("/main")) { // 跳转首页
								openMainFragment();
							} else if (pathStr.equals("/sp")) { //审批
								startActivities(makeApplyIntents(SplashActivity.this,0));
							} else if (pathStr.equals("/ap")) { //申请
								startActivities(makeApplyIntents(SplashActivity.this,1));
							} else if(pathStr.equals("/rw")) { //任务
								startActivities(makeWorkTaskIntents(SplashActivity.this,0));
							} else {
								// An unrecognised non-empty path falls back to the gesture
								// helper's entry screen.
								startupManager.openEntryScreen(SplashActivity.this);
							}
						} else {
							// With no URI or an empty path, verification is started without a
							// result request, and the splash finishes below.
							openGestureVerify();
						}
					}else {//没有跳转，验证手势密码
						openGestureVerify();
					}
				}else {
					// Gesture password is off: go to the loading screen when a load is pending,
					// otherwise to the main screen.
					if (AppConfig.needLoading()) {
						openLoading();
					}else {
						openMainFragment();
					}
				}
				
			}else if(AppConfig.isSkipWelcomeVersion()){
				if (AppConfig.needLoading()) {
					openLoading();
				}else {
					openMainFragment();
				}
			}else if (AppConfig.isWelcomeShown()) {
				// Both reload flags are cleared before loading starts, so the next launch goes
				// straight to the main screen.
				if (AppConfig.needReload() ) {
					UserSession.setNeedReload(false);
					AppConfig.markReloaded();
					openLoading();
				}else {
					openMainFragment();
				}
			}else {
				// The welcome screen has not been shown yet.
				openWelcome();
			}
			
			// Reached by every branch except the early return for deep-link verification.
			SplashActivity.this.finish();
		}
		
	}
	
	private void startLoginService() {
		Logger.info("SplashActivity","startAccountService form " + SplashActivity.this);
		startService(new Intent(SplashActivity.this, LoginService.class));
	}
	
	/**
	 * 升级添加积分
	 */
	private void addUpgradeIntegral(){
		// 升级添加积分
		String accountId = AccountUtil.getAccountId(this);
		// The key includes the account id, so each account has its own flag. A missing value
		// defaults to "false" and triggers the push; this method never writes the key itself.
		String isUpgradeAdd = getSharedPrefs(SplashActivity.this).getString("UPGRADE_ADD_INTEGRAL" + accountId, "false");
		if("true".equals(isUpgradeAdd)){
			// 已经添加过积分
		}else{
			IntegralHelper.pushUpgradeIntegral(this, accountId);
		}
	}

	private void requestWelcomePic() {
		JSONObject json = new JSONObject();

		try {
			// On the first run no time is stored yet, so an empty string is sent.
			json.put("lastUpdateTime", getSharedPrefs(this).getString("SPLASH_IMAGE_LAST_UPDATETIME", ""));
			json.put("packageName",DensityUtil.getPackageName(this));
			json.put("deviceId", DeviceInfo.getDeviceId(this));
			json.put("type", "welcomePic");
			Logger.debug("SplashActivity","V40 Login Json:" + json.toString());
		} catch (JSONException e) {
			Logger.error("SplashActivity",Log.getStackTraceString(e));
		}
		// A JSONException above still lets the partly filled object be sent.
		sendDownlinkRequest(json, AppConfig.getWelcomePicUrl()); //配置参数URL
	}
	
	@SuppressLint("NewApi")
	private void initSplashImage() {
		setContentView(R.layout.layout_splash);
		splashImageView = (ImageView) findViewById(R.id.splashImageView);
		// The path was written by saveSplashConfig. If it is empty, the layout's own background
		// stays.
		String imagePath = getSharedPrefs(this).getString("SPLASH_IMAGE_URL", "");
		DisplayImageOptions optionsImageLoader = ImageOptionsUtil.getDefaultOptions();
		try {
			if (!TextUtils.isEmpty(imagePath)) {
				/*
				 * 只有在图片路径存在时才会往下走
				 */
				/*调用同步方法加载图片*/
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imageLoader.loadImageSync("file://" + imagePath, optionsImageLoader));
				// The background is replaced only when a bitmap was actually decoded.
				if(bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
					splashImageView.setBackgroundDrawable(bitmapDrawable);
				}
			}
		} catch (Exception e) {
			// A missing cached file only logs a warning; other errors print a stack trace. In both
			// cases the default background remains.
			if (e instanceof FileNotFoundException) {
				/*仅提示找不到该文件*/
				Logger.warn("SplashActivity", "找不到启动页图片");
			}else {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.onPageResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.onPagePause(this);
	}

	@Override
	protected void onDestroy() {
		// Drops the pending StartupRunnable and any queued messages, so no activity is started
		// after destruction.
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	/**
	 * 手势密码验证返回结果
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("SplashActivity",data+"");
		// Request code 1 comes only from the deep-link gate in StartupRunnable. Running it again
		// now passes the gate, and the runnable calls finish itself, so this branch returns.
		if (requestCode == 1 && resultCode == RESULT_OK) { //手势密码验证通过，跳转到指定页
			gestureVerified = true;
			new StartupRunnable().run();
			return;
		}
		// Any other result finishes the splash; a "result" extra of 10 first opens the entry
		// screen.
		if (data!=null  && 10 == data.getExtras().getInt("result") ) {
			Logger.debug("SplashActivity", data.getExtras().getInt("result")+":onActivityResult");
			startupManager.openEntryScreen(this);
		}
		finish();
	}

	/**
	 * 手势密码
	 */
	private void openGestureVerify() {
	    // Started without a result request, so the splash is finished right after by
	    // StartupRunnable.
	    Intent mIntent =new Intent(SplashActivity.this,GestureVerifyActivity.class);
	    mIntent.putExtra("PARAM_INTENT_CODE", 10);
	    mIntent.putExtra("GESTURE_JUMP_MANAGE", 12);
	    mIntent.putExtra("GESTURE_PASSWORD_NEXT", 10);
	    startActivity(mIntent);
	}
	
	
	private void showToast(String msg) {
		Toast toast = Toast.makeText(SplashActivity.this, msg, Toast.LENGTH_LONG);
		if (toast instanceof Toast) {
			VdsAgent.showToast(toast);
		} else {
			toast.show();
		}
	}
	
	/**
	 * 获取SharedPreferences
	 * 
	 * @param context
	 * @return
	 */
	private SharedPreferences getSharedPrefs(Context context) {
		// Every caller gets the session-wide preferences; the context argument is not used.
		return UserSession.getPreferences();
	}
	
	/**
	 * 向服务器发送下行请求
	 * 
	 * @param json
	 * @param url
	 */
	private RequestHandle sendDownlinkRequest(JSONObject json, String url) {
		// Stays null when there is no network; in that case the NONET message makes messageHandler
		// show a toast.
		RequestHandle handle = null;
		if (NetworkUtil2.isNetworkAvailable(SplashActivity.this)) {
			String downlinkReq = json.toString();
			Logger.debug("SplashActivity", AppConfig.getServerAddress() + ", 请求json:" + downlinkReq);
			// The whole JSON text is posted as the single form field "downlinkReqStr".
			handle = SOSApplication.getAppDataHolder().post(SplashActivity.this, url,
					new RequestParams("downlinkReqStr", downlinkReq), new ResponseHandler2() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, String responseBody) {
							Logger.debug("SplashActivity", "网络请求返回值:" + responseBody);
							// The settings are processed before the success message is queued;
							// messageHandler ignores success and error messages.
							handleSplashConfig(responseBody);
							// 通知handler成功
							Message msg = messageHandler.obtainMessage();
							msg.obj = responseBody;
							msg.what = AccountRequestHandler.GET_DATA_SUCCESS;
							messageHandler.sendMessage(msg);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
							Logger.debug("SplashActivity", "网络请求返回值:" + statusCode);
							// 通知handler失败
							Message msg = messageHandler.obtainMessage();
							msg.obj = responseBody;
							msg.what = AccountRequestHandler.GET_DATA_ERROR;
							messageHandler.sendMessage(msg);
						}

						@Override
						public boolean isDemo() {
							return false;
						}
					});
		} else {
			Message msg = messageHandler.obtainMessage();
			msg.what = AccountRequestHandler.GET_DATA_NONET;
			messageHandler.sendMessage(msg);
		}
		return handle;
	}

	private void handleSplashConfig(String result) {
		// Each field is read only if present and otherwise stays empty. Only a flag of "1" enables
		// the image.
		if (!TextUtils.isEmpty(result)) {
			Logger.debug("SplashActivity", result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				// 上一次更新时间
				String lastUpdateTime = "";
				// 图片路径
				String imagePath = "";
				// 图片MD5
				String imageMd5 = "";
				// 图片开关配置，1：使用
				String swith = "";
				if(jsonObject.has("lastUpdateTime"))
					lastUpdateTime = jsonObject.get("lastUpdateTime").toString();
				if(jsonObject.has("picPath"))
					imagePath = jsonObject.get("picPath").toString();
				if(jsonObject.has("picMd5"))
					imageMd5 = jsonObject.get("picMd5").toString();
				if(jsonObject.has("flag"))
				swith = jsonObject.get("flag").toString();
				String localImageDir = getImageDir(this);
				if ("1".equals(swith)) {
					// 下载图片
					int splitIndex = imagePath.lastIndexOf("/");// 取得文件名
					// The file name is the text after the last "/", e.g. ".../img/a.png" gives
					// "a.png". A path with no slash gives lastIndexOf -1, so the whole string is
					// kept.
					String sunURL = imagePath.substring(splitIndex + 1);
					String tempImagePath = localImageDir + sunURL;
					// A local file that already matches the MD5 is reused and the settings are
					// saved again. A download whose checksum still fails leaves the earlier
					// settings in place.
					File imageFile = new File(tempImagePath);
					//校验本地文件
					if (!checkFileMd5(imageMd5, this, imageFile)) {
						// 开始下载图片到本地文件
						downloadImage(imagePath, tempImagePath);
						// 下载后校验
						if (checkFileMd5(imageMd5, this, imageFile)) {
							// 记录图片配置信息
							saveSplashConfig(tempImagePath, lastUpdateTime);
						}
					} else {
						Logger.debug("SplashActivity", "-----------------------------------不需要下载图片 ");
						// 记录图片配置信息
						saveSplashConfig(tempImagePath, lastUpdateTime);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void saveSplashConfig(String filePath, String lastUpdateTime) {
		SharedPreferences sp = getSharedPrefs(this);
		// Path and time are committed in two separate edits.
		sp.edit().putString("SPLASH_IMAGE_URL", filePath).commit();
		sp.edit().putString("SPLASH_IMAGE_LAST_UPDATETIME", lastUpdateTime).commit();
		Logger.debug("SplashActivity", "-----------------------------------保存图片配置成功 ");
	}
	
	/**
	 * 下载图片到指定路径下
	 * 
	 * @param imageUrl
	 * @param saveUrl
	 */
	private void downloadImage(String imageUrl, String saveUrl) {
		Logger.debug("SplashActivity", "-----------------------------------下载图片 ");
		FileOutputStream os = null;
		InputStream is = null;
		try {
			os = new FileOutputStream(saveUrl);
			URL url = new URL(imageUrl);
			is = url.openStream();
			// Copies the stream one byte at a time until read returns -1.
			int readByte = is.read();
			while (readByte != -1) {
				os.write(readByte);
				readByte = is.read();
			}
			is.close();
			os.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// After an I/O error the partly written file is deleted, so a half-written image is
			// never kept.
			new File(saveUrl).delete();
		} finally {
			// Runs after the explicit closes as well; closing quietly twice is harmless.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	/**
	 * MD5校验
	 * 
	 * @param md5
	 *            MD5
	 * @param context
	 *            上下文对象
	 * @param file
	 *            文件对象
	 */
	public static boolean checkFileMd5(String md5, Context context, File file) {
		// True only when both hashes are non-empty and match ignoring case. An exception while
		// hashing leaves localMD5 empty, which gives false.
		boolean result = false;
		String localMD5 = "";
		try {
			// 校验文件md5
			localMD5 = DensityUtil.getFileMd5(file.toString());
			Logger.debug("SplashActivity", "localMd5=" + localMD5 + " servicemd5=" + md5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//文件md5的比较
		if (! TextUtils.isEmpty(localMD5) && ! TextUtils.isEmpty(md5)) {
			if (localMD5.equalsIgnoreCase(md5)) {
				Logger.debug("SplashActivity", "文件md5一致");
				result = true;
			} else {
				Logger.error("SplashActivity", "文件md5不一致");
			}
		}else {
			Logger.debug("SplashActivity","MD5为空");
		}
		
		return result;
	}
	
	/**
	 * 获取图片保存路径
	 * 
	 * @param context
	 *            上下文对象
	 * @return 图片保存路径
	 */
	public static String getImageDir(Context context) {
		File pathFile;
		String path = "";
		try {
			// 判断是否有SD卡
			if (isSdCardMounted()) {
				// The directory is <external storage>/Android/system/<package> when external
				// storage is mounted, otherwise <files dir>/Android/system.
				pathFile = new File(Environment.getExternalStorageDirectory()
						+ "/Android/system/" + context.getPackageName());
			} else {
				pathFile = new File(context.getFilesDir() + "/Android/system/");
			}
			if (!pathFile.exists()) {
				// 创建文件夹
				pathFile.mkdirs();
			}
			// The trailing "/" lets callers append a file name directly. If an exception occurs,
			// "" is returned instead.
			path = pathFile.toString() + "/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * 判断SD卡是否安装
	 * 
	 * @return 返回
	 */
	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 获取到达指定页的intent参数
	 * @return
	 */
	private Map<String, String> getIntentParams() {
		// Never returns null: with no URI the map is empty. Example: a URI with path segments "sp"
		// and query "x=1" gives path "/sp" and query "x=1".
		Intent fromIntent = getIntent();
		Uri data=fromIntent.getData();
		Map<String, String> resultMap = new HashMap<String, String>();	

		if(data!=null){
			Logger.debug("SplashActivity",data.toString());
			try {
				resultMap.put("scheme", data.getScheme());
				resultMap.put("host", data.getHost());
				List<String> param=data.getPathSegments();
				StringBuffer pathBuffer=new StringBuffer();
				for (int i = 0; param!=null&& i < param.size(); i++) {
					pathBuffer.append("/"+param.get(i));
				}
				resultMap.put("path", pathBuffer.toString());
				// The query may be null when the URI has none.
				resultMap.put("query",	data.getQuery());
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Logger.debug("SplashActivity","handleIntent:uri is null");
		}
		
		return resultMap;
	}
	
	/**
	 * 通知界面
	 * @return
	 */
	private Intent[] makeNoticeIntents(Context context) {
		startLoginService();
		
		// makeRestartActivityTask clears the task and makes the main screen its root; the second
		// intent is pushed on top, so Back returns to the main screen.
		Intent mainIntent = Intent.makeRestartActivityTask(new ComponentName(context,MainFragmentActivity.class));//layer1 MainActivity
		Intent noticeIntent = new Intent(context, NoticeActivity.class); //layer2 通知
	    
	    return new Intent[] {mainIntent, noticeIntent};
	}
	
	/**
	 * 申请审批界面
	 * @return
	 */
	private Intent[] makeApplyIntents(Context context,int applyType) {
		startLoginService();
		
		Intent mainIntent = Intent.makeRestartActivityTask(new ComponentName(context,MainFragmentActivity.class));//layer1 MainActivity
		Intent planIntent = new Intent(context, ApplyAndApproveActivity.class); //layer2 申请审批
		// 0 comes from the "/sp" path, 1 from "/ap".
		planIntent.putExtra("apply_type", applyType);
	    
	    return new Intent[] {mainIntent, planIntent};
	}
	
	/**
	 * 任务界面
	 * @return
	 */
	private Intent[] makeWorkTaskIntents(Context context,int applyType) {
		startLoginService();
		
		// The applyType argument is not put on either intent.
		Intent mainIntent = Intent.makeRestartActivityTask(new ComponentName(context,MainFragmentActivity.class));//layer1 MainActivity
		Intent planIntent = new Intent(context, WorkTaskManagerActivity.class); //layer2 任务
	    
	    return new Intent[] {mainIntent, planIntent};
	}

}
