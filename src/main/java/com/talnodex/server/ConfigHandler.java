/*
 * Reads the logged-in user's configuration JSON and copies each recognised setting into the static
 * setters of ConfigConstant. initConfig finds the user by the id kept in PersistentSharedConfig,
 * takes its conf data and passes it to matchConfigsKey. That method walks an array of objects and
 * reads each object's value member. Location settings are parsed into LocationConfig objects and
 * photo types into a list of PhotoConfig. An absent key leaves the current ConfigConstant value
 * untouched, and a JSON error stops parsing after the earlier settings have been applied.
 */
package com.talnodex.server;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.config.sharedconfig.PersistentSharedConfig;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.dao.config.LocationConfig;
import com.talnodex.dao.config.PhotoConfig;
import com.talnodex.user.UserInfo;
import com.talnodex.util.db.DbOperator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * [Des:配置业务逻辑处理类]
 */
public class ConfigHandler {
	private static final String TABLE_NAME_CONFIG = "ixnofen_config_tb";
	/**
	 * Used as the JSON key whose object holds the settings inside each array element.
	 */
	private static final String TABLE_COLNUM_VALUE = "value";
	/**
	 * 运动轨迹开关
	 */
	public static final String MONITOR_KEY_CONFIG = "monitorInterval";
	/**
	 * 同步数据开关
	 */
	public static final String SYNC_KEY_CONFIG = "syncInterval";
	// 配置字段
	private static final String NOTICE_CONFIG = "shakeInterval";
	private static final String OFFLINE_CONFIG = "offlineInterval";
	private static final String PHOTO_CONFIG = "photoConfig";
	private static final String PHOTO_TYPENAME = "typeName";
	private static final String PHOTO_CATEGORY = "category";
	public static final String ACCOMPANY_VISIT = "accompanyVist";
	private static final String PLAN_SHOW_CONFIG = "planPeriod";
	private static final String VISIT_ITEM_CONFIG = "visitItem";
	private static final String WORK_SUB_CONFIG = "workSub";
	private static final String CLEAR_CONFIG = "offlineDataTime";
	
	private static final String SD_LIMIT_CONFIG = "spaceLimit";
	/**
	 * These are the keys read inside one location setting object by matchLocationConfig.
	 */
	private static final String LOC_ACTIVATE = "activate";
	private static final String LOC_BEGIN_TIME = "beginTime";
	private static final String LOC_DURATION = "locationTimeLong";
	private static final String LOC_END_TIME = "endTime";
	private static final String LOC_GPS_OFFSET = "gpsoffset";
	private static final String LOC_GPS_SWITCH = "gpsSwitch";
	private static final String LOC_INTERVAL = "locInterval";
	private static final String LOC_NET_OFFSET = "netoffset";
	private static final String LOC_NET_SWITCH = "netSwitch";
	private static final String LOC_PERIOD = "locPeriod";
	private static final String LOC_REPEAT = "locationAgainTimes";
	private static final String LOC_STRATEGY = "strategy";
	/**
	 * These are the keys of the five location setting objects, and each one is parsed separately
	 * into its own LocationConfig.
	 */
	public static final String ADD_LOCATION_KEY_CONFIG = "addLocation";
	public static final String AUTO_LOCATION_KEY_CONFIG = "autoLocation";
	public static final String VISIT_LOCATION_KEY_CONFIG = "visitLocation";
	public static final String TRAVEL_LOCATION_KEY_CONFIG = "travelLocation";
	public static final String ATTEND_LOCATION_KEY_CONFIG = "attendLocation";
	public static final String LOG_KEY_CONFIG = "logConfig";
	public static final String LOG_UPLOAD_WAY_KEY = "logUploadWay";
	/**
	 * 上报相关配置
	 */
	private final static String REPORT_SYNC_INTEVAL = "reportSyncInterval";
	private DbOperator m_db;
	private Context mContext;

	public ConfigHandler(Context context) {
		this.m_db = DbOperator.getInstance(context);
		mContext = context;
	}

	/**
	 * Does nothing when no user matches the stored id or when the conf data is null or empty.
	 */
	public void initConfig() {
		UserInfo.UserInfoDao userInfoDao = new UserInfo.UserInfoDaoImpl(mContext);
		UserInfo userInfo = userInfoDao.getUserInfoByAccount(PersistentSharedConfig.getUserId(mContext));
		if (userInfo != null) {
			String value = userInfo.getConfData();
			if (value != null && !TextUtils.isEmpty(value)) {
				matchConfigsKey(value);
			}
		}
	}

