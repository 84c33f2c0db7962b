/*
 * Describes one installed plugin and serves its files from a downloaded tar archive. Metadata
 * arrives through setters, and getPluginDir and getTarFile derive the on-disk location from appid.
 * preloadCache reads every file entry on a background thread and passes them to updateCache.
 * updateCache records the entry names and pushes each body into the PluginManager cache, keyed by
 * urlpre plus the entry path. getCacheStream looks in that cache first; if the tar is marked
 * downloaded, it then reads the single entry from the tar and caches it. Two plugins are equal
 * only when both appids are non-negative and match.
 */
package com.talnodex.plugin;

import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.util.IOUtils;
import com.talnodex.config.AppConfig;
import com.talnodex.plugin.campaign.PluginCampaign;
import com.talnodex.util.NoProguard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * 插件信息，包含tar包的下载状态、文件缓存等
 */
@NoProguard
public class PluginInfo {
	public static final int PLUGIN_TYPE_REPORT = 1;
	public static final int PLUGIN_TYPE_CUSTOMER_JOB = 2;
	public static final int PLUGIN_TYPE_CUSTOMER_VISIT = 3;
	public static final int PLUGIN_TYPE_DAILY_JOB = 4;
	public static final int PLUGIN_TYPE_COMPAIGN = 5;
	public static final int PLUGIN_TYPE_CURSOTMER_JOB_DATA_COLLECT = 12;
	//客户管理
	public static final int PLUGIN_TYPE_CUSTOMER_JOB_DATA_MANAGE = 2;

	private static final String TAG = PluginInfo.class.getSimpleName();

	private String desc;
	private String rpurl;
	private String index;
	private String dlurl;
	private String checksum;
	/**
	 * Minus one means unset. Because equals rejects negative ids, a plugin with an unset appid is
	 * not even equal to itself.
	 */
	private int appid = -1;
	private int suiteid = 0;//套件id
	/**
	 * Prefix joined to entry paths to build cache keys; toCacheUrl gives null unless PluginManager
	 * accepts this prefix as a url.
	 */
	private String urlpre;
	
	 private int apptype;//应用类型，见PLUGIN_TYPE_*常量
	 private int vers = -1;//应用版本
	 /**
	  * Stored as 0 or 1 behind the boolean accessors; getCacheStream reads the tar only when it is
	  * 1.
	  */
	 private int cacheFileDownload = 0;//0: 未下载，1: 已下载
	 
	 //标识是否已经使用
	 private int hasSeen = 0;//0: 尚未使用过;1:已经使用过
	 private String icon;//应用图标

	private int installtype;//安装方式

	 /**
	  * Marked transient, so Java serialization, and any serializer that honors the modifier,
	  * leaves it out; copy still carries it over.
	  */
	 private transient int unreadMessageCount = 0;//未读消息数量

	private PluginCampaign compaign;

