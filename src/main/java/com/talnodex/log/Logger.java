/*
 * A static logger: every call goes to logcat at the matching priority, and when file loggers are
 * configured the formatted line is also buffered. Each buffered line is paired with the config it
 * matched, and flush appends the lines to that config's file. A flush happens when 50 entries are
 * buffered or when clearLoggers runs. All shared state is guarded by the Logger class lock.
 */
package com.talnodex.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.talnodex.logger.LoggerConfig;
import com.talnodex.util.DeviceInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger: every line goes to android.util.Log; lines that match a configured
 * LoggerConfig (see LogConfigLoader) are also appended to that logger's file under getLogDir().
 */
public class Logger {

    /**
     * Higher numbers are more severe, and LoggerFilter compares them numerically. Any value other
     * than 1 to 4 goes to Log.e.
     */
    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;

    private static final List<LoggerConfig> loggers = new ArrayList<LoggerConfig>();
    /**
     * pending and pendingTargets are parallel lists: the line at index i goes to the config at
     * index i, so a line that matches two configs is stored twice.
     */
    private static final List<String> pending = new ArrayList<String>();
    private static final List<LoggerConfig> pendingTargets = new ArrayList<LoggerConfig>();
    private static boolean recordStack = false;
    private static String logRoot;

    public static synchronized void init(Context context) {
        // The app-specific external directory is null when external storage is unavailable, and
        // the internal files directory is used then.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        logRoot = new File(base, "log").getAbsolutePath();
    }

    public static synchronized String getLogRoot() {
        // Before init runs, the root falls back to a "talnodex/log" folder on shared external
        // storage.
        if (logRoot == null) {
            logRoot = new File(Environment.getExternalStorageDirectory(), "talnodex/log").getAbsolutePath();
        }
        return logRoot;
    }

    public static String getLogDir() {
        // A root of "/x/log" gives "/x/log/logs".
        return getLogRoot() + File.separator + "logs";
    }

    /** The directories of all configured file loggers. */
    public static synchronized List<String> getLogDirs() {
        List<String> dirs = new ArrayList<String>();
        for (LoggerConfig config : loggers) {
            if (!dirs.contains(config.getDir())) {
                dirs.add(config.getDir());
            }
        }
        return dirs;
    }

    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    public static synchronized void clearLoggers() {
        // Buffered lines are flushed first, so they still reach the configs they matched before
        // those are removed.
        flush();
        loggers.clear();
    }

    public static synchronized void addLoggers(List<LoggerConfig> configs) {
        // Configs are appended to the current list; call clearLoggers first to replace it.
        loggers.addAll(configs);
    }

    public static synchronized void setRecordStack(boolean record) {
        recordStack = record;
    }

    public static void verbose(String tag, String msg) {
        write(VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        write(ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable e) {
        write(ERROR, tag, msg, e);
    }

    /**
     * Without a throwable log writes at DEBUG; the overload with a throwable writes at ERROR.
     */
    public static void log(String tag, String msg) {
        write(DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable e) {
        write(ERROR, tag, msg, e);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void print(String tag, String msg) {
        info(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    private static void write(int level, String tag, String msg, Throwable e) {
        String text = msg == null ? "null" : msg;
        if (e != null) {
            text = text + "\n" + Log.getStackTraceString(e);
        }
        // Logcat is written outside the lock, so only the file buffering is serialized.
        switch (level) {
            case VERBOSE: Log.v(tag, text); break;
            case DEBUG: Log.d(tag, text); break;
            case INFO: Log.i(tag, text); break;
            case WARN: Log.w(tag, text); break;
            default: Log.e(tag, text); break;
        }
        synchronized (Logger.class) {
            if (loggers.isEmpty()) {
                return;
            }
            String caller = null;
            if (recordStack) {
                // Frame 0 is write, frame 1 its direct caller in Logger. For the aliases such as
                // d, i or logDebug, frame 2 is still inside Logger, so the recorded class is
                // Logger itself.
                StackTraceElement[] stack = new Throwable().getStackTrace();
                caller = stack.length > 2 ? stack[2].getClassName() : null;
            }
            // The line holds the time, the numeric level, the tag, an optional "[class]" and the
            // text, for example "... 3 IMGroupDao: find group: ...".
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + " " + tag + (caller != null ? " [" + caller + "]" : "") + ": " + text;
            for (LoggerConfig config : loggers) {
                if (config.getFilter() == null || config.getFilter().matches(level, tag, text, caller)) {
                    pending.add(line);
                    pendingTargets.add(config);
                }
            }
            // The limit counts buffered entries, not calls: one call that matches three configs
            // adds three.
            if (pending.size() >= 50) {
                flush();
            }
        }
    }

    /** Writes the buffered lines to their loggers' files. */
    public static synchronized void flush() {
        for (int i = 0; i < pending.size(); i++) {
            LoggerConfig config = pendingTargets.get(i);
            File dir = new File(config.getDir());
            // The directory is created on demand, and the line is skipped when that fails.
            if (!dir.exists() && !dir.mkdirs()) {
                continue;
            }
            FileWriter writer = null;
            try {
                // The file is opened in append mode as <fileName>.log, once for each line.
                writer = new FileWriter(new File(dir, config.getFileName() + ".log"), true);
                writer.write(pending.get(i));
                writer.write("\n");
            } catch (IOException ex) {
                Log.w("Logger", "write log failed: " + ex.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Lines that failed to write are dropped here too; none are kept for a retry.
        pending.clear();
        pendingTargets.clear();
    }
}
