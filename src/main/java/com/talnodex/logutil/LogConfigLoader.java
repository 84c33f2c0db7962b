/*
 * Turns a JSON logging configuration into logger setups for Logger. The configuration comes either
 * from a string passed to applyConfig or, when that string is null, from the hlogConfig.txt asset.
 * The asset route reads the text, pulls out its hlogConfig string and feeds it back into
 * applyConfig, so both routes end in the same parsing. parseLoggers maps each array entry to a
 * LoggerFilter and a LoggerConfig whose directory sits under Logger's log directory. Parsing
 * finishes before the current loggers are cleared, so malformed JSON leaves the previous setup in
 * place.
 */
package com.talnodex.logutil;

import android.content.Context;

import com.talnodex.log.Logger;
import com.talnodex.logger.LoggerConfig;
import com.talnodex.logger.LoggerFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志配置导入类，从配置文件或服务端导入配置
 */
public class LogConfigLoader {

    /**
     * Tag for every message this class writes through Logger.
     */
    private static String TAG = "logutil";

    public static void loadDefaultConfig(Context context) {
        loadConfigFile(context);
    }

    /**
     * 解析并应用日志配置，需包含loggersConfig和recordStack；为null时从asset中加载默认配置
     */
    public static boolean applyConfig(String configStr, Context context) {
        // Stays true on the null path even if the asset is missing or invalid; only an incomplete
        // or unparsable string makes it false.
        boolean result = true;
        if (configStr == null) {
            loadDefaultConfig(context);
        } else {
            try {
                JSONObject secRootConfig = new JSONObject(configStr);
                if (secRootConfig.has("loggersConfig") && secRootConfig.has("recordStack")) {
                    String loggersConfig = secRootConfig.getString("loggersConfig");
                    // Only the value 1 enables stack recording; any other number disables it.
                    int recordStack = secRootConfig.getInt("recordStack");

                    // Parsed before clearLoggers, so a JSONException here is thrown while the old
                    // loggers are still registered.
                    List<LoggerConfig> loggerList = parseLoggersConfig(context, loggersConfig);
                    Logger.clearLoggers();
                    Logger.setRecordStack(recordStack == 1);
                    // An empty array still clears the loggers and leaves none registered.
                    if (loggerList != null && loggerList.size() > 0) {
                        Logger.addLoggers(loggerList);
                    }
                    Logger.info(TAG, "LoggerList:" + loggerList);
                    Logger.info(TAG, "recordStack:" + recordStack);
                } else {
                    Logger.warn(TAG, "配置不全，有问题 ");
                    result = false;
                }
            } catch (JSONException e) {
                Logger.error(TAG, "解析配置的过程出现异常", e);
                result = false;
            }
        }
        return result;
    }

    private static List<LoggerConfig> parseLoggersConfig(Context context, String config) throws JSONException {
        if (config == null) {
            return null;
        }
        JSONArray array = new JSONArray(config);
        return parseLoggers(context, array);
    }

    /**
     * 从asset中加载hlog配置文件hlogConfig.txt
     */
    public static void loadConfigFile(Context context) {
        String hlogConfigTxt = readAssetText(context, "hlogConfig.txt");
        // readAssetText returns null when the asset cannot be opened; then nothing is applied and
        // the existing loggers stay.
        if (hlogConfigTxt != null) {
            Logger.info(TAG, "hlogConfig.txt" + hlogConfigTxt);
            try {
                JSONObject obj = new JSONObject(hlogConfigTxt);
                if (obj.has("hlogConfig")) {
                    String hlogConfig = obj.getString("hlogConfig");
                    // The nested value is non-null text here, so applyConfig takes its parsing
                    // branch rather than calling back into this method.
                    applyConfig(hlogConfig, context);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "loadHLogConfigsFromFile，解析json出现异常", e);
            }
        }
    }

    public static List<LoggerConfig> parseLoggers(Context context, JSONArray array) throws JSONException {
        List<LoggerConfig> loggerConfigs = new ArrayList<>();
        if (array != null) {
            // Device id and base directory are fetched once and shared by every entry.
            String deviceId = Logger.getDeviceId(context);
            String logDir = Logger.getLogDir();
            for (int i = 0; i < array.length(); i++) {
                JSONObject loggerConfigJO = array.getJSONObject(i);
                //日志logger的名称，用于输出到不同的日志文件中
                String name = null;
                if (loggerConfigJO.has("name")) {
                    name = loggerConfigJO.getString("name");
                }
                //匹配的tags
                String[] tags = null;
                if (loggerConfigJO.has("tags")) {
                    String tagStr = loggerConfigJO.getString("tags");
                    // Splits on bare commas with no trimming, so "a, b" yields "a" and " b".
                    tags = tagStr.split(",");
                }
                //匹配的消息内容
                String message = null;
                if (loggerConfigJO.has("message")) {
                    message = loggerConfigJO.getString("message");
                }
                //匹配的日志等级
                int level = 5;
                if (loggerConfigJO.has("level")) {
                    level = loggerConfigJO.getInt("level");
                }
                //匹配的类名
                String[] classes = null;
                if (loggerConfigJO.has("classes")) {
                    String classeStr = loggerConfigJO.getString("classes");
                    classes = classeStr.split(",");
                }
                //匹配的包名
                String[] packages = null;
                if (loggerConfigJO.has("packages")) {
                    String packageStr = loggerConfigJO.getString("packages");
                    packages = packageStr.split(",");
                }
                LoggerFilter filter = new LoggerFilter(tags, message, level, classes, packages);
                // A missing name stays null and concatenates as the text null. For example, logDir
                // /data/logs, name net and device id abc give directory /data/logs/net and name
                // net_abc.
                String dir = logDir + File.separator + name;
                LoggerConfig loggerConfig = new LoggerConfig(filter, dir, name + "_" + deviceId);
                loggerConfigs.add(loggerConfig);
            }
        }
        return loggerConfigs;
    }

    /**
     * 从asset中读取文本
     */
    private synchronized static String readAssetText(Context context, String fileName) {
        String str;
        // Lines are appended without separators, so the returned text has its line breaks dropped.
        StringBuffer sb = new StringBuffer();
        try (InputStream is = context.getResources().getAssets().open(fileName);
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }
}
