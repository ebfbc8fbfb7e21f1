/*
 * Picks a file path that does not exist yet, in the app cache directory or under the public Music
 * directory. Each method rewrites the given name through the same character filter. It then probes
 * name plus suffix, then name_1 to name_99 plus suffix, in order, and takes the first one that
 * cannot be opened for reading. Nothing is created on disk, so two calls made before either file
 * is written can return the same path. The methods differ only in the parent directory and, for
 * buildUniqueFileName, in returning just the file name.
 */
package com.zendera.tcaudio.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * FilePathUtil
 *
 */
public class FilePathUtil {

    private static final String TAG = FilePathUtil.class.getSimpleName();

    /**
     * buildCachePath
     * @param context The context.
     * @param fileName The name of the file.
     * @param suffix The file extension.
     * @return A file path.
     */
    public static String buildCachePath(Context context, CharSequence fileName, String suffix) {
        // Stays null when all 100 candidates can be opened, and that null is returned.
        String path = null;
        String fileNameStr = "";

        File parentDir = context.getCacheDir();
        Logger.logDebug(TAG, "parentDir.getPath() : " + parentDir.getPath());
        Logger.logDebug(TAG, "parentDir.getAbsolutePath() : " + parentDir.getAbsolutePath());

        // Only whitespace is changed. Letters, digits, dots and other symbols are copied as they
        // are, and any space or whitespace character becomes a plain space, so "Live\tTake" turns
        // into "Live Take". An empty name leaves only the suffix after the separator.
        for (int i = 0; i < fileName.length(); i++) {
            if (Character.isLetterOrDigit(fileName.charAt(i))) {
                fileNameStr = fileNameStr + fileName.charAt(i);
            } else {
                if (Character.isSpaceChar(fileName.charAt(i))) {
                    fileNameStr = fileNameStr + " ";
                } else if (!Character.isWhitespace(fileName.charAt(i))) {
                    if (fileName.charAt(i) == '.') {
                        fileNameStr = fileNameStr + ".";
                    } else {
                        fileNameStr = fileNameStr + fileName.charAt(i);
                    }
                } else {
                    fileNameStr = fileNameStr + " ";
                }
            }
        }

        // With "song" and ".mp3", and both song.mp3 and song_1.mp3 present, the third try returns
        // the cache path ending in song_2.mp3.
        for (int i = 0; i < 100; i++) {
            String trial;
            if (i > 0) {
                trial = parentDir.getPath() + "/" + fileNameStr + "_" + i + suffix;
            } else {
                trial = parentDir.getPath() + "/" + fileNameStr + suffix;
            }
            // Any exception on opening, not only a missing file, marks the candidate as free. A
            // handle that does open is closed at once.
            try {
                (new RandomAccessFile(new File(trial), "r")).close();
            } catch (Exception e) {
                path = trial;
                break;
            }
        }
        Logger.logDebug(TAG, "make path : " + path);
        return path;
    }

    /**
     * buildMusicPath
     * @param context The context.
     * @param fileName The name of the file.
     * @param suffix The file extension.
     * @return A file path.
     */
    public static String buildMusicPath(Context context, CharSequence fileName, String suffix) {
        String path = null;
        String fileNameStr = "";

        String musicDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
        if (!musicDirPath.endsWith("/")) {
            musicDirPath = musicDirPath + "/";
        }
        // Prefers a tc.audio subfolder. The isDirectory check decides, not the mkdirs result, and
        // if it fails the Music directory itself, created if needed, becomes the parent.
        File parentDir = new File(musicDirPath + "tc.audio/");
        parentDir.mkdirs();
        if (!parentDir.isDirectory()) {
            parentDir = new File(musicDirPath);
            parentDir.mkdirs();
        }

        for (int i = 0; i < fileName.length(); i++) {
            if (Character.isLetterOrDigit(fileName.charAt(i))) {
                fileNameStr = fileNameStr + fileName.charAt(i);
            } else {
                if (Character.isSpaceChar(fileName.charAt(i))) {
                    fileNameStr = fileNameStr + " ";
                } else if (!Character.isWhitespace(fileName.charAt(i))) {
                    if (fileName.charAt(i) == '.') {
                        fileNameStr = fileNameStr + ".";
                    } else {
                        fileNameStr = fileNameStr + fileName.charAt(i);
                    }
                } else {
                    fileNameStr = fileNameStr + " ";
                }
            }
        }

        // Same probe as in buildCachePath. File.getPath drops the trailing slash added above, so
        // exactly one separator joins the directory and the name.
        for (int i = 0; i < 100; i++) {
            String trial;
            if (i > 0) {
                trial = parentDir.getPath() + "/" + fileNameStr + "_" + i + suffix;
            } else {
                trial = parentDir.getPath() + "/" + fileNameStr + suffix;
            }
            try {
                (new RandomAccessFile(new File(trial), "r")).close();
            } catch (Exception e) {
                path = trial;
                break;
            }
        }
        Logger.logDebug(TAG, "make path : " + path);
        return path;
    }

    /**
     * buildUniqueFileName
     * @param context The context.
     * @param fileName The name of the file.
     * @param suffix The file extension.
     * @return A file name.
     */
    public static String buildUniqueFileName(Context context, CharSequence fileName, String suffix) {
        // Probes the cache directory like buildCachePath, but the returned value never contains
        // the directory. It is the first free filtered name plus suffix, with its _N counter, or
        // null when all 100 candidates exist.
        String path = null;
        String fileNameStr = "";

        File parentDir = context.getCacheDir();
        Logger.logDebug(TAG, "parentDir.getPath() : " + parentDir.getPath());
        Logger.logDebug(TAG, "parentDir.getAbsolutePath() : " + parentDir.getAbsolutePath());

        // Same whitespace-only filter as the other two methods.
        for (int i = 0; i < fileName.length(); i++) {
            if (Character.isLetterOrDigit(fileName.charAt(i))) {
                fileNameStr = fileNameStr + fileName.charAt(i);
            } else {
                if (Character.isSpaceChar(fileName.charAt(i))) {
                    fileNameStr = fileNameStr + " ";
                } else if (!Character.isWhitespace(fileName.charAt(i))) {
                    if (fileName.charAt(i) == '.') {
                        fileNameStr = fileNameStr + ".";
                    } else {
                        fileNameStr = fileNameStr + fileName.charAt(i);
                    }
                } else {
                    fileNameStr = fileNameStr + " ";
                }
            }
        }

        for (int i = 0; i < 100; i++) {
            String trial;
            if (i > 0) {
                trial = parentDir.getPath() + "/" + fileNameStr + "_" + i + suffix;
            } else {
                trial = parentDir.getPath() + "/" + fileNameStr + suffix;
            }
            try {
                (new RandomAccessFile(new File(trial), "r")).close();
            } catch (Exception e) {
                // Cutting the directory length plus one removes the separator too, so a cache path
                // ending in /song_2.mp3 becomes song_2.mp3.
                path = trial.substring(parentDir.getPath().length() + 1);
                break;
            }
        }
        Logger.logDebug(TAG, "make unique file name : " + path);
        return path;
    }
}
