/*
 * Exercises the favourites database singleton on the test application: insert, change a track's
 * colour tag by path, look it up by column, remove by path and clear everything. The apostrophe in
 * one path passes through every query made by that path.
 */
package com.zendera.tcaudio.database;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.zendera.tcaudio.model.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavoriteDatabaseTest {

    private static Track song(String path, long tag) {
        // Only the path and the last argument, the colour tag, vary between rows; all other fields
        // are fixed.
        return new Track("x.mp3", path, "Music", 0, "", "", null, 0, "", "", "", "", 7, tag);
    }

    @Test
    public void colourTagIsStoredChangedFoundAndRemoved() {
        FavoriteDatabase db = FavoriteDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A positive result is the new row's id.
        assertTrue(db.insert(song("/sdcard/Music/it's.mp3", 2)) > 0);
        db.insert(song("/sdcard/Music/b.mp3", 4));

        // Changes the tag of the row with the same path, and exactly one row is changed.
        assertEquals(1, db.updateTagNo(song("/sdcard/Music/it's.mp3", 3)));
        assertEquals(3, db.selectByColumn("path", "/sdcard/Music/it's.mp3").get(0).getFavoriteTag());
        assertEquals(2, db.selectAll().size());

        // The match is by path alone: this track's tag of 0 differs from the stored 3, yet the row
        // is removed.
        db.removeByPath(song("/sdcard/Music/it's.mp3", 0));
        assertEquals(0, db.selectByColumn("path", "/sdcard/Music/it's.mp3").size());
        assertEquals(1, db.selectAll().size());

        db.removeAll();
        assertEquals(0, db.selectAll().size());
    }
}
