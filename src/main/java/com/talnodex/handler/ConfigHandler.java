/*
 * Loads app settings into the static ConfigConstant store and the log configuration from a JSON
 * array string. When login config is enabled, loadConfig takes that string from the current
 * session's UserInfo; otherwise it resets everything to defaults. applyConfigData ignores a string
 * equal to the one last stored by parseConfigData. A new string first resets ConfigConstant to
 * defaults, so keys it lacks fall back to defaults instead of keeping older values.
 * parseConfigData reads each array element's "value" object key by key, passing location, photo
 * and offline-time values through helpers that convert them before storing.
 */
package com.talnodex.handler;

import android.content.Context;
import android.text.TextUtils;

import com.talnodex.config.AppConfig;
import com.talnodex.dao.config.ConfigConstant;
import com.talnodex.dao.config.LocationConfig;
import com.talnodex.dao.config.PhotoConfig;
import com.talnodex.log.Logger;
import com.talnodex.logutil.LogConfigLoader;
import com.talnodex.user.UserInfo;
import com.talnodex.util.UserSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigHandler {
    private Context context;

    public ConfigHandler(Context context) {
        this.context = context;
    }


    public void loadConfig() {
        if (AppConfig.isLoginConfigEnabled()) {
            // 配置文件开启后，从缓存UserInfo中获取配置信息;缓存内没有数据则使用默认配置
            UserInfo userInfo = new UserInfo.UserInfoBuilder(context).build(UserSession.getCurrentSession(context));
            // A UserInfo whose conf data is null or empty still ends in defaults, through the
            // first check in applyConfigData.
            if (userInfo != null) {
                applyConfigData(userInfo.getConfData());
            } else {
                setDefaultConfig(context);
            }
        } else {
            // 配置文件关闭后，所有系统配置使用默认值
            setDefaultConfig(context);
        }

    }

    public void applyConfigData(String configData) {
        if (configData == null || TextUtils.isEmpty(configData)) {
            // 配置为空时设置为默认值
            setDefaultConfig(context);
        } else {
            Logger.info("ConfigHandler", "configData:" + configData);
            boolean configDataChanaged;
            // The stored copy is written only at the end of a parsed element that has a "value"
            // object. A string that failed to parse, or that had no such element, is therefore
            // parsed again on every call. Calling twice with the same valid string parses once and
            // only logs the second time.
            if (ConfigConstant.getConfigData() != null && configData.equals(ConfigConstant.getConfigData())) {
                //如果配置文件没有变化，则不在解析配置文件
                configDataChanaged = false;
            } else {
                //如果配置文件有变化，则需要解析配置文件
                configDataChanaged = true;
            }
            if (configDataChanaged) {
                Logger.info("ConfigHandler", "configDataChanaged");
                //首先将配置恢复到默认值
                ConfigConstant.setDefaultValues();
                // 解析配置文件
                parseConfigData(configData);
            }
        }
    }

    /**
     * Static so it can be called without an instance; it resets both ConfigConstant and the log
     * configuration, whereas the reset inside applyConfigData leaves the log configuration alone
     * until parsing reaches the log step.
     */
    public static void setDefaultConfig(Context context) {
        Logger.info("ConfigHandler", "setDefaultConfig");
        ConfigConstant.setDefaultValues();
        LogConfigLoader.loadDefaultConfig(context);
    }

    private void parseConfigData(String configData) {
        try {
            // The string must be a JSON array; an object or malformed text throws and is caught
            // below, leaving ConfigConstant at the defaults just set and the stored copy
            // unchanged. A bad value partway, such as a non-number for an int key, stops parsing
            // there: keys already read keep their new values and later keys stay default.
            JSONArray jsonArray = new JSONArray(configData);
            if (jsonArray.length() != 0) {
                // Every element is applied in turn, so when several carry the same key the last
                // element wins.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject json = jsonArray.getJSONObject(i);

                    // Elements without a "value" object are skipped and do not update the stored
                    // copy.
                    if (json.has("value")) {
                        JSONObject value = json.getJSONObject("value");

                        if (value.has("shakeInterval")) {
                            int shakeInterval = value.getInt("shakeInterval");
                            ConfigConstant.setShakeInterval(shakeInterval);
                        }
                        if (value.has("offlineInterval")) {
                            int offlineInterval = value.getInt("offlineInterval");
                            ConfigConstant.setOfflineInterval(offlineInterval);
                        }
                        if (value.has("spaceLimit")) {
                            int limit = value.getInt("spaceLimit");
                            ConfigConstant.setSpaceLimit(limit);
                        }
                        if (value.has("planPeriod")) {
                            String period = value.getString("planPeriod");
                            ConfigConstant.setPlanPeriod(period);
                        }
                        if (value.has("visitItem")) {
                            String items = value.getString("visitItem");
                            handleVisitItem(items);

                        }
                        if (value.has("workSub")) {
                            String items = value.getString("workSub");
                            handleWorkSub(items);
                        }
                        if (value.has("offlineDataTime")) {
                            int offlineDataTime = value.getInt("offlineDataTime");
                            applyOfflineDataTime(offlineDataTime);
                        }

                        if (value.has("photoConfig")) {
                            String photoConfig = value.getString("photoConfig");
                            parsePhotoConfig(photoConfig);
                        }

                        if (value.has("addLocation")) {
                            String location = value.getString("addLocation");
                            // Each location key is parsed into its own LocationConfig; see
                            // parseLocationConfig for the flag convention.
                            ConfigConstant.setAddLocation(parseLocationConfig(location));
                        }

                        if (value.has("autoLocation")) {
                            String location = value.getString("autoLocation");
                            ConfigConstant.setAutoLocation(parseLocationConfig(location));

                        }

                        if (value.has("visitLocation")) {
                            String location = value.getString("visitLocation");
                            ConfigConstant.setVisitLocation(parseLocationConfig(location));
                        }

                        if (value.has("travelLocation")) {
                            String location = value.getString("travelLocation");
                            ConfigConstant.setTravelLocation(parseLocationConfig(location));
                        }
                        if (value.has("attendLocation")) {
                            String location = value.getString("attendLocation");
                            ConfigConstant.setAttendLocation(parseLocationConfig(location));
                        }

                        if (value.has("monitorInterval")) {
                            int interval = value.getInt("monitorInterval");
                            ConfigConstant.setMonitorInterval(interval);
                        }
                        if (value.has("syncInterval")) {
                            int interval = value.getInt("syncInterval");

                            ConfigConstant.setSyncInterval(interval);
                        }
                        if (value.has("reportSyncInterval")) {
                            int interval = value.getInt("reportSyncInterval");

                            ConfigConstant.setReportSyncInterval(interval);
                        }

                        if (value.has("accompanyVist")) {
                            int accompanyVist = value.getInt("accompanyVist");
                            ConfigConstant.setAccompanyVist(accompanyVist);
                        }

                        // Only the integer 1 turns this flag on and any other number turns it off,
                        // as for the watermark below.
                        if(value.has("imHideRdStat")){
                            int imHideRdStatInt =  value.getInt("imHideRdStat");
                            ConfigConstant.setHideRdState( imHideRdStatInt == 1);
                        }
                        if (value.has("isAddWaterMark")) {
                            int isAddWaterMark = value.getInt("isAddWaterMark");
                            ConfigConstant.setWatermark(isAddWaterMark == 1);
                        }
                        // The log config is decided for each element with a "value" object: a
                        // missing "hlogConfig" key, or a string that LogConfigLoader rejects by
                        // returning false, loads the default log settings.
                        String hlog = null;
                        if (value.has("hlogConfig")){
                            hlog = value.getString("hlogConfig");
                        }
                        if(hlog == null){
                            LogConfigLoader.loadDefaultConfig(context);
                        }else{
                            if (!LogConfigLoader.applyConfig(hlog,context)){
                                LogConfigLoader.loadDefaultConfig(context);
                            }
                        }
                        // Recorded only after every key of this element was read without an
                        // exception, so a failed parse is retried on the next call.
                        ConfigConstant.setConfigData(configData);
                    }

                }
            }
        } catch (JSONException e) {
            // Parse errors are only printed; the caller gets no signal and ConfigConstant keeps
            // whatever was applied before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Builds a LocationConfig from a JSON object string; absent keys leave the LocationConfig's
     * own defaults. Malformed JSON or a bad value stops reading there but still returns the partly
     * filled object, never null.
     */
    private LocationConfig parseLocationConfig(String json) {
        LocationConfig locationConfig = new LocationConfig();
        try {
            JSONObject jo = new JSONObject(json);

            if (jo.has("activate")) {
                String activate = jo.getString("activate");
                // The switch flags here use the opposite convention to the integer flags above:
                // the string "0" means on, so "0" gives true and "1" or any other text gives
                // false. gpsSwitch and netSwitch follow the same rule.
                if (activate.equals("0")) {
                    locationConfig.setActivate(true);
                } else {
                    locationConfig.setActivate(false);
                }
            }

            if (jo.has("beginTime")) {
                String beginTime = jo.getString("beginTime");
                locationConfig.setBeginTime(beginTime);

            }
            if (jo.has("locationTimeLong")) {
                int locDuration = jo.getInt("locationTimeLong");
                locationConfig.setLocDuration(locDuration);

            }
            if (jo.has("endTime")) {
                String endTime = jo.getString("endTime");
                locationConfig.setEndTime(endTime);
            }
            if (jo.has("gpsoffset")) {
                int offset = jo.getInt("gpsoffset");
                locationConfig.setGpsoffset(offset);

            }

            if (jo.has("gpsSwitch")) {
                String gpsSwitch = jo.getString("gpsSwitch");
                if (gpsSwitch.equals("0")) {
                    locationConfig.setGpsSwitch(true);
                } else {
                    locationConfig.setGpsSwitch(false);
                }
            }
            if (jo.has("locInterval")) {
                int locInterval = jo.getInt("locInterval");
                locationConfig.setLocInterval(locInterval);

            }
            if (jo.has("netoffset")) {
                int netoffset = jo.getInt("netoffset");
                locationConfig.setNetoffset(netoffset);
            }

            if (jo.has("netSwitch")) {
                String netSwitch = jo.getString("netSwitch");
                if (netSwitch.equals("0")) {
                    locationConfig.setNetSwitch(true);
                } else {
                    locationConfig.setNetSwitch(false);
                }
            }
            if (jo.has("locPeriod")) {
                String locPeriod = jo.getString("locPeriod");
                locationConfig.setLocPeriod(locPeriod);
            }

            if (jo.has("locationAgainTimes")) {
                int locRepeat = jo.getInt("locationAgainTimes");
                locationConfig.setLocRepeat(locRepeat);
            }
            if (jo.has("strategy")) {
                int strategy = jo.getInt("strategy");
                locationConfig.setStrategy(strategy);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locationConfig;
    }

    private void handleWorkSub(String items) {

    }

    private void handleVisitItem(String items) {
    }

    private void applyOfflineDataTime(int offlineDataTime) {
        // Converts days to seconds: 3 days becomes 3 × 24 × 60 × 60 = 259200. The product is int
        // arithmetic, so inputs above 24855 days exceed the int range and wrap.
        offlineDataTime = offlineDataTime * 24 * 60 * 60;
        ConfigConstant.setOfflineDataTime(offlineDataTime);

    }

    /**
     * Replaces the stored photo settings with one PhotoConfig per array element. An empty array
     * stores an empty list, and on a parse error the entries built before it are still stored.
     */
    private void parsePhotoConfig(String configJson) {
        ArrayList<PhotoConfig> configs = new ArrayList<PhotoConfig>();
        try {
            JSONArray ja = new JSONArray(configJson);
            if (ja.length() > 0) {

                for (int i = 0; i < ja.length(); i++) {
                    PhotoConfig pc = new PhotoConfig();
                    // Each element is turned back into text and parsed as an object, so an element
                    // that is not a JSON object throws and ends the loop.
                    JSONObject jo = new JSONObject(ja.get(i).toString());
                    if (jo.has("typeName")) {
                        String typeName = jo.getString("typeName");
                        pc.setTypeName(typeName);
                    }
                    if (jo.has("category")) {
                        String category = jo.getString("category");
                        pc.setCategory(category);
                    }
                    configs.add(pc);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ConfigConstant.setPhotoConfig(configs);
    }

}
