package com.zendera.tcaudio.util;

import android.content.Context;

import java.io.File;

/**
 * A source file's folder and its name without the extension, for the save dialog.
 */
public class PathInfo {
    public String dir;
    public String name;

    public PathInfo(Context context, String filePath) {
        File file = new File(filePath);
        dir = file.getParent();
        name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
    }
}
