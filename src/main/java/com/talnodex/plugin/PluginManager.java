/*
 * Keeps the in-memory plugin list, loaded from the local database at construction, in step with
 * the server, and serves cached plugin files to a WebView. A list check or a pushed JSON message
 * reaches onChange. onChange fans out to installPlugin and uninstallPlugin. These persist through
 * persistPlugin, which writes the database and then the plugins list, and they post PluginEvent or
 * PluginIdEvent on EventBus. A tar download completes asynchronously in writePluginFile. Request
 * interception maps a URL to a plugin by its urlpre prefix and reads the remaining path from that
 * plugin's cache stream. The list, which is also the lock, and a byte-sized LRU cache keyed by URL
 * are shared state.
 */
package com.talnodex.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.easemob.util.FileUtils;
import com.google.gson.Gson;
import com.talnodex.DataCenter.report.DataCenterReporter;
import com.talnodex.application.SOSApplication;
import com.talnodex.config.AppConfig;
import com.talnodex.http.HttpClient;
import com.talnodex.http.RequestParams;
import com.talnodex.http.ResponseHandler;
import com.talnodex.log.Logger;
import com.talnodex.handler.PlugRecordHandler;
import com.talnodex.plugin.campaign.PluginCampaign;
import com.talnodex.sales.R;
import com.talnodex.util.DensityUtil;
import com.talnodex.util.FileCopier;
import com.talnodex.util.UserSession;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件机制 ,写成单例
 */
public class PluginManager {
	
	private static final String TAG = PluginManager.class.getSimpleName();
	
	/**
	 * Result of findPluginRoute: the matched plugin and the URL path after its urlpre, used as the
	 * key into that plugin's cache stream.
	 */
	private static class PluginRoute {
		private final PluginInfo plugin;
		private final String path;
		
		public PluginRoute(PluginInfo plugin, String path) {
			this.plugin = plugin;
			this.path = path;
		}

		public PluginInfo getPlugin() {
			return plugin;
		}
	}
	
	/**
	 * The pluginId is kept beside the bytes so removeCacheByPluginId can drop all URLs belonging
	 * to one plugin.
	 */
	public static class CacheEntry {
		public int pluginId;
		public String url;
		public byte[] data;
		public CacheEntry (int pluginId, String url, byte[] data) {
			this.pluginId = pluginId;
			this.url = url;
			this.data = data;
		}
	};
	
	/**
	 * 全局urlCache
	 */
	private LruCache<String, CacheEntry> cache = new LruCache<String, CacheEntry>(4 * 1024 * 1024) {
		// The cache capacity of 4 * 1024 * 1024 is measured in the units returned here, so at most
		// 4 MiB of entry data is held before the least recently used URLs are evicted.
		@Override
		protected int sizeOf(String key, CacheEntry value) {
			return entrySize(key, value);
		}
		protected int entrySize(String url, CacheEntry entry) {
			return entry.data.length;
		}
	};
	
	/**
	 * Lazily created by getInstance and dropped by destroy. Both are synchronized on the class.
	 */
	private static PluginManager instance;

	/**
	 * 从全局urlCache中获取内容
	 * @param url
	 * @return
	 */
	public byte[] getFromCache(String url) {
		// An empty or null URL counts as a miss. A hit also refreshes the entry's LRU position.
		if (!TextUtils.isEmpty(url)) {
			CacheEntry entry = cache.get(url);
			Log.d(TAG, "get url from global cache , url=" + url + ",  " + (entry == null ? "failed" : "success"));
			return entry == null ? null : entry.data;
		}
		return null;
	}
	
	/**
	 * 向全局urlCache添加内容
	 * @param url
	 * @param data
	 */
	public void addToCache(String url, int pluginId, byte[] data) {
		// Putting a URL that is already present replaces its entry. An empty URL is ignored.
		if (!TextUtils.isEmpty(url)) {
			cache.put(url, new CacheEntry(pluginId, url, data));
			Log.d(TAG, "add file to global cache=" + url);
		}
	}
	
