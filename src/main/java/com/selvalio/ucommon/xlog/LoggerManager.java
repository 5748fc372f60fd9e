/*
 * Keeps one static log-file writer shared by every thread. open creates it, write appends to it
 * and close drops it, and all three lock on the class so lines from different threads never
 * interleave.
 */
package com.selvalio.ucommon.xlog;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Writes the SDK's log lines to one file a day in the app's cache folder "ulive-log". */
public final class LoggerManager {
    private static final String LOG_DIR = "ulive-log";
    private static Writer writer;

    /** Opens today's file, named prefix + date + suffix + ".log"; an open file stays open. */
    public static synchronized void open(Context context, String prefix, String suffix) {
        if (writer != null) {
            return;
        }
        File dir = new File(getCacheLogPath(context));
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            // The name holds the day the file was opened: prefix a and suffix b give a, then the
            // eight-digit day, then b.log. Append mode lets a reopen on the same day continue the
            // file, and a failure leaves writer null so logging goes to logcat only.
            writer = new FileWriter(new File(dir, prefix + day + suffix + ".log"), true);
        } catch (IOException e) {
            writer = null;
        }
    }

    static synchronized void write(String level, String tag, String message) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + level + "/" + tag + ": " + message + "\n");
            // Each line is flushed at once so the file stays current; a write error closes the
            // file, and later lines are then skipped.
            writer.flush();
        } catch (IOException e) {
            close();
        }
    }

    public static synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            // Reset so a later open can create a new file.
            writer = null;
        }
    }

    public static String getCacheLogPath(Context context) {
        return new File(context.getCacheDir(), LOG_DIR).getAbsolutePath();
    }

    public static File[] listCacheLogFiles(Context context) {
        File[] files = new File(getCacheLogPath(context)).listFiles();
        // listFiles gives null when the folder is missing, so callers get an empty array instead.
        return files == null ? new File[0] : files;
    }
}
