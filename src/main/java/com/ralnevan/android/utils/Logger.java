/*
 * Routes SDK log lines to android.util.Log by level. verbose and debug each check their own static
 * switch, and both switches are off until their setter is called, so those lines cost only the
 * check while disabled. info, warn, error, critical and exception always write.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log. Debug and verbose lines are written only when enabled.
 */
public final class Logger {

    /**
     * Static, so one switch covers every tag and thread in the process.
     */
    private static boolean debugEnabled = false;

    private static boolean verboseEnabled = false;

    private Logger() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setVerboseEnabled(boolean enabled) {
        verboseEnabled = enabled;
    }

    public static void verbose(String tag, String msg) {
        if (verboseEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        if (verboseEnabled) {
            Log.v(tag, msg, tr);
        }
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable tr) {
        if (debugEnabled) {
            Log.d(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** A fault the SDK cannot go on from. */
    public static void critical(String tag, String msg) {
        // Log.wtf marks a condition that should never happen, the strongest level offered here.
        Log.wtf(tag, msg);
    }

    /**
     * Writes at error level, exactly as error with a throwable does.
     */
    public static void exception(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