	/**
	 * 清除某插件的globalUrlCache
	 * @param pluginId
	 */
	public void removeCacheByPluginId(int pluginId) {
		// Keys are collected from a snapshot copy and removed afterwards, so the loop never walks
		// the live cache while entries are removed.
		List<String> keyToRemove = new ArrayList<String>();
		for (Map.Entry<String, CacheEntry> ti : cache.snapshot().entrySet()) {
			if(ti.getValue().pluginId == pluginId)
				keyToRemove.add(ti.getKey());
		}
		for(String key : keyToRemove)
			cache.remove(key);
	}
	
	/**
	 * Also used as the monitor for every read and write of the list.
	 */
	public List<PluginInfo> plugins = new ArrayList<PluginInfo>();
	/**
	 * Static, so it outlives one instance. destroy and checkNow reset it to -1, which forces the
	 * next checkPluginList to hit the network.
	 */
	private static long lastCheckTime = -1L;
	private HttpClient httpClient;
	private Context context;
	private String deviceId;
	private String versionName;

	private PluginManager() {
		// Starts from the plugins stored in the database, so routing works before the first server
		// check completes.
		plugins.addAll(new PlugRecordHandler(SOSApplication.getAppContext()).getAllPlugs());
		httpClient = new HttpClient();
		// With zero core threads, a maximum of one and an unbounded queue, requests run one at a
		// time in submission order on a single worker that exits after 10 idle seconds.
		httpClient.setExecutor(new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		context = SOSApplication.getAppContext();
		deviceId = UserSession.getDeviceId(context);
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		// If the lookup fails, versionName stays null and is sent that way in the tar download
		// request.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call runs the constructor, which reads the database and package info on the
	 * calling thread.
	 */
	public static synchronized PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}
	
	public static synchronized void destroy() {
		if (instance != null) {
			instance.clearCache();
			instance = null;
		}
		// Reset even when no instance exists, so a fresh instance checks the plugin list
		// immediately.
		lastCheckTime = -1L;
	}
	
	// 拦截url
	public boolean isValidUrl(String url, boolean allowQuery) {
		if (TextUtils.isEmpty(url))
			return false;
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
			return false;
		// This reduces to rejecting a URL that contains "?" only when allowQuery is false.
		if (!allowQuery && (allowQuery || url.contains("?")))
			return false;
		if (TextUtils.isEmpty(Uri.parse(url).getHost())){
			return false;
		}
		return true;
	}
	
	/**
	 * 查询插件路由
	 * @param url 
	 * @return
	 */
	private PluginRoute findPluginRoute(final String url) {
		if (!isValidUrl(url, true))
			return null;
		String baseUrl = url;
		if (!TextUtils.isEmpty(baseUrl) && baseUrl.contains("?"))
			baseUrl = baseUrl.substring(0, baseUrl.indexOf("?"));
		// A directory-like URL ending in "/" is never routed.
		if (baseUrl.endsWith("/") || !isValidUrl(baseUrl, false))
			return null;
		
		synchronized (plugins) {
			for (PluginInfo plugin : plugins) {
				String urlPre = plugin.getUrlpre();
				if (!isValidUrl(urlPre, false))
					continue;  // 无效的 插件urlPre
				// A URL equal to the urlpre itself leaves an empty path, so it is not routed.
				if (urlPre.equalsIgnoreCase(baseUrl))
					continue;
				if (baseUrl.toLowerCase().startsWith(urlPre.toLowerCase())) {
					String path = baseUrl.substring(urlPre.length());
					return new PluginRoute(plugin, path);
				}
			}
		}
		return null;
	}

	/**
	 * 处理WebView请求，拦截url
	 * @param url
	 * @return
	 */
	public WebResourceResponse interceptRequest(final String url) {
		if (TextUtils.isEmpty(url))
			return null;
		PluginRoute route = findPluginRoute(url);
		if (route == null) {
			Log.d(TAG, "未有插件可处理此请求,url=" + url);
			return null;
		}
		// Returns null, so the WebView loads from the network, whenever the plugin has no cached
		// stream for that path.
		InputStream is = route.getPlugin().getCacheStream(route.path);
		if (is != null) {
			return new WebResourceResponse(FileUtils.getMIMEType(route.path),"UTF-8", is);
		}
		return null;
	}
	
	public void refreshForUrl(final String url){
		PluginRoute route = findPluginRoute(url);
		if(route!=null){
			// Only the plugin that owns this URL keeps a loaded cache. updateCacheState clears
			// every other plugin's cache.
			updateCacheState(route.getPlugin());
		}
	}
	
	
	/**
	 * 有更新时，更新缓存状态
	 * @param newCachePlugin 需要更新缓存的插件实例
	 */
	private void updateCacheState(final PluginInfo newCachePlugin){
		synchronized (plugins) {
			// The comparison uses equals, so an equal but distinct instance passed in still
			// preloads the list's own instance.
			for(PluginInfo plugin : plugins){
				if(newCachePlugin!=null && newCachePlugin.equals(plugin)){
					plugin.preloadCache();
				}else
					plugin.clearCache();
			}
		}
	}

	public PluginInfo getPluginById(int pluginId) {
		PluginInfo find = null;
		synchronized (plugins) {
			// The loop does not break, so if two entries share an appid, the later one is
			// returned. The returned object is the live list entry, not a copy.
			for (PluginInfo plugin : plugins)
				if (plugin.getAppid() == pluginId)
					find = plugin;
		}
		return find;
	}

	public void clearCache() {
		Log.e(TAG, "clearCache() called..");
		synchronized (plugins) {
			for (PluginInfo plugin : plugins)
				plugin.clearCache();
		}
		// Per-plugin caches are cleared under the list lock. The global URL cache is then emptied
		// separately.
		cache.evictAll();// 清空全局缓存
	}

	/**
	 * 保存到MEM
	 * @param plugin
	 */
	private void storePlugin(PluginInfo plugin) {
		if (plugin == null)
			return;
		synchronized (plugins) {
			boolean update = false;
			for (int i = 0; i < plugins.size(); i++) {
				if (plugins.get(i).equals(plugin)) {
					// An equal but different instance replaces the old one, and the old one's
					// cache is cleared first. Storing the same instance again changes nothing but
					// still counts as found, so it is not appended twice.
					if (plugins.get(i) != plugin) {
						plugins.get(i).clearCache();
						plugins.set(i, plugin);
					}
					update = true;
					break;
				}
			}
			if (!update)
				plugins.add(plugin);
		}
	}

	private static void resetCheckTime() {
		lastCheckTime = -1L;
	}

	/**
	 * 更新插件列表
	 * @param checkNow 是否立即更新，否则，为8小时更新一次
	 */
	public void checkPluginList(boolean checkNow, final PluginCheckCallback callback) {
		boolean shouldCheck = false;
		if (checkNow) {
			shouldCheck = true;
			resetCheckTime();
		} else if (lastCheckTime < 0 || (System.currentTimeMillis() - lastCheckTime) / 3600000 > 8) {
			shouldCheck = true;
		}
		Logger.debug(TAG, "checkPluginList...checkNow=" + checkNow + ",shouldCheck=" + shouldCheck);
		if (shouldCheck) {
			// The time is recorded before the request, so a failed request still suppresses
			// non-forced checks for the next interval.
			lastCheckTime = System.currentTimeMillis();
			String url = AppConfig.getPluginListUrl();
			RequestParams params = new RequestParams();
			httpClient.request(context, url, params, new ResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Logger.debug(TAG, "已经获取插件列表");
					// An empty body calls neither callback method.
					if (responseBody != null && responseBody.length > 0) {
						try {
							String resultString = new String(responseBody, "UTF-8");
							onChange(resultString);
							if (callback != null) {
								callback.onSuccess();
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.w(TAG, "检查插件更新失败");
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
		}
	}

	/**
	 * 按类型获取插件列表
	 * @param type
	 * @return
	 */
	public List<PluginInfo> getPluginsByType(int type) {
		int[] types = new int[] { type };
		return getPluginsByTypes(types);
	}

	/**
	 * 按类型获取插件列表
	 * @param types 插件种类
	 * @return 插件列表副本
	 */
	public List<PluginInfo> getPluginsByTypes(int[] types) {
		List<PluginInfo> list = new ArrayList<PluginInfo>();
		synchronized (plugins) {
			for (PluginInfo plugin : plugins) {
				for (int type : types) {
					// The break adds each plugin at most once, even if the types array repeats a
					// value. An empty types array returns an empty list.
					if (plugin.getApptype() == type) {
						// Callers receive copies, so changing them does not touch the managed
						// list.
						list.add(plugin.copy());
						break;
					}
				}
			}
		}
		return list;
	}

	public void closePlugin(int id){
		PluginInfo plugin = getPluginById(id);
		if(plugin != null){
			plugin.resetUnreadCount();
			NotificationManager notificationManager = (NotificationManager) SOSApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// This is the same notification id that onNewMessage uses when it posts the message
			// notification.
			notificationManager.cancel(2000);
			EventBus.getDefault().post(new PluginIdEvent(id));
		}
	}

	public void markPluginRead(int pluginId) {
		PluginInfo plugin = getPluginById(pluginId);
		if (plugin != null) {
			plugin.setHasSeen(true);
			persistPlugin(plugin);
		}
	}
	
	private List<PluginInfo> copyPlugins(){
		List<PluginInfo> list = new ArrayList<PluginInfo>();
		synchronized (plugins) {
			for(PluginInfo plugin : plugins)
				list.add(plugin);
		}
		return list;
	}
	
	public void markSilentPluginsRead(){
		// Iterates a shallow copy, because markPluginRead takes the list lock and stores into the
		// list through persistPlugin.
		for(PluginInfo plugin : copyPlugins()){
			if(plugin.getApptype() == 5 && !plugin.isHasSeen()){
				markPluginRead(plugin.getAppid());
			}
		}
	}
	
	/**
	 * 是否有未读插件
	 */
	public boolean hasUnreadPlugin(){
		// Unread means that at least one plugin of these three types has hasSeen false.
		int[] targetType = new int[]{5, 4, 2};
		List<PluginInfo> plugins = getPluginsByTypes(targetType);
		for(PluginInfo plugin : plugins){
			if(!plugin.isHasSeen()){
				Log.e(TAG, "有未读插件");
				return true;
			}
		}
		Log.e(TAG, "没有未读的插件");
		return false;
	}

	/**
	 * 安装插件
	 * @param installPlugin 要安装的插件
	 */
	public void installPlugin(PluginInfo installPlugin) {
		if (installPlugin == null)
			return;
		// A negative version means the version is absent, and such a plugin is ignored entirely.
		if(installPlugin.getVers() < 0){
			Log.e(TAG, "安装插件，但插件version为空");
			return;
		}
		/**
		 * <code> 安装插件逻辑 <code>
		 * 1.比较原有插件与新插件的版本号，以及其tar是否存在 
		 * l   a)原来插件不存在 ：下载TAR，通知安装
		 * l   b)版本号相同
		 * l       i)tar已下载好 ：不下载，tar沿用原来 
		 * l      ii)tar没下载过或不存在 ：下载TAR且更新URL 
		 * l   c)版本号不同 ：下载TAR且更新URL，通知更新
		 */
		Log.d(TAG, "install plugin=" + installPlugin);
		// true代表需要下载tar
		boolean shouldLoadTar = false;
		// true代表新增
		boolean shouldNotify = false;
		// true代表更新
		boolean shouldUpgradeNotify = false;

		// 和plugins共用锁
		PluginInfo oldPlugin = getPluginById(installPlugin.getAppid());

		// getPluginById returns the live list entry, so the old state is read without copying.
		if (oldPlugin == null) {
			// 原来未有插件，需要下载tar文件、通知新安装事件
			shouldLoadTar = true;
			shouldNotify = true;
		} else {
			Log.d(TAG, "和内存里的插件对比,plug=" + oldPlugin);
			// 比较新旧版本
			if (oldPlugin.getVers() == installPlugin.getVers()) {
				/**
				 * 新旧插件版本相同
				 */
				// 尝试沿用原来的hasSeen状态
				installPlugin.setHasSeen(oldPlugin.isHasSeen());
				// 优化：如果plugin同时设置 缓存下载完、tar文件存在，则不需要覆盖拦截
				if (oldPlugin.isCacheFileDownload() && oldPlugin.getTarFile().exists()) {
					// The tar is reused only when the old entry both says its cache downloaded and
					// its tar file exists. In that case nothing is persisted, and the old instance
					// stays in the list.
					shouldLoadTar = false;
					Log.d(TAG, "版本一致，不需要下载cache,plug=" + oldPlugin);
				} else {
					// 失效情况：版本相同，但是标志为未下载或者tar文件不存在，则要下载
					shouldLoadTar = true;
					Log.d(TAG, "版本一致，但需要下载cache,plug=" + oldPlugin);
				}
			} else {
				// 版本不相同，更新了
				installPlugin.setHasSeen(false);
				// A version change always downloads the tar, resets hasSeen and posts an upgrade
				// event rather than an install event.
				shouldLoadTar = true;
				shouldUpgradeNotify = true;
			}
		}

		if (shouldLoadTar) {
			// 需要更新tar，需要更新状态
			installPlugin.setCacheFileDownload(false);
			
			// 需要更新前保证urlPre的可靠性，否则可能出现urlPre为空（对于move为空来说未处理）、无效url（和非法/xxx.html）、urlPre的尾巴没有遵循（要/结尾）的规范
			String urlPre = installPlugin.getUrlpre();
			// A urlpre that fails validation, including one that contains "?", is blanked so
			// findPluginRoute skips this plugin. An empty urlpre is left as it is.
			if(!isValidUrl(urlPre, false)){
				// 不是一个有效的插件url
				if(!TextUtils.isEmpty(urlPre)){
					// 同时不为空，有问题
					installPlugin.setUrlpre("");
					Log.d(TAG, "安装插件时，发现无效的urlPre=" + urlPre);
				}
			}else if(!urlPre.endsWith("/")){
				// 这些是有效的urlPre的修正，插件urlPre是以/结尾的
				String fixUrlPre = urlPre+"/";
				installPlugin.setUrlpre(fixUrlPre);
				Log.d(TAG, "安装插件时，修正urlPre, 在后面加/,变为="+fixUrlPre);
			}
			// 持久化，同时更新内存
			persistPlugin(installPlugin);
		}

		if (shouldNotify) {
				Log.d(TAG, "EventBus发送广播，安装");
				// Install and upgrade events are posted before the tar download finishes, so
				// listeners see cacheFileDownload as false.
				EventBus.getDefault().post(new PluginEvent("install", installPlugin.copy()));
				// 安装时上报流量
				if(installPlugin.getApptype() == 5){
					PluginCampaign campaign = installPlugin.getCompaign();
					if(campaign != null){
						// 曝光量上报
						DataCenterReporter.report(campaign.getCampaignId(), campaign.getCampaignType(), campaign.getCampaignName(), campaign.getChannel(), installPlugin.getAppid());
					}
				}
		} else if (shouldUpgradeNotify) {
			Log.e(TAG, "EventBus发送广播，更新");
			EventBus.getDefault().post(new PluginEvent("upgrade", installPlugin.copy()));
		}
		// The request carries one parameter, downlinkReqStr, whose value is a JSON object with the
		// os, the app versionName and the deviceId.
		if (shouldLoadTar) {
			// 首先准备post数据的json
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("os", "android");
				jsonObject.put("versionName", versionName);
				jsonObject.put("deviceId", deviceId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestParams params = new RequestParams();
			params.put("downlinkReqStr", jsonObject.toString());
			
			String tarUrl = installPlugin.getDlurl();
			// An unusable download URL ends the install silently. The plugin stays persisted with
			// cacheFileDownload false, so a later install of the same version tries again.
			if(!isValidUrl(tarUrl, true))
				return;
			httpClient.request(context, tarUrl, params, new ResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The installPlugin object captured here, not the list entry, is written and
					// then persisted.
					Log.e(TAG, "onDownload Success");
					/**
					 * 1. 写TAR文件
					 */
					writePluginFile(installPlugin, responseBody);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.e(TAG, "onDownload failed");
				}
			});
		} else {
			Log.d(TAG, "插件缓存文件不需要下载,pluginId=" + installPlugin.getAppid());
		}
	}

	/**
	 * 卸载插件
	 * @param uninstallPluginId 需要卸载的插件的PluginId
	 */
	public void uninstallPlugin(int uninstallPluginId) {
		Log.e(TAG, "uninstall plugin=" + uninstallPluginId);
		PluginInfo targetPlugin = null;
		// 从内存列表中删除
		synchronized (plugins) {
			// The plugin is removed from memory first, under the lock, so routing stops matching
			// it before its files are deleted.
			for (PluginInfo plugin : plugins) {
				if (plugin.getAppid() == uninstallPluginId) {
					targetPlugin = plugin;
					break;
				}
			}
			if (targetPlugin != null)
				plugins.remove(targetPlugin);
		}

		// 从SQLite记录中删除
		new PlugRecordHandler(context).deletePlug(uninstallPluginId);

		// The database row is deleted even when the id is absent from memory. Files, cache and the
		// event are handled only for a plugin found in the list.
		if (targetPlugin != null) {
			// 清空plugin的缓存文件目录
			if (targetPlugin.getPluginDir().exists()) {
				FileCopier.deleteFile(targetPlugin.getPluginDir().getAbsolutePath());
			}
			// 删除插件的urlStream的缓存
			targetPlugin.clearCache();
			// 发送事件，卸载插件
			EventBus.getDefault().post(new PluginEvent("uninstall", targetPlugin));
		}
	}

	/**
	 * Push接受新消息
	 * @param json New Message Json
	 */
	public void onNewMessage(String json) {
		Log.d(TAG, "onNewMessage,json=" + json);
		try {
			JSONObject jsonObject = new JSONObject(json);
			// All three keys are required. A missing key throws JSONException, which is caught,
			// and nothing else happens.
			int pluginId = jsonObject.getInt("pluginId");
			String notification = jsonObject.getString("desc");
			String msgUrl = jsonObject.getString("url");

			PluginInfo pluginInfo = getPluginById(pluginId);

			// Only plugins of type 2 take unread counts and notifications. Messages for other
			// types or unknown ids are dropped.
			if (pluginInfo != null && pluginInfo.getApptype() == 2) {
				// 增加消息提示计数
				Log.d(TAG, "addUnReadMessage and send eventbus");
				pluginInfo.incrementUnreadCount();
				EventBus.getDefault().post(new PluginIdEvent(pluginId));// 自动通知发送

				// 发送通知栏文字
				if (!TextUtils.isEmpty(notification)) {
					Intent intent = new Intent(SOSApplication.getAppContext(), PluginActivity.class);
					String title = "示例助手";
					intent.putExtra("mode", "messageDetail");
					intent.putExtra("url", msgUrl);
					intent.putExtra("pluginId", pluginId);
					intent.putExtra("CREATE_FROM_NOTIFICATION", true);
					// Request code 1 with FLAG_ONE_SHOT means the intent can be sent only once.
					// The notification id 2000 is the one closePlugin cancels.
					PendingIntent pendingIntent = PendingIntent.getActivity(SOSApplication.getAppContext(), 1, intent,
							PendingIntent.FLAG_ONE_SHOT);
					DensityUtil.showNotification(SOSApplication.getAppContext(), notification, title, notification,
							pendingIntent, R.drawable.ic_launcher, 2000);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "onNewMessage, json parse failed,json=" + json);
		}
	}

	/**
	 * 插件更新，有新增、删除、修改 (1.列表请求 2.插件下发)
	 * @param json JSON
	 */
	public void onChange(String json) {
		Log.d(TAG, "onChange,json=" + json);
		if (TextUtils.isEmpty(json)) {
			Log.e(TAG, "onChange json=null");
			return;
		}
		PluginListResponse pluginListResponseJson = null;
		Gson gson = new Gson();
		try {
			pluginListResponseJson = gson.fromJson(json, PluginListResponse.class);
		} catch (Exception e) {
			Log.e(TAG, "GSON解析json数据失败, 插件数据不正确, json=" + json);
			return;
		}
		// A failure flag or a missing plugins array aborts the whole change.
		if (!pluginListResponseJson.isSuccess() || pluginListResponseJson.getPlugins() == null) {
			Log.e(TAG, "服务器异常返回JSON PLUGIN信息");
			return;
		}
		String operationFlag = pluginListResponseJson.getOperation();
		// Operation names are compared case-insensitively, and any other operation is ignored.
		if (operationFlag.equalsIgnoreCase("install")) {
			// 安装或者更新单个插件信息
			for (PluginInfo plugin : pluginListResponseJson.getPlugins()) {
				installPlugin(plugin);
			}
		} else if (operationFlag.equalsIgnoreCase("uninstall")) {
			// 卸载插件信息
			for (PluginInfo plugin : pluginListResponseJson.getPlugins()) {
				uninstallPlugin(plugin.getAppid());
			}
		} else if (operationFlag.equalsIgnoreCase("list")) {
			// 拉取推送的插件列表

			// uninstall plugin 不存在于reponse plugin中
			List<Integer> needUnInstallPlugins = new ArrayList<Integer>();
			
			// "list" treats the response as the full set. Any plugin in memory that is not equal
			// to a listed one is scheduled for uninstall.
			synchronized (plugins) {
				for (PluginInfo plugin : plugins) {
					if (!containsPlugin(pluginListResponseJson.getPlugins(), plugin)) {
						needUnInstallPlugins.add(plugin.getAppid());
					}
				}
			}

			// The uninstalls run outside the lock and after the loop, because uninstallPlugin
			// locks the list itself and removes from it, which would break the for-each above.
			for (int pluginId : needUnInstallPlugins) {
				uninstallPlugin(pluginId);
			}
			// install?
			for (PluginInfo pluginInfo : pluginListResponseJson.getPlugins()) {
				// Each listed plugin then goes through installPlugin, which skips the download for
				// unchanged versions whose tar is present.
				installPlugin(pluginInfo);
			}
		}
	}

	/**
	 * 适合小范围遍历
	 * 
	 * 
	 * @return
	 */
	private boolean containsPlugin(PluginInfo[] pluginInfos, PluginInfo pluginInfo) {

		boolean ret = false;
		// This is a linear scan using equals, done once per in-memory plugin, so "list" costs the
		// product of both sizes.
		for (PluginInfo pi : pluginInfos) {
			if (pi.equals(pluginInfo)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * 持久化并更新PluginInfo
	 * @param plugin 更新后的插件对象
	 */
	private void persistPlugin(PluginInfo plugin) {
		// The database is written before memory, so storePlugin may clear an older instance's
		// cache only after the new record is saved.
		new PlugRecordHandler(context).insertOrUpdatePlugs(plugin);
		storePlugin(plugin);
	}

	private void writePluginFile(PluginInfo plugin, byte[] responseBody) {
		File file = plugin.getTarFile();
		// Any existing tar is deleted and missing parent directories are created before the
		// response bytes are written as they are.
		if (file.exists()) {
			file.delete();
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file, false);
			try {
				fos.write(responseBody);
				fos.flush();
			} finally {
				fos.close();
			}
			Log.e(TAG, "zip解压缩tar资源成功,tar size=" + file.length());
			// The flag is set and persisted only after the stream closes without error, so a
			// partial write never reads as downloaded.
			plugin.setCacheFileDownload(true);
			// 持久化，同时更新列表
			persistPlugin(plugin);
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the flag is changed only on this object and not persisted.
			plugin.setCacheFileDownload(false);
		}
	}

	public static void openMarket(Context context, int marketType) {
		// The market screen is chosen by the "mode" extra, with marketType passed along.
		Intent intent = new Intent(context, PluginActivity.class);
		intent.putExtra("mode", "market");
		intent.putExtra("marketType", marketType);
		context.startActivity(intent);
	}

	public static void openPlugin(Context context, int pluginId) {
		// The default opening is with quickMode false.
		openPluginWithMode(context, pluginId, false);
	}

	public static void openPluginWithMode(Context context, int pluginId, boolean quickMode) {
		Intent intent = new Intent(context, PluginActivity.class);
		intent.putExtra("mode", "plugin");
		intent.putExtra("pluginId", pluginId);
		intent.putExtra("quickMode", quickMode);
		context.startActivity(intent);
	}

	/**
	 * onSuccess runs only after onChange has processed a non-empty response, and onFailure runs
	 * only on an HTTP failure.
	 */
	public interface PluginCheckCallback {
		public void onSuccess();

		public void onFailure();
	}

}
