package com.ixnofen.logapi.tools.log;

import android.os.Environment;

import com.ixnofen.logapi.tools.DateTime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * File log, one instance per folder (relative to external storage). Each day's lines go to
 * DATE.log in that folder, as "DATE TIME LEVEL/tag: message". Debug and info lines are written
 * only while detail logging is on (turnAllDetailLogOn) and at or above the instance's level;
 * error lines always.
 */
public class LogApi {
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int ERROR = 2;

	private static final Map<String, LogApi> INSTANCES = new HashMap<String, LogApi>();
	private static volatile boolean detailLogOn = false;

	private final String dir;
	private volatile int logLevel = DEBUG;

	private LogApi(String dir) {
		this.dir = dir;
	}

	public static synchronized LogApi getInstance(String dir) {
		LogApi api = INSTANCES.get(dir);
		if (api == null) {
			api = new LogApi(dir);
			INSTANCES.put(dir, api);
		}
		return api;
	}

	public static void turnAllDetailLogOn() {
		detailLogOn = true;
	}

	public static void turnAllDetailLogOff() {
		detailLogOn = false;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public void debug(String tag, String msg) {
		write(DEBUG, "D", tag, msg);
	}

	public void info(String tag, String msg) {
		write(INFO, "I", tag, msg);
	}

	public void error(String tag, String msg) {
		write(ERROR, "E", tag, msg);
	}

	private void write(int level, String mark, String tag, String msg) {
		if (level != ERROR && (!detailLogOn || level < logLevel)) {
			return;
		}
		synchronized (LogApi.class) {
			File folder = new File(Environment.getExternalStorageDirectory(), dir);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				return;
			}
			FileWriter writer = null;
			try {
				writer = new FileWriter(new File(folder, DateTime.getDate() + ".log"), true);
				writer.write(DateTime.getDateTime() + " " + mark + "/" + tag + ": " + msg + "\n");
			} catch (IOException e) {
				// A log line that cannot be written is dropped.
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}
}