	private String appname;
	/**
	 * Does not call super.clone, so the class needs no Cloneable; the result is the field-by-field
	 * copy from copy().
	 */
	@Override
	public Object clone() {
		return copy();
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public boolean hasUnreadMessages() {
		// Only type 2 plugins report unread messages. PLUGIN_TYPE_CUSTOMER_JOB_DATA_MANAGE also
		// has the value 2, so those plugins count as well.
		if (! (apptype == PLUGIN_TYPE_CUSTOMER_JOB)) {
			return false;
		}
		return unreadMessageCount > 0;
	}

	public void incrementUnreadCount() {
		unreadMessageCount++;
	}

	public void resetUnreadCount() {
		unreadMessageCount = 0;
	}

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getRpurl() {
		return rpurl;
	}
	public void setRpurl(String rpurl) {
		this.rpurl = rpurl;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getDlurl() {
		return dlurl;
	}
	public void setDlurl(String dlurl) {
		this.dlurl = dlurl;
	}
	
	public boolean isCacheFileDownload() {
		return cacheFileDownload == 1;
	}
	public void setCacheFileDownload(boolean cacheFileDownload) {
		this.cacheFileDownload = cacheFileDownload ? 1:0;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	public boolean isHasSeen() {
		return hasSeen == 1;
	}
	public void setHasSeen(boolean hasSeen) {
		this.hasSeen = hasSeen ? 1:0;
	}
	
	public String getUrlpre() {
		return urlpre;
	}
	public void setUrlpre(String urlpre) {
		this.urlpre = urlpre;
	}
	public int getAppid() {
		return appid;
	}

	public String getSuitename() {
		return suitename;
	}

	public void setSuitename(String suitename) {
		this.suitename = suitename;
	}

	private String suitename;//套件名称
	
	
	public int getVers() {
		return vers;
	}
	public void setVers(int vers) {
		this.vers = vers;
	}
	public void setAppid(int appid) {
		this.appid = appid;
	}
	
	public int getApptype() {
		return apptype;
	}
	public void setApptype(int apptype) {
		this.apptype = apptype;
	}
	public PluginCampaign getCompaign() {
		return compaign;
	}
	public void setCompaign(PluginCampaign compaign) {
		this.compaign = compaign;
	}
	public String getAppname() {
		return appname;
	}
	
	public void setAppname(String appname) {
		this.appname = appname;
	}

	/** The plugin's id (appid), as the report screens name it. */
	public int getId() {
		return appid;
	}

	/** The plugin's type (apptype, see PLUGIN_TYPE_*). */
	public int getType() {
		return apptype;
	}

	/** The plugin's display name (appname). */
	public String getName() {
		return appname;
	}
	
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * For example, appid 42 gives 42/42.tar under AppConfig's plugin directory.
	 */
	public File getTarFile() {
		return new File(getPluginDir(), appid + ".tar");
	}

	public File getPluginDir() {
		return new File(AppConfig.getDirectory("plugin/"), appid + "");
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof PluginInfo)) {
			return false;
		}
		PluginInfo tmp = (PluginInfo)o;
		if (tmp.getAppid() >= 0 && this.getAppid() >= 0) {
			return tmp.getAppid() == getAppid();
		} else {
			return false;
		}
	}
	
	/**
	 * Matches equals: equal plugins share an appid and so share a hash.
	 */
	@Override
	public int hashCode() {
		return appid;
	}
	
	@Override
	public String toString() {
		return "{appid:"+appid+", name:"+this.getAppname()+", type="+this.getApptype()+", version=" + vers +" , cacheDownload=" + cacheFileDownload +" }";
	}

	public int getSuiteid() {
		return suiteid;
	}

	public void setSuiteid(int suiteid) {
		this.suiteid = suiteid;
	}

	public int getInstalltype() {
		return installtype;
	}

	public void setInstalltype(int installtype) {
		this.installtype = installtype;
	}

	/**
	 * 获取拷贝
	 */
	public PluginInfo copy() {
		// Each field is assigned directly, and compaign is the same object in both. cacheFiles and
		// cacheIsRead are not carried over, so the copy starts with an empty name set and no
		// preload state.
		PluginInfo pluginInfo = new PluginInfo();
		pluginInfo.appid = this.appid;
		pluginInfo.suiteid = this.suiteid;
		pluginInfo.apptype = this.apptype;
		pluginInfo.installtype = this.installtype;
		pluginInfo.desc = this.desc;
		pluginInfo.compaign = this.compaign;
		pluginInfo.rpurl = this.rpurl;
		pluginInfo.appname =this.appname;
		pluginInfo.icon = this.icon;
		pluginInfo.vers = this.vers;
		pluginInfo.index = this.index;
		pluginInfo.icon = this.icon;
		pluginInfo.dlurl = this.dlurl;
		pluginInfo.checksum = this.checksum;
		pluginInfo.urlpre = this.urlpre;
		pluginInfo.cacheFileDownload = this.cacheFileDownload;
		pluginInfo.hasSeen = this.hasSeen;
		pluginInfo.unreadMessageCount = this.unreadMessageCount;
		pluginInfo.suitename = this.suitename;
		return pluginInfo;
	}

	/**
	 * Walks entries in order until it finds a file whose name matches relativePath, ignoring case,
	 * and returns its bytes. It returns null when nothing matches or on any IO error.
	 */
	private byte[] readEntryFromTar(String relativePath) {
		byte[] data = null;
		TarArchiveInputStream tap = null;
		try {
			tap = new TarArchiveInputStream(new FileInputStream(getTarFile()));
			while (true) { 
				TarArchiveEntry tae = tap.getNextTarEntry(); 
				if (tae == null) 
					break;
				if (tae.isDirectory())
					continue;
				String entryName = tae.getName();
				if (relativePath.equalsIgnoreCase(entryName)) {
					// On a tar stream, available() gives the bytes left in the current entry, so
					// the buffer is sized to this entry.
					data = new byte[tap.available()];
					int origLen = data.length;
					int offset = 0;
					int len = 0;
					// One read may return fewer bytes than asked, so reading repeats until the
					// buffer is full or the entry ends.
					while((len = tap.read(data, offset, origLen-offset)) != -1) {
						offset += len;
						if (offset >= origLen) {
							break;
						}
					} 
					break;
				}
			} 
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		} finally {
			IOUtils.closeQuietly(tap);
		}
		return data;
	}
	
	/**
	 * Nothing is inserted between prefix and path: with urlpre P and path "index.html" the key is
	 * P followed by "index.html", so P must end with its own separator. Returns null for an empty
	 * path or a prefix PluginManager rejects.
	 */
	private String toCacheUrl(String relativePath) {
		String relativeUrl = null;
		if (!TextUtils.isEmpty(relativePath) && PluginManager.getInstance().isValidUrl(getUrlpre(), false)) {
			relativeUrl = urlpre + relativePath; //fake url
		}
		return relativeUrl;
	}

	/**
	 * Set once updateCache has stored a full tar listing; after that, getCacheStream uses
	 * cacheFiles to reject names not in the tar without opening it.
	 */
	private boolean cacheIsRead = false;
	
	
	/**只是读取一次tar文件，初始化到内存
	 * @param map
	 */
	private void updateCache(HashMap<String, byte[]> map) {
		if (map == null) {
			cacheIsRead = false;
			synchronized (lockObject) {
				cacheFiles.clear();
			}
			PluginManager.getInstance().removeCacheByPluginId(getAppid());
		} else {
			synchronized (lockObject) {
				cacheFiles.clear();
				cacheFiles.addAll(map.keySet());
				cacheIsRead = true;
			}
			Iterator<Map.Entry<String, byte[]>> iterator = map.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, byte[]> entry = iterator.next();
				String relativePath = entry.getKey();
				byte[] data = entry.getValue();
				String url = toCacheUrl(relativePath);
				if (!TextUtils.isEmpty(url) && data != null) {
					PluginManager.getInstance().addToCache(url, getAppid(), data);
				}
			}
		}
	}
	
