/*
 * Reports whether primary shared storage is mounted with read and write access, by comparing its
 * state string to MEDIA_MOUNTED.
 */
package com.zendera.tcaudio.util;

import android.os.Environment;

/**
 * ストレージについてのユーティリティクラス
 *
 */
public class StorageUtil {

    public static boolean isExternalStorageMounted() {
        String externalStorageStatus = Environment.getExternalStorageState();
        return externalStorageStatus.equals(Environment.MEDIA_MOUNTED);
    }
}