	/**
	 * 配置配置项
	 */
	private void matchConfigsKey(String value) {
		try {
			JSONArray jsonArray = new JSONArray(value);
			// An empty array returns early and leaves every ConfigConstant value as it was.
			if (jsonArray.length() == 0) {
				return;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				// Elements without a value object are skipped. When several elements carry the
				// same key, the later element is applied last and its value wins.
				if (jo.has(TABLE_COLNUM_VALUE)) {
					JSONObject configsJo = jo.getJSONObject(TABLE_COLNUM_VALUE);
					// getInt throws JSONException for a value that cannot be read as a number,
					// which ends the whole method and skips every later key and element.
					if (configsJo.has(NOTICE_CONFIG)) {
						ConfigConstant.setShakeInterval(configsJo
								.getInt(NOTICE_CONFIG));
					}
					if (configsJo.has(OFFLINE_CONFIG)) {
						ConfigConstant.setOfflineInterval(configsJo
								.getInt(OFFLINE_CONFIG));
					}
					if (configsJo.has(SD_LIMIT_CONFIG)) {
						ConfigConstant.setSpaceLimit(configsJo
								.getInt(SD_LIMIT_CONFIG));
					}
					if (configsJo.has(PLAN_SHOW_CONFIG)) {
						ConfigConstant.setPlanPeriod(configsJo
								.getString(PLAN_SHOW_CONFIG));
					}
					if (configsJo.has(VISIT_ITEM_CONFIG)) {
						matchVisitItem(configsJo.getString(VISIT_ITEM_CONFIG));
					}
					if (configsJo.has(WORK_SUB_CONFIG)) {
						matchWorkSub(configsJo.getString(WORK_SUB_CONFIG));
					}
					if (configsJo.has(CLEAR_CONFIG)) {
						matchCleanData(configsJo.getInt(CLEAR_CONFIG));
					}
					if (configsJo.has(PHOTO_CONFIG)) {
						// The photo config is read as a string and parsed again as an array in
						// matchPhotoConfig.
						matchPhotoConfig(configsJo.getString(PHOTO_CONFIG));
					}
					// Each location value is read as a string and parsed again. A fresh
					// LocationConfig replaces the previous one, so fields missing from the JSON
					// take whatever a new LocationConfig holds, not the earlier settings.
					if (configsJo.has(ConfigHandler.ADD_LOCATION_KEY_CONFIG)) {
						LocationConfig lc = matchLocationConfig(configsJo
								.getString(ConfigHandler.ADD_LOCATION_KEY_CONFIG));
						ConfigConstant.setAddLocation(lc);
					}
					if (configsJo.has(ConfigHandler.AUTO_LOCATION_KEY_CONFIG)) {
						LocationConfig lc = matchLocationConfig(configsJo
								.getString(ConfigHandler.AUTO_LOCATION_KEY_CONFIG));
						ConfigConstant.setAutoLocation(lc);
					}
					if (configsJo.has(ConfigHandler.VISIT_LOCATION_KEY_CONFIG)) {
						LocationConfig lc = matchLocationConfig(configsJo
								.getString(ConfigHandler.VISIT_LOCATION_KEY_CONFIG));
						ConfigConstant.setVisitLocation(lc);
					}
					if (configsJo.has(ConfigHandler.TRAVEL_LOCATION_KEY_CONFIG)) {
						LocationConfig lc = matchLocationConfig(configsJo
								.getString(ConfigHandler.TRAVEL_LOCATION_KEY_CONFIG));
						ConfigConstant.setTravelLocation(lc);
					}
					if (configsJo.has(ConfigHandler.ATTEND_LOCATION_KEY_CONFIG)) {
						LocationConfig lc = matchLocationConfig(configsJo
								.getString(ConfigHandler.ATTEND_LOCATION_KEY_CONFIG));
						ConfigConstant.setAttendLocation(lc);
					}
					if (configsJo.has(ConfigHandler.LOG_KEY_CONFIG)) {
						ConfigConstant.setLogConfig(configsJo
								.getInt(ConfigHandler.LOG_KEY_CONFIG));
					}
					if (configsJo.has(ConfigHandler.LOG_UPLOAD_WAY_KEY)) {
						ConfigConstant.setLogUploadWay(configsJo
								.getString(ConfigHandler.LOG_UPLOAD_WAY_KEY));
					}
					if (configsJo.has(ConfigHandler.MONITOR_KEY_CONFIG)) {
						ConfigConstant.setMonitorInterval(configsJo
								.getInt(ConfigHandler.MONITOR_KEY_CONFIG));
					}
					if (configsJo.has(ConfigHandler.SYNC_KEY_CONFIG)) {
						ConfigConstant.setSyncInterval(configsJo
								.getInt(ConfigHandler.SYNC_KEY_CONFIG));
					}
					if (configsJo.has(REPORT_SYNC_INTEVAL)) {
						ConfigConstant.setReportSyncInterval(configsJo
								.getInt(REPORT_SYNC_INTEVAL));
					}
					if (configsJo.has(ACCOMPANY_VISIT)) {
						ConfigConstant.setAccompanyVist(configsJo
								.getInt(ACCOMPANY_VISIT));
					}
					
				}
			}

		} catch (JSONException e) {
			// Errors are only printed, and settings applied before the failing key stay in effect.
			e.printStackTrace();
		}

	}

