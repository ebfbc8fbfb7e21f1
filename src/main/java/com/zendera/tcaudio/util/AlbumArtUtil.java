package com.zendera.tcaudio.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zendera.tcaudio.model.Track;

/**
 * AlbumArtUtil
 *
 */
public class AlbumArtUtil {

    private static final String TAG = AlbumArtUtil.class.getSimpleName();

    /**
     * getAlbumArtPath
     *
     * @param albumId The id of the album.
     * @param activity The current running Activity.
     * @return The path of the album cover data.
     */
    public static String getAlbumArtPath(long albumId, Activity activity) {
        // Null when no album row matches, the column is empty or the query throws.
        String albumArtPath = null;
        try {
            String[] projection = {MediaStore.Audio.Albums.ALBUM_ART};
            String where = MediaStore.Audio.Albums._ID + "=" + albumId;
            Cursor cursor = activity.getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                albumArtPath = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            Logger.logDebug(TAG, ex.toString());
        }

        return albumArtPath;
    }

    /**
     * getAlbumThumbPath
     *
     * @param context The context.
     * @param track A data that has the album covered data.
     * @return The path of the album cover data.
     */
    public static String getAlbumThumbPath(Context context, Track track) {

        String thumbPath;
        if (track.getAlbumArtPath() == null || track.getAlbumArtPath().length() <= 0) {
            // Context must be an Activity. The mediaId field is used as the album id, and the
            // result, even null, is stored back, so a non-empty path skips the query next time.
            thumbPath = AlbumArtUtil.getAlbumArtPath(track.getMediaId(), (Activity) context);
            track.setAlbumArtPath(thumbPath);
        } else {
            thumbPath = track.getAlbumArtPath();
            Logger.logInfo(TAG, "getAlbumThumbPath > thumbPath : " + thumbPath);
        }

        return thumbPath;
    }

    /**
     * getAlbumArtUri
     *
     * @param songId The id of the song.
     * @return The uri of the album cover data.
     */
    public static Uri getAlbumArtUri(long songId) {
        // Built directly from the id; whether artwork exists is not checked.
        Uri uri = Uri.parse("content://media/external/audio/media/" + songId + "/albumart");
        return uri;
    }

    /**
     * getAudioContentUri
     *
     * @return The uri of audio contents on the external storage.
     */
    public static Uri getAudioContentUri() {
        // From Q on this covers all external volumes, while the primary variant below covers only
        // the primary one. Before Q both return the same URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }

    /**
     * getPrimaryAudioContentUri
     *
     * @return The uri of audio contents on the primary external storage.
     */
    public static Uri getPrimaryAudioContentUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }
}
