/*
 * Stores a playlist in one table, where a directory row has isDir 1 and each song row names that
 * directory as its parent. Checks the listing queries, a play-order change and a delete by row id.
 * The same Track type carries both kinds of row.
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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaylistDatabaseTest {

    /**
     * Builds a row with only name, path, parent, directory flag and play order set; every other
     * field is fixed.
     */
    private static Track row(String name, String path, String parent, long isDir, long order) {
        Track t = new Track(name, path, parent, 0, "", "", null, 0, "", "", "", "", 0, 0);
        t.setIsDir(isDir);
        t.setPlayOrder(order);
        return t;
    }

    /**
     * Looks a row up by file name and fails the test if it is absent, so the checks do not depend
     * on the order in which loadPlaylist returns rows.
     */
    private static Track byName(ArrayList<Track> list, String name) {
        for (Track t : list) if (name.equals(t.getFileName())) return t;
        throw new AssertionError(name + " not in list");
    }

    @Test
    public void playlistIsStoredListedReorderedAndDeleted() {
        PlaylistDatabase db = PlaylistDatabase.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(db.insertItem(row("Road", "Road", "", 1, 0)) > 0);
        db.insertItem(row("a.mp3", "/sdcard/Music/a.mp3", "Road", 0, 0));
        db.insertItem(row("b.wav", "/sdcard/Music/b.wav", "Road", 0, 1));

        // Only the row with isDir 1 is listed as a directory.
        ArrayList<Track> dirs = db.loadDirectoryList();
        assertEquals(1, dirs.size());
        assertEquals("Road", dirs.get(0).getFileName());
        assertEquals(2, db.loadItemsByParentDir("Road").size());
        // Matching is by name: the same name finds the one directory row, and another name finds
        // none.
        assertEquals(1, db.findItemsByName(row("Road", "", "", 1, 0)).size());
        assertEquals(0, db.findItemsByName(row("Other", "", "", 1, 0)).size());

        ArrayList<Track> all = db.loadPlaylist();
        Track a = byName(all, "a.mp3");
        // A song's parent is read back as its directory name.
        assertEquals("Road", a.getDirName());
        assertEquals("/sdcard/Music/a.mp3", a.getFileFullPath());
        // Exactly one row is updated.
        assertEquals(1, db.updatePlayOrder(a, 5));
        assertEquals(5, byName(db.loadPlaylist(), "a.mp3").getPlayOrder());

        // Deletes through the "_id" column, using the row id read back from the stored list.
        db.deleteByColumn("_id", byName(db.loadPlaylist(), "b.wav").getRowId());
        assertEquals(1, db.loadItemsByParentDir("Road").size());
    }
}