	/**
	 * 运动轨迹时间段等
	 * 
	 * @param value
	 */
	private LocationConfig matchLocationConfig(String value) {
		// Returns a LocationConfig even when parsing fails; it then holds only the fields set
		// before the error.
		LocationConfig lc = new LocationConfig();
		JSONObject jo;
		try {
			jo = new JSONObject(value);
			if (jo.has(LOC_ACTIVATE)) {
				String _value = jo.getString(LOC_ACTIVATE);
				// The activate, GPS and network switches are true only for the exact string "0",
				// and any other text, such as "1", gives false.
				if (_value.equals("0")) {
					lc.setActivate(true);
				} else {
					lc.setActivate(false);
				}
			}
			if (jo.has(LOC_BEGIN_TIME)) {
				lc.setBeginTime(jo.getString(LOC_BEGIN_TIME));
			}
			if (jo.has(LOC_DURATION)) {
				int _value = jo.getInt(LOC_DURATION);
				lc.setLocDuration(_value);
			}
			if (jo.has(LOC_END_TIME)) {
				lc.setEndTime(jo.getString(LOC_END_TIME));
			}
			if (jo.has(LOC_GPS_OFFSET)) {
				int _value = jo.getInt(LOC_GPS_OFFSET);
				lc.setGpsoffset(_value);
			}
			if (jo.has(LOC_GPS_SWITCH)) {
				String _value = jo.getString(LOC_GPS_SWITCH);
				if (_value.equals("0")) {
					lc.setGpsSwitch(true);
				} else {
					lc.setGpsSwitch(false);
				}
			}
			if (jo.has(LOC_INTERVAL)) {
				int _value = jo.getInt(LOC_INTERVAL);
				lc.setLocInterval(_value);
			}
			if (jo.has(LOC_NET_OFFSET)) {
				int _value = jo.getInt(LOC_NET_OFFSET);
				lc.setNetoffset(_value);
			}
			if (jo.has(LOC_NET_SWITCH)) {
				String _value = jo.getString(LOC_NET_SWITCH);
				if (_value.equals("0")) {
					lc.setNetSwitch(true);
				} else {
					lc.setNetSwitch(false);
				}
			}
			if (jo.has(LOC_PERIOD)) {
				lc.setLocPeriod(jo.getString(LOC_PERIOD));
			}
			if (jo.has(LOC_REPEAT)) {
				int _value = jo.getInt(LOC_REPEAT);
				lc.setLocRepeat(_value);
			}
			if (jo.has(LOC_STRATEGY)) {
				int _value = jo.getInt(LOC_STRATEGY);
				lc.setStrategy(_value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lc;
	}

	private void matchVisitItem(String value) {

	}

	private void matchWorkSub(String value) {

	}

	private void matchCleanData(int value) {
		// Days are converted to seconds: 7 gives 7 * 24 * 3600 = 604800. Above 24855 days, the
		// product exceeds the int range and wraps.
		ConfigConstant.setOfflineDataTime(value * 24 * 3600);
	}

	private void matchPhotoConfig(String value) {
		// The list is handed to ConfigConstant after the try block even when parsing fails, so a
		// bad value replaces the earlier list with an empty or partial one.
		ArrayList<PhotoConfig> photoConfigs = new ArrayList<PhotoConfig>();
		try {

			JSONArray urlArray = new JSONArray(value);
			if (urlArray != null && urlArray.length() > 0) {
				for (int i = 0; i < urlArray.length(); i++) {
					PhotoConfig t = new PhotoConfig();
					// Each element is turned back into text and parsed as an object. An element
					// missing typeName or category still adds a PhotoConfig, with that field
					// unset.
					JSONObject urlobjects = new JSONObject(urlArray.get(i)
							.toString());
					if (urlobjects.has(PHOTO_TYPENAME)) {
						t.setTypeName(urlobjects.getString(PHOTO_TYPENAME));
					}
					if (urlobjects.has(PHOTO_CATEGORY)) {
						t.setCategory(urlobjects.getString(PHOTO_CATEGORY));
					}
					photoConfigs.add(t);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ConfigConstant.setPhotoConfig(photoConfigs);

	}

}
