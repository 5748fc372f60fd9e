/*
 * Three log levels, each writing the same line to logcat and to LoggerManager, which drops the
 * line while no file is open.
 */
package com.selvalio.ucommon.xlog;

import android.util.Log;

/** The SDK's log: to logcat and, while LoggerManager is open, to its log file. */
public final class L {

    public static void d(String tag, String message) {
        Log.d(tag, message);
        LoggerManager.write("D", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        LoggerManager.write("W", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        LoggerManager.write("E", tag, message);
    }
}