	/**
	 * 
	 * 预先完全读取TAR文件
	 */
	public void preloadCache() {	
		Log.e(TAG, "readCache"+toString());
		// Returns at once, and results arrive through updateCache when reading ends; if the tar
		// file is missing, nothing is loaded.
		new Thread() {
			@Override
			public void run() {
				File file = getTarFile();
				if (file.exists()) {
					HashMap<String, byte[]> map = new HashMap<String, byte[]>();
					TarArchiveInputStream tap = null;
					try {
						tap = new TarArchiveInputStream(new FileInputStream(file)); 
						while (true) { 
							TarArchiveEntry tae = tap.getNextTarEntry(); 
							if (tae == null) 
								break;
							// Only regular file entries are kept; directories and other entry
							// types are skipped.
							if (!tae.isFile())
								continue;
							String entryName = tae.getName();
							byte[] data = new byte[tap.available()];
							int origLen = data.length;
							int offset = 0;
							int len = 0;
							while((len = tap.read(data, offset, origLen-offset)) != -1) {
								offset += len;
								if (offset >= origLen) {
									break;
								}
							} 
							map.put(entryName, data);
						} 
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "预读取TAR文件，发生IO错误,exception=" + e.getMessage());
					} finally {
						IOUtils.closeQuietly(tap);
					}
					// Reached even after an IO error, so entries read before the failure still go
					// to the cache and the name set.
					updateCache(map);
				}
			}
		}.start();
	}
	
	
	/**
	 * Names of tar entries known to exist. It is guarded by lockObject because preloadCache fills
	 * it from its own thread while getCacheStream reads it.
	 */
	private Set<String> cacheFiles = new HashSet<String>();
	private final Object lockObject = new Object();
	
	/**
	 * 按相对路径获取插件文件内容流
	 * @param relativePath
	 */
	public InputStream getCacheStream(String relativePath) {
		// Returns null when no url can be formed, when a completed preload shows the file is
		// absent, or when the tar is not downloaded or lacks the entry. A file read from the tar
		// is added to both the name set and the PluginManager cache, so the next call is served
		// from memory.
		InputStream stream = null;
		String url = toCacheUrl(relativePath);
		if (!TextUtils.isEmpty(url)) {
			Log.d(TAG, "getCacheFile=" + relativePath + ", url=" + url);
			byte[] data = PluginManager.getInstance().getFromCache(url);
			if (data != null) {
				Log.d(TAG, "getCache from cache,file=" + relativePath);
				stream = new ByteArrayInputStream(data);
			} else {
				// Skips the tar scan for names that a completed preload already showed are absent.
				if (cacheIsRead) {
					synchronized(lockObject) {
						if (!cacheFiles.contains(relativePath)) {
							Log.d(TAG, "getCache,原先读取过TAR文件，不存在此文件名");
							return stream;
						}
					}
				}
				
				if (this.isCacheFileDownload() && getTarFile().exists()) {
					data = readEntryFromTar(relativePath);
					if (data != null) {
						synchronized(lockObject) {
							cacheFiles.add(relativePath);
						}
						Log.d(TAG, "从Tar文件中获取缓存文件成功.." + ",relativePath=" + relativePath
								+", plugin=" + this);
						PluginManager.getInstance().addToCache(url, getAppid(), data);
						stream = new ByteArrayInputStream(data);
					} else {
						Log.d(TAG, "从Tar文件中获取缓存文件失败" + ",relativePath=" + relativePath
								+", plugin=" + this);
					}
				}
			}
		}
		return stream;
	}

	/**
	 * Drops the known names and resets the preload flag, so later lookups go back to reading the
	 * tar.
	 */
	public void clearCache() {
		updateCache((HashMap<String, byte[]>)null);
	}

}
