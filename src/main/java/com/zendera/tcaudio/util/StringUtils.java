package com.zendera.tcaudio.util;

public class StringUtils {

    /**
     * The last segment of a path, e.g. "/sdcard/Music/Live" gives "Live".
     */
    public static String getLastToken(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
