package com.zendera.tcaudio.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zendera.tcaudio.util.AlbumArtUtil;
import com.zendera.tcaudio.util.BitmapResizer;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Loads a bitmap off the main thread. It uses the file path when one is given and otherwise falls
 * back to album art looked up by songId.
 */
public class ThumbnailTask extends AsyncTask<Object, Object, Bitmap> {
    private static String TAG = ThumbnailTask.class.getSimpleName();
    /**
     * Held weakly so a pending task does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> imageViewReference;
    public String thumbPath = null;

    public long songId;
    public Context context;

    public ThumbnailTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Object... params) {

        // params[0] must be a String or null. A non-empty path takes priority over the song id.
        thumbPath = (String)params[0];

        // songId and context are read only when at least three params are passed. params[1] must
        // be a boxed Long for this cast.
        if (params.length > 2) {
            this.songId = (long)params[1];
            this.context = (Context)params[2];
        }

        if (thumbPath != null && thumbPath.length() > 0) {

            Logger.logDebug(TAG, "thumbPath : " + thumbPath);
            if (imageViewReference != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView == null) {
                    return null;
                }
                // The bitmap is decoded at a size based on the view's current width and height.
                return BitmapResizer.decodeSampledBitmap(thumbPath, imageView.getWidth(), imageView.getHeight());
            } else {
                Logger.logDebug(TAG, "imageViewReference == null");
                return null;
            }
        } else if (songId > 0) {

            Uri imageUri = null;
            Bitmap bitmapPict = null;
            try {
                imageUri = AlbumArtUtil.getAlbumArtUri(songId);
                // ImageDecoder exists only from API 28, so older devices use the MediaStore call.
                if (Build.VERSION.SDK_INT >= 28) {
                    ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), imageUri);
                    bitmapPict = ImageDecoder.decodeBitmap(source);
                } else {
                    bitmapPict = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                }
            } catch (Exception e) {
                // Any failure here is only logged, and the method returns null.
                Logger.logDebug(TAG, "set imageUri(albumUri) : " + e.toString());
            }
            return bitmapPict;
        }

        return null;
    }

    /**
     * Once the image is processed, associates it to the imageView
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // A cancelled task never touches the view.
        if (isCancelled()) {
            Logger.logDebug(TAG, "isCancelled()");
            bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
            final ThumbnailTask bitmapWorkerTask =
                    ImageLoader.getBitmapWorkerTask(imageView);

            if (bitmapWorkerTask == null) {
                Logger.logDebug(TAG, "bitmapWorkerTask == null");
            }
            if (imageView == null) {
                Logger.logDebug(TAG, "imageView == null");
            }

            // Only the task the view is currently bound to may set the bitmap, so a view reused
            // for another item does not get a stale image.
            if (this == bitmapWorkerTask && imageView != null) {
                Logger.logDebug(TAG, "imageView.setImageBitmap(bitmap)");
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
