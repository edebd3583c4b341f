package com.britetia.sonimupdater.utils;

import android.content.Context;
import android.util.Log;

import com.britetia.sonimupdater.AppUpdater;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Logs through android.util.Log; while file logging is on, each line is also appended to
 * LOG_FILE in the app's files folder. Before the Application exists only Log is used.
 */
public class LogUtils {

    private static final String LOG_FILE = "app_updater_log.txt";

    public static void LOGD(String tag, String message) {
        Log.d(tag, message);
        writeToFile("D", tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
        writeToFile("E", tag, message);
    }

    public static void LOGE(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // The stack trace follows on new lines, so the file matches what logcat shows.
        writeToFile("E", tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void setFileLogging(boolean enabled) {
        PreferenceUtils.setFileLoggingEnabled(enabled);
    }

    /**
     * Synchronized so lines written by several threads do not interleave in the file.
     */
    private static synchronized void writeToFile(String level, String tag, String message) {
        Context context = AppUpdater.getAppContext();
        // PreferenceUtils needs both the Application and its context.
        if (AppUpdater.getApplication() == null || context == null
                || !PreferenceUtils.isFileLoggingEnabled()) {
            return;
        }
        // Opened in append mode for each line, so nothing stays open between calls.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true)) {
            // Each line is "local time, level/tag: message".
            writer.write(AppUtils.getDate(System.currentTimeMillis()) + " " + level + "/" + tag
                    + ": " + message + "\n");
        } catch (IOException e) {
            // Reported through Log only: calling LOGE here would recurse into writeToFile.
            Log.e("LogUtils", "Cannot write log file: " + e.getMessage());
        }
    }
}
