/*
 * Runs FileSaveService inside Robolectric by calling onStartCommand directly with the same extras
 * the player screen sends. It then pumps the main looper until the service reports it is no longer
 * running and its progress thread has died. The tests check the encoded file in the music folder's
 * tc.audio directory, its row in the media provider, the latest toast and the notifications posted
 * under ids 1001 and 1002. The running flag is static, so setUp clears it before each test;
 * otherwise a save left running by an earlier test would make each new one be refused.
 */
package com.zendera.tcaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TestFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Saving a loop at a tempo and key, started as the player screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class FileSaveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FileSaveService> service;
    private int startId;

    @Before
    public void setUp() {
        FileSaveService.s_isRunning = false; // static: outlives one service
        TestFiles.mediaProvider();
        // Only onCreate runs here; each save calls onStartCommand directly, so there is no
        // startService round trip.
        service = Robolectric.buildService(FileSaveService.class).create();
    }

    private int save(String title, String src, float tempo, float key, long startUs, long endUs) {
        // Passes media type 0; only the ringtone test uses another type.
        return save(title, src, tempo, key, startUs, endUs, 0);
    }

    /** Starts a save as the player screen does; returns what the system is told on restarts. */
    private int save(String title, String src, float tempo, float key, long startUs, long endUs, int type) {
        // Flags are 0 and startId is pre-incremented, so the first save in a test gets id 1 and
        // each later one gets a new id.
        return service.get().onStartCommand(new Intent(app, FileSaveService.class)
                .setAction("com.zendera.tcaudio.service.action.filesaveservice")
                .putExtra("com.zendera.tcaudio.intent.key.title.charsequence", title)
                .putExtra("com.zendera.tcaudio.intent.key.tempo.float", tempo)
                .putExtra("com.zendera.tcaudio.intent.key.pitch.float", key)
                .putExtra("com.zendera.tcaudio.intent.key.loop.start.microsec.long", startUs)
                .putExtra("com.zendera.tcaudio.intent.key.loop.end.microsec.long", endUs)
                .putExtra("com.zendera.tcaudio.intent.key.src.filepath.string", src)
                .putExtra("com.zendera.tcaudio.intent.key.media.type.int", type), 0, ++startId);
    }

    /** Runs the main thread until the save and its progress notification have ended. */
    private void awaitEnd() throws InterruptedException {
        Thread progress = service.get().mProgressThread;
        // Gives up after at most 1000 rounds of 20 ms, about 20 s. Each round idles the main
        // looper so that work the save posts to it, such as toasts and notifications, can run.
        for (int n = 0; n < 1000 && (FileSaveService.isRunning() || progress.isAlive()); n++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle delivers whatever was posted while the final round was sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        // A timeout fails here rather than in the later assertions on the file.
        assertFalse(FileSaveService.isRunning());
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void loopIsWrittenAsMp3AtTempoAndKeyAndPublished() throws Exception {
        File src = TestFiles.wav("source.wav", 3);
        // The first save's return value is not checked; the second save starts while this one
        // still runs.
        save("loop", src.getPath(), 1.5f, 2f, 1_500_000L, 3_000_000L);
        assertEquals("a refused save is not restarted with no intent after a kill", Service.START_NOT_STICKY,
                save("other", src.getPath(), 1f, 0f, 0L, 1_000_000L));
        assertEquals("a second save is refused while one runs",
                app.getString(R.string.work_in_progress_msg), ShadowToast.getTextOfLatestToast());
        awaitEnd();

        File out = new File(TestFiles.music(), "tc.audio/loop.mp3");
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{out.getPath()}, null)) {
            assertTrue("published in the media provider", c.moveToFirst());
            // The loop runs from 1.5 s to 3.0 s, which is 1.5 s of source. Played at tempo 1.5, it
            // lasts 1.5 / 1.5 = 1.0 s, so the duration must be 1000 ms within 120 ms.
            assertEquals("1.5 s of loop at tempo 1.5", 1000, c.getLong(0), 120);
        }
        // The refused save left no output file.
        assertFalse(new File(TestFiles.music(), "tc.audio/other.mp3").exists());
        assertEquals(app.getString(R.string.save_success_message), ShadowToast.getTextOfLatestToast());
        Notification success = notification(1001);
        assertEquals(app.getString(R.string.alert_title_success), success.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("loop", success.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once the save has ended, no notification remains under id 1003.
        assertEquals(null, notification(1003));
    }

    @Test
    public void missingSourceReportsReadErrorAndLaterSavesStillRun() throws Exception {
        // Nothing created this path, so reading the source fails.
        save("gone", new File(TestFiles.music(), "missing.wav").getPath(), 1f, 0f, 0L, 1_000_000L);
        awaitEnd();
        Notification failure = notification(1002);
        assertEquals(app.getString(R.string.alert_title_failure), failure.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.read_error), failure.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        File src = TestFiles.mp3("source.mp3", 1);
        // This save is accepted after the failed one, so the failure must have cleared the running
        // flag.
        save("after", src.getPath(), 1f, 0f, 0L, 1_000_000L);
        awaitEnd();
        assertEquals("after", notification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // More than 512 bytes shows that encoded audio was written, not just an empty file.
        assertTrue(new File(TestFiles.music(), "tc.audio/after.mp3").length() > 512);
    }

    @Test
    public void aRingtoneSaveIsPublishedAsARingtone() throws Exception {
        // Media type 3, passed through the seven-argument save, is stored with IS_RINGTONE 1 and
        // IS_MUSIC 0.
        save("tone", TestFiles.wav("source.wav", 1).getPath(), 1f, 0f, 0L, 1_000_000L, 3);
        awaitEnd();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_MUSIC},
                MediaStore.Audio.Media.DATA + "=?", new String[]{new File(TestFiles.music(), "tc.audio/tone.mp3").getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals(0, c.getInt(1));
        }
        assertEquals(app.getString(R.string.alert_title_success), notification(1001).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
