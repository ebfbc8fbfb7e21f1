package com.zendera.tcaudio.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logger
 *
 */
public class Logger {

    /**
     * logInfo
     * @param tag The class name of the output source.
     * @param message The debug message.
     */
    public static void logInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * logDebug
     * @param tag The class name of the output source.
     * @param message The debug message.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * logError
     * @param message The error message.
     */
    public static void logError(String message) {
        Log.e("Logger", String.valueOf(message));
    }

    /**
     * showToast
     * @param context The context.
     * @param message The message.
     * @param time The duration for which to show the message.
     */
    public static void showToast(Context context, String message, int time) {
        Toast.makeText(context, message, time).show();
    }
}
