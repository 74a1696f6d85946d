package ru.zaltevio.MpMyDSSSDK.v2;

import android.util.Log;

import androidx.annotation.Nullable;

/**
 * The SDK's log, written to {@link Log}. The level is a bit mask: each bit lets one level
 * through, so 15 lets errors, warnings, info and debug through, and 31 adds verbose.
 */
final class Logger {

    private static final int ERROR = 1;
    private static final int WARN = 2;
    private static final int INFO = 4;
    private static final int DEBUG = 8;
    private static final int VERBOSE = 16;

    /**
     * Nothing is logged until the application sets a level.
     */
    private static volatile int logLevel = 0;

    private Logger() {
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }

    static int getLogLevel() {
        return logLevel;
    }

    private static void log(int bit, int priority, String tag, String msg, @Nullable Throwable tr) {
        if ((logLevel & bit) == 0) {
            return;
        }
        Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
    }

    static void error(String tag, String msg) {
        log(ERROR, Log.ERROR, tag, msg, null);
    }

    static void error(String tag, String msg, @Nullable Throwable tr) {
        log(ERROR, Log.ERROR, tag, msg, tr);
    }

    static void warn(String tag, String msg) {
        log(WARN, Log.WARN, tag, msg, null);
    }

    static void warn(String tag, String msg, @Nullable Throwable tr) {
        log(WARN, Log.WARN, tag, msg, tr);
    }

    static void info(String tag, String msg) {
        log(INFO, Log.INFO, tag, msg, null);
    }

    static void info(String tag, String msg, @Nullable Throwable tr) {
        log(INFO, Log.INFO, tag, msg, tr);
    }

    static void debug(String tag, String msg) {
        log(DEBUG, Log.DEBUG, tag, msg, null);
    }

    static void verbose(String tag, String msg) {
        log(VERBOSE, Log.VERBOSE, tag, msg, null);
    }
}
