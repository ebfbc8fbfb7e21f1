package com.zendera.tcaudio.util;

import android.content.Context;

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
    }

    /**
     * logDebug
     * @param tag The class name of the output source.
     * @param message The debug message.
     */
    public static void logDebug(String tag, String message) {
    }

    /**
     * logError
     * @param message The error message.
     */
    public static void logError(String message) {
    }

    /**
     * showToast
     * @param context The context.
     * @param message The message.
     * @param time The duration for which to show the message.
     */
    public static void showToast(Context context, String message, int time) {
    }
}
