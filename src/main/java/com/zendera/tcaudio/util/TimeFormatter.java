package com.zendera.tcaudio.util;

import java.io.File;
import java.util.Locale;

/**
 * Text for the screens: time labels from milliseconds (callers divide the service's microseconds
 * by 1000), and the folder and title of a track from its file path.
 */
public class TimeFormatter {

    /**
     * "m:ss", e.g. 205000 gives "3:25". With withHours, a time of an hour or more gets the long
     * form.
     */
    public static String format(long ms, boolean withHours) {
        if (withHours && isLong(ms)) {
            return formatLong(ms);
        }
        long sec = ms / 1000L;
        return String.format(Locale.US, "%d:%02d", sec / 60L, sec % 60L);
    }

    /**
     * "h:mm:ss", e.g. 3723000 gives "1:02:03" and 205000 gives "0:03:25".
     */
    public static String formatLong(long ms) {
        long sec = ms / 1000L;
        return String.format(Locale.US, "%d:%02d:%02d", sec / 3600L, sec / 60L % 60L, sec % 60L);
    }

    /**
     * Whether a length in milliseconds needs the hour field.
     */
    public static boolean isLong(long ms) {
        return ms >= 3600000L;
    }

    /**
     * A MediaStore duration in milliseconds as the list shows it.
     */
    public static String formatDuration(long ms, boolean withHours) {
        return format(ms, withHours);
    }

    /**
     * The folder of a file path, e.g. "/sdcard/Music/a.mp3" gives "/sdcard/Music"; null gives "".
     */
    public static String getFolder(String filePath) {
        String dir = filePath == null ? null : new File(filePath).getParent();
        return dir == null ? "" : dir;
    }

    /**
     * The file name of a path, e.g. "/sdcard/Music/a.mp3" gives "a.mp3"; null gives "".
     */
    public static String getTitle(String filePath) {
        return filePath == null ? "" : new File(filePath).getName();
    }
}
