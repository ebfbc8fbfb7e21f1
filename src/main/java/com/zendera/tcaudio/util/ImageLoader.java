package com.zendera.tcaudio.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.image.ThumbnailTask;
import com.zendera.tcaudio.model.Track;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * ImageLoader
 *
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Returns true when a new load should start: no task is attached, or the attached one was
     * cancelled. The running task is kept, returning false, only when its path is non-null and
     * equal to the new one (or the new path is null) and its song id is negative or a positive
     * match.
     */
    public static boolean cancelPreviousLoad(long songId, String thumbPath, ImageView imageView) {
        ThumbnailTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String thumbPathInternal = bitmapWorkerTask.thumbPath;
            long songIdInternal = bitmapWorkerTask.songId;
            if (thumbPathInternal == null || (thumbPath != null && thumbPathInternal.compareTo(thumbPath) != 0)) {
                bitmapWorkerTask.cancel(true);
                Logger.logInfo(TAG, "cancelPotentialWork cancel path : " + thumbPathInternal);
                Logger.logInfo(TAG, "cancelPotentialWork new path : " + thumbPath);
            } else if (songIdInternal == 0L || (songIdInternal > 0 && songIdInternal != songId)) {
                bitmapWorkerTask.cancel(true);
                Logger.logInfo(TAG, "cancelPotentialWork cancel songId : " + songIdInternal);
                Logger.logInfo(TAG, "cancelPotentialWork new songId : " + songId);
            } else {
                Logger.logInfo(TAG, "cancelPotentialWork -> The same work is already in progress");
                return false;
            }
        } else {
            Logger.logInfo(TAG, "bitmapWorkerTask == null");
        }
        return true;
    }

    /**
     * Same rule as cancelPreviousLoad, applied to the path alone.
     */
    public static boolean cancelPathLoad(String thumbPath, ImageView imageView) {
        ThumbnailTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            String thumbPathInternal = bitmapWorkerTask.thumbPath;
            if (thumbPathInternal == null || (thumbPath != null && thumbPathInternal.compareTo(thumbPath) != 0)) {
                bitmapWorkerTask.cancel(true);
                Logger.logInfo(TAG, "cancelPotentialWork cancel path : " + thumbPathInternal);
                Logger.logInfo(TAG, "cancelPotentialWork new path : " + thumbPath);
            } else {
                Logger.logInfo(TAG, "cancelPotentialWork path : " + thumbPathInternal);
                return false;
            }
        } else {
            Logger.logInfo(TAG, "bitmapWorkerTask == null");
        }
        return true;
    }

    /**
     * Placeholder that ties an ImageView to its loading task. The weak reference does not keep the
     * task alive, so getBitmapWorkerTask may return null, which callers treat as no task.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<ThumbnailTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public ThumbnailTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * loadArtwork
     * @param songId The id of the song.
     * @param path The path of the album cover data.
     * @param defaultImageResId The resource Id of the default image.
     * @param imageView The ImageView to display the album cover data.
     * @param context The context.
     */
    public static void loadArtwork(long songId, final String path, int defaultImageResId, final ImageView imageView, final Context context) {
        // The placeholder holding the task must be set before execute, so a later call for the
        // same view finds this task and can cancel it.
        if (cancelPreviousLoad(songId, path, imageView)) {
            final ThumbnailTask bitmapWorkerTask = new ThumbnailTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), defaultImageResId), bitmapWorkerTask);
            imageView.setImageDrawable(asyncDrawable);
            bitmapWorkerTask.execute(path, songId, context);
        }
    }

    /**
     * loadArtworkWithDefault
     * @param songId The id of the song.
     * @param path The path of the album cover data.
     * @param imageView The ImageView to display the album cover data.
     * @param context The context.
     */
    public static void loadArtworkWithDefault(long songId, final String path, final ImageView imageView, final Context context) {
        ImageLoader.loadArtwork(songId, path, R.drawable.ic_record_silver_48dp, imageView, context);
    }

    /**
     * dpToPixels
     * @param context The context.
     * @param dp The dp value.
     * @return A px value.
     */
    public static int dpToPixels(final Context context, int dp) {
        // Uses horizontal physical dpi, not the density bucket, against the 160 baseline: 48dp at
        // 320 xdpi gives 96px.
        float densityDpi = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (densityDpi / 160f));
    }

    /**
     * getBitmapWorkerTask
     *
     * @param imageView The ImageView that might be being initialized asynchronously.
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     *         null if there is no such task.
     */
    public static ThumbnailTask getBitmapWorkerTask(ImageView imageView) {
        if(imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        } else {
            Logger.logDebug(TAG, "imageView is null");
        }
        return null;
    }

    /**
     * getCurrentMillis
     * @return The elapsed time(millisecond).
     */
    public static long getCurrentMillis() {
        // Monotonic nanoTime in milliseconds; only differences between calls are meaningful, not
        // wall-clock time.
        return System.nanoTime()/(long) (1000000);
    }

    /**
     * fileExists
     * @param path A file path to be checked.
     * @return true: Exists / false: Does not exist.
     */
    public static boolean fileExists(String path) {
        // path must not be null.
        File file = new File(path);
        return file.exists();
    }

    /**
     * loadSongArtwork
     * @param track A data that has the album covered data.
     * @param imageView The ImageView to display the album cover data.
     * @param context The context.
     */
    public static void loadSongArtwork(Track track, final ImageView imageView, final Context context) {
        // May store the looked-up path back into track. A positive favoriteTag selects the
        // mediaId as the id, otherwise the track id.
        String thumbPath = AlbumArtUtil.getAlbumThumbPath(context, track);
        long songId = 0L;
        if (track.getFavoriteTag() > 0L) {
            songId = track.getMediaId();
        } else {
            songId = track.getTrackId();
        }

        ImageLoader.loadArtwork(songId, thumbPath, R.drawable.img_default_album_artwork_336dp, imageView, context);
    }

    /**
     * loadSongArtworkForSize
     * @param size The number of the album covered data.
     * @param track A data that has the album covered data.
     * @param imageView The ImageView to display the album cover data.
     * @param context The context.
     */
    public static void loadSongArtworkForSize(int size, Track track, final ImageView imageView, final Context context) {
        String thumbPath = AlbumArtUtil.getAlbumThumbPath(context, track);
        long songId = 0L;
        // More than one item selects the mediaId as the id, otherwise the track id.
        if (size > 1) {
            songId = track.getMediaId();
        } else {
            songId = track.getTrackId();
        }

        ImageLoader.loadArtworkWithDefault(songId, thumbPath, imageView, context);
    }

    /**
     * loadThumbnail: a list row's artwork, as loadSongArtworkForSize loads it.
     */
    public static void loadThumbnail(int size, Track track, final ImageView imageView, final Context context) {
        ImageLoader.loadSongArtworkForSize(size, track, imageView, context);
    }

    /**
     * loadSongArtworkFallback
     * @param track A data that has the album covered data.
     * @param imageView The ImageView to display the album cover data.
     * @param context The context.
     */
    public static void loadSongArtworkFallback(Track track, final ImageView imageView, final Context context) {
        String thumbPath = AlbumArtUtil.getAlbumThumbPath(context, track);
        long songId = 0L;
        if (track.getFavoriteTag() > 0L) {
            songId = track.getMediaId();
        } else {
            songId = track.getTrackId();
        }

        ImageLoader.loadArtworkWithDefault(songId, thumbPath, imageView, context);
    }

    /**
     * loadPathArtwork
     * @param path A path of the album covered data.
     * @param imageView The ImageView to display the album cover data.
     * @param context The context.
     */
    public static void loadPathArtwork(final String path, final ImageView imageView, final Context context) {
        // Path-only variant: the task gets just the path, with the 48dp record image as
        // placeholder.
        if (cancelPathLoad(path, imageView)) {
            final ThumbnailTask bitmapWorkerTask = new ThumbnailTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_record_silver_48dp), bitmapWorkerTask);
            imageView.setImageDrawable(asyncDrawable);
            bitmapWorkerTask.execute(path);
        }
    }
}
