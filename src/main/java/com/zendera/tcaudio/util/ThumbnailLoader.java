/*
 * Passes a row's size, track, image view and context unchanged to
 * ImageLoader.loadSongArtworkForSize and adds no logic of its own.
 */
package com.zendera.tcaudio.util;

import android.content.Context;
import android.widget.ImageView;

import com.zendera.tcaudio.model.Track;

public class ThumbnailLoader {

    /**
     * A list row's artwork, as ImageLoader.loadSongArtworkForSize loads it.
     */
    public static void loadThumbnail(int size, Track track, ImageView imageView, Context context) {
        ImageLoader.loadSongArtworkForSize(size, track, imageView, context);
    }
}
