/*
 * Schedules a repeating alarm that wakes StatisticsReceiver, and offers report methods that each
 * gather a fixed set of device readings on a new thread. Each report thread holds cacheLock, fills
 * parallel key and value arrays, passes them to reportData and then calls sendCache. sendCache
 * reads a cached JSON array from a private file, wraps it with the device id and a type, and
 * deletes the file. The static synchronized methods lock on the class, which is a different
 * monitor from cacheLock.
 */
package com.talnodex.statistics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.talnodex.log.Logger;
import com.talnodex.util.DeviceInfo;
import com.talnodex.util.UserSession;
import com.talnodex.util.json.JsonArray;
import com.talnodex.util.json.JsonException;
import com.talnodex.util.json.JsonObject2;
import com.ixnofen.sosconfig.SosConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StatisticsUploader {

	/**
	 * Defaults to 30 minutes in milliseconds and is replaced whenever scheduleUpload runs.
	 */
	private static long uploadIntervalMillis = 30 * 60000;
	private static Object cacheLock = new Object();

	public static void scheduleUpload(Context context) {
		// For example, 30 minutes gives 30*1000*60 = 1,800,000 ms, which serves as both the first
		// delay and the repeat period.
		uploadIntervalMillis = SosConfig.statisticsIntervalMinutes * 1000 * 60;
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, StatisticsReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device,
		// so the first broadcast fires one interval after this call.
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + uploadIntervalMillis,
				uploadIntervalMillis, pi);
	}

	/**
	 * Returns null when the file is missing or empty; lines are joined without separators before
	 * parsing.
	 */
	private static synchronized JsonArray readCache(Context context) {
		FileInputStream fis = null;
		JsonArray ret = null;
		try {
			String fileName = getCacheFileName(context);
			fis = context.openFileInput(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			StringBuffer strBuffer = new StringBuffer();
			String tmp = null;
			while ((tmp = reader.readLine()) != null) {
				strBuffer.append(tmp);
			}
			try {
				if (strBuffer.length() != 0) {
					ret = new JsonArray(strBuffer.toString());
				}

			} catch (Exception e) {
				// Content that does not parse as a JSON array is deleted, so the next read does
				// not fail the same way.
				deleteCache(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	private static String getCacheFileName(Context context) {
		return "TsStatistic_cached_" + context.getPackageName();
	}

	public synchronized static void deleteCache(Context context) {
		String fileName = getCacheFileName(context);
		context.deleteFile(fileName);
	}

	private synchronized static void reportData(Context context, String category,
			String[] keys, String[] types, String[] values, String[] cknull) {
	}

	public synchronized static void sendCache(final Context context) {
		JsonArray cache = readCache(context);
		final JsonObject2 json = new JsonObject2();
		Logger.log("Statistics", "sendMessage");
		// With no cache, nothing is added and nothing is deleted, so json stays empty.
		if(cache != null){
			try {
				json.put("data", cache);
				json.put("deviceId", UserSession.getDeviceId(context));
				json.put("type", "statistics");
				// The file is removed right after its contents are copied into json.
				deleteCache(context);
			} catch (JsonException e) {
				e.printStackTrace();
			}
		}
	}

	public static void collectDeviceStatus(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (cacheLock) {
					// Each of the six slots holds one key below; ctypes and cknull stay all null.
					String[] keys = new String[6];
					String[] ctypes = new String[6];
					String[] values = new String[6];
					String[] cknull = new String[6];
					int i = 0;
					keys[i] = "collectGps";
					values[i++] = DeviceInfo.isGpsEnabled(context) ? "1" : "0";
					keys[i] = "collectNet";
					values[i++] = DeviceInfo.getNetworkType(context);
					keys[i] = "collectData";
					values[i++] = DeviceInfo.isDataEnabled(context) ? "1" : "0";
					keys[i] = "collectSpace";
					values[i++] = "" + DeviceInfo.getAvailableSpace();
					keys[i] = "collectTraffic";
					values[i++] = "" + DeviceInfo.getTraffic(context);
					keys[i] = "collectStatistic";
					values[i++] = "1";
					reportData(context, "collect", keys, ctypes, values, cknull);
					sendCache(context);
				}
			}
		}).start();
	}

	public static void reportLocation(Location location, Context context, int time) {
		final Location f_location = location;
		final Context f_context = context;
		final int f_time = time;
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (cacheLock) {
					String[] keys = new String[5];
					String[] ctypes = new String[5];
					String[] values = new String[5];
					String[] cknull = new String[5];
					int i = 0;
					keys[i] = "locationGps";
					values[i++] = DeviceInfo.isGpsEnabled(f_context) ? "1" : "0";
					keys[i] = "locationState";
					// Gives "0" if there is no fix or either coordinate is exactly zero, so
					// latitude 31.2 with longitude 0 gives "0"; otherwise "1".
					values[i++] = f_location == null
							|| f_location.getLatitude() == 0
							|| f_location.getLongitude() == 0 ? "0" : "1";
					keys[i] = "locationTime";
					// Records time as given, as decimal text.
					values[i++] = f_time + "";
					keys[i] = "locationNet";
					values[i++] = DeviceInfo.getNetworkType(f_context);
					keys[i] = "locationStatistic";
					values[i++] = "1";
					reportData(f_context, "location", keys, ctypes, values, cknull);
					sendCache(f_context);
				}
			}
		}).start();
	}

	public static void reportSync(Context context, final String state) {
		final Context f_context = context;
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (cacheLock) {
					String[] keys = new String[4];
					String[] ctypes = new String[4];
					String[] values = new String[4];
					String[] cknull = new String[4];
					int i = 0;
					keys[i] = "syncState";
					values[i++] = state;
					keys[i] = "syncNet";
					values[i++] = DeviceInfo.getNetworkType(f_context);
					keys[i] = "syncData";
					values[i++] = DeviceInfo.isDataEnabled(f_context) ? "1" : "0";
					keys[i] = "syncStatistic";
					values[i++] = "1";
					reportData(f_context, "sync", keys, ctypes, values, cknull);
					sendCache(f_context);
				}
			}
		}).start();
	}

	public static void reportUpload(Context context, final boolean online, final int time) {
		final Context f_context = context;
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (cacheLock) {
					String[] keys = new String[4];
					String[] ctypes = new String[4];
					String[] values = new String[4];
					String[] cknull = new String[4];
					int i = 0;
					keys[i] = "uploadState";
					// Maps online to "1" and offline to "0".
					values[i++] = online ? "1" : "0";
					keys[i] = "uploadTime";
					values[i++] = time + "";
					keys[i] = "uploadNet";
					values[i++] = DeviceInfo.getNetworkType(f_context);
					keys[i] = "uploadStatistic";
					values[i++] = "1";
					reportData(f_context, "upload", keys, ctypes, values, cknull);
					sendCache(f_context);
				}
			}
		}).start();
	}
}
