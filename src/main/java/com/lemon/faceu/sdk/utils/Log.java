/*
 * Forwards to android.util.Log at each level and formats messages with String.format only when
 * arguments are given.
 */
package com.lemon.faceu.sdk.utils;

/** The library's log over android.util.Log, with format arguments. */
public class Log {

    private static String format(String format, Object... args) {
        // With no arguments the text is passed through as is, so a plain message that contains '%'
        // does not trip the formatter.
        return args.length == 0 ? format : String.format(format, args);
    }

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, format(format, args));
    }

    public static void e(String tag, String message, Throwable throwable) {
        // Keeps the Throwable separate so android.util.Log prints its stack trace after the
        // message.
        android.util.Log.e(tag, message, throwable);
    }

    public static void printStack(String tag, Throwable throwable) {
        // Logs the full stack trace at error level with no extra message.
        android.util.Log.e(tag, android.util.Log.getStackTraceString(throwable));
    }
}
