/*
 * Drives the playback service through its binder with real short WAV files, checking queue
 * navigation, tempo and key steps, repeat and shuffle modes, settings broadcasts, file refreshes
 * and the foreground notification. Most tests build their queue with queue(), which binds only if
 * no binding exists yet and turns shuffle off before tap() writes the files, replaces the queue
 * and prepares the tapped index. The player works in real time and posts to the main looper, so
 * run() alternates sleeping with idling that looper, and broadcast() idles after sending so
 * receivers have acted before the next assertion. Tempo and pitch are static on the service and
 * are reset before each test.
 */
package com.zendera.tcaudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TestFiles;
import com.zendera.tcaudio.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playback service through its binder, called the way the screens call it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until queue() binds or a test wraps the binder of a service it built itself.
     */
    private IAudioService audio;
    /**
     * Every WAV written during the test, in order of writing, so a test can delete the file behind
     * a given queue entry.
     */
    private final List<File> songs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static settings outlive one service.
        AudioService.tempo = 1.0f;
        // Tempo 1.0 and pitch 0 are the starting values the step and keeping tests count from.
        AudioService.pitch = 0.0f;
    }

    /** A queue of WAVs of these lengths, shuffle off, index selected and prepared, as a list row tap does. */
    private void queue(int index, double... seconds) throws Exception {
        // Binds only when audio is still unset, so a test that built its own service keeps that
        // binding.
        if (audio == null) {
            audio = TestFiles.bindAudioService();
        }
        // With shuffle off, next and previous follow the queue order.
        audio.setRandomMode(false);
        tap(index, seconds);
    }

    /** A row tap in a list of WAVs of these lengths: the list is queued from the tapped index. */
    private void tap(int index, double... seconds) throws Exception {
        List<Track> tracks = new ArrayList<>();
        for (int n = 0; n < seconds.length; n++) {
            // Files are named song0.wav, song1.wav and so on by list position; the notification
            // test reads these names back as titles.
            File f = TestFiles.wav("song" + n + ".wav", seconds[n]);
            songs.add(f);
            tracks.add(new Track(f.getName(), f.getPath(), "", 0, "", "", null, 0, "", "", "", "", 0, 0));
        }
        // Clearing first makes the new list replace the queue instead of extending it.
        audio.clearQueue();
        audio.addToQueue(tracks);
        audio.setPlayIndex(index);
        // The tapped index must be prepared successfully before the test goes on.
        assertTrue(audio.prepareTrack(index));
    }

    /** Lets wall-clock time pass while running what the player posts to the main thread. */
    private static void run(long ms) throws InterruptedException {
        // Makes at least one pass, sleeping 20 ms and then running all queued main-thread work,
        // and repeats until the wall-clock deadline has passed.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers, which are delivered on the main looper, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextAndPreviousWrapAndRestartAfterThreeSeconds() throws Exception {
        // Tracks of 4, 1 and 1 s; the first is long enough to seek past 3 s.
        queue(0, 4, 1, 1);
        audio.skipToNext();
        assertEquals(1, audio.getQueueIndex());
        audio.skipToNext();
        // From the last index, 2, next wraps to 0.
        audio.skipToNext();
        assertEquals(0, audio.getQueueIndex());
        // From index 0, previous wraps to the last index, 2.
        audio.skipToPrevious();
        assertEquals(2, audio.getQueueIndex());
        audio.skipToNext();

        // Positions are in microseconds: 3,200,000 is 3.2 s into the 4 s track.
        audio.seekTo(3_200_000L);
        audio.skipToPrevious();
        assertEquals("past 3 s the same track restarts", 0, audio.getQueueIndex());
        assertEquals(0, audio.getPosition());
    }

    @Test
    public void tempoAndKeyStepWithinTheirClamps() throws Exception {
        queue(0, 1);
        // The default step is 0.05: one step up gives 1.05, and two down from there give 0.95.
        audio.tempoUp();
        assertEquals(1.05f, audio.getTempo(), 1e-4);
        audio.tempoDown();
        audio.tempoDown();
        assertEquals(0.95f, audio.getTempo(), 1e-4);
        // Tempo is clamped to 0.1 to 3.0: 2.98 + 0.05 stops at 3.0, and 0.12 - 0.05 stops at 0.1.
        audio.setTempo(2.98f);
        audio.tempoUp();
        assertEquals(3.0f, audio.getTempo(), 1e-4);
        audio.setTempo(0.12f);
        audio.tempoDown();
        assertEquals(0.1f, audio.getTempo(), 1e-4);

        // The key moves in steps of 1 and is clamped to plus or minus 36: 35.5 + 1 stops at 36,
        // and -35.5 - 1 stops at -36.
        audio.pitchUp();
        assertEquals(1f, audio.getPitch(), 1e-4);
        audio.pitchDown();
        audio.pitchDown();
        assertEquals(-1f, audio.getPitch(), 1e-4);
        audio.setPitch(35.5f);
        audio.pitchUp();
        assertEquals(36f, audio.getPitch(), 1e-4);
        audio.setPitch(-35.5f);
        audio.pitchDown();
        assertEquals(-36f, audio.getPitch(), 1e-4);
    }

    /** Plays the current track from 0.2 s before its end until the service has handled the end. */
    private void playToEnd() throws Exception {
        // A one-element array, so the anonymous receiver can increase the count.
        int[] changes = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes[0]++;
            }
        };
        // The service sends this action when a track end is handled, in every repeat mode, so a
        // count of one marks the end as handled.
        app.registerReceiver(counter, new IntentFilter("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"),
                Context.RECEIVER_NOT_EXPORTED);
        // Starts 200,000 µs, 0.2 s, before the end, so the end arrives after a short stretch of
        // real playback.
        audio.seekTo(audio.getDuration() - 200_000L);
        audio.play();
        // At most 150 rounds of run(20), about 3 s or more, ending early at the first broadcast.
        for (int n = 0; n < 150 && changes[0] == 0; n++) {
            run(20);
        }
        app.unregisterReceiver(counter);
        // Exactly one change: the end was handled once and not again during the wait.
        assertEquals(1, changes[0]);
    }

    @Test
    public void repeatModesDecideWhatFollowsTheTrackEnd() throws Exception {
        // Two 1 s tracks.
        queue(0, 1, 1);
        // Mode 0 (No): next and play, but after the last track only prepare the first.
        assertEquals(0, audio.getRepeatMode());
        playToEnd();
        assertEquals(1, audio.getQueueIndex());
        assertTrue(audio.isPlaying());
        playToEnd();
        assertEquals(0, audio.getQueueIndex());
        assertFalse(audio.isPlaying());

        // The repeat button: setRepeatMode(getRepeatMode() + 1), modulo 4.
        audio.setRepeatMode(audio.getRepeatMode() + 1);
        // Selects the last track again so mode All has an end to wrap from.
        audio.setPlayIndex(1);
        audio.prepareTrack(1);
        playToEnd();
        assertEquals("All wraps and plays", 0, audio.getQueueIndex());
        assertTrue(audio.isPlaying());

        audio.setRepeatMode(audio.getRepeatMode() + 1);
        playToEnd();
        assertEquals("One repeats", 0, audio.getQueueIndex());
        assertTrue(audio.isPlaying());
        // A position under 0.6 s shows the track started over and did not stay at its end.
        assertTrue(audio.getPosition() < 600_000L);

        audio.setRepeatMode(audio.getRepeatMode() + 1);
        playToEnd();
        assertEquals("OneTime rewinds and stops", 0, audio.getQueueIndex());
        assertFalse(audio.isPlaying());
        assertEquals(0, audio.getPosition());
        // There are four modes, 0 to 3, so the step after OneTime wraps back to No.
        audio.setRepeatMode(audio.getRepeatMode() + 1);
        assertEquals(0, audio.getRepeatMode());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() throws Exception {
        // Four tracks, with index 2 selected when shuffle is turned on.
        queue(2, 1, 1, 1, 1);
        audio.setRandomMode(true);
        assertTrue(audio.isRandomMode());
        HashSet<Integer> seen = new HashSet<>();
        seen.add(audio.getQueueIndex());
        // The three skips after the starting track reach the other three tracks with no repeat.
        for (int n = 0; n < 3; n++) {
            audio.skipToNext();
            seen.add(audio.getQueueIndex());
        }
        assertEquals(4, seen.size());
        // A fourth skip returns to index 2, so the shuffled order is a cycle that begins at the
        // track where shuffle was switched on.
        audio.skipToNext();
        assertEquals("the order wraps to the track shuffle began on", 2, audio.getQueueIndex());

        audio.setRandomMode(false);
        // With shuffle off, next follows queue order from where shuffle left off: from 2 to 3.
        audio.skipToNext();
        assertEquals(3, audio.getQueueIndex());
    }

    @Test
    public void shuffleOrderFollowsANewQueueAndARefresh() throws Exception {
        queue(0, 1, 1, 1, 1);
        audio.setRandomMode(true);
        HashSet<Integer> seen = new HashSet<>();
        // tap() replaces the queue with two tracks while shuffle stays on.
        tap(1, 1, 1);
        // Four skips over a two-track queue can only reach two indices, so the old four-track
        // order is no longer in use.
        for (int n = 0; n < 4; n++) {
            audio.skipToNext();
            seen.add(audio.getQueueIndex());
        }
        assertEquals("a shorter list plays its own two songs", 2, seen.size());
        tap(3, 1, 1, 1, 1);
        seen.clear();
        for (int n = 0; n < 4; n++) {
            audio.skipToNext();
            seen.add(audio.getQueueIndex());
        }
        assertEquals("a longer list plays all four", 4, seen.size());

        // Deletes the last two files written, songs 2 and 3 of the four-track list, before asking
        // the service to refresh.
        assertTrue(songs.get(songs.size() - 1).delete());
        assertTrue(songs.get(songs.size() - 2).delete());
        broadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.filelist"));
        seen.clear();
        for (int n = 0; n < 4; n++) {
            audio.skipToNext();
            seen.add(audio.getQueueIndex());
        }
        assertEquals("after the refresh the two songs left", 2, seen.size());
        audio.setRandomMode(false);
    }

    @Test
    public void anEmptyQueueTakesShuffleAndNotificationSkips() throws Exception {
        // Binds here so shuffle can be toggled while the queue is still empty; queue() then reuses
        // this binding.
        audio = TestFiles.bindAudioService();
        audio.setRandomMode(true);
        audio.setRandomMode(false);

        queue(0, 2, 2);
        audio.play();
        // Empties the queue while the song plays, so the notification's next and previous actions
        // have no track to move to.
        audio.clearQueue();
        broadcast(new Intent("com.zendera.tcaudio.intent.from.noti.next"));
        broadcast(new Intent("com.zendera.tcaudio.intent.from.noti.prev"));
        assertTrue("the song playing plays on", audio.isPlaying());
    }

    @Test
    public void bassBoostTogglesAndFollowsTheNextTrack() throws Exception {
        queue(0, 1, 1);
        assertFalse(audio.isBassBoostEnabled());
        // Toggles from the current state, as the screen button does.
        audio.setBassBoostEnabled(!audio.isBassBoostEnabled());
        assertTrue(audio.isBassBoostEnabled());
        // Boost stays on after moving to the next track.
        audio.skipToNext();
        assertTrue(audio.isBassBoostEnabled());
        audio.setBassBoostEnabled(!audio.isBassBoostEnabled());
        assertFalse(audio.isBassBoostEnabled());
    }

    @Test
    public void settingsBroadcastsChangeStepKeepingAndSmartPause() throws Exception {
        queue(0, 2, 2);
        audio.setTempo(1.5f);
        // The interval arrives as the string "10"; after the reset to 1.0, one step up gives 1.1,
        // so it is read as a step of 0.1.
        broadcast(new Intent("com.zendera.tcaudio.intent.from.setting.tempo.interval")
                .putExtra("com.zendera.tcaudio.intent.key.tempo.interval", "10"));
        assertEquals("an interval change resets the tempo", 1.0f, audio.getTempo(), 1e-4);
        audio.tempoUp();
        assertEquals(1.1f, audio.getTempo(), 1e-4);

        // Keep tempo off, keep pitch on: the next track starts at 1.0 and the same key.
        audio.pitchUp();
        broadcast(new Intent("com.zendera.tcaudio.intent.from.setting.tempo.keeping")
                .putExtra("com.zendera.tcaudio.intent.key.tempo.keeping", "off"));
        broadcast(new Intent("com.zendera.tcaudio.intent.from.setting.pitch.keeping")
                .putExtra("com.zendera.tcaudio.intent.key.pitch.keeping", "on"));
        audio.skipToNext();
        assertEquals(1.0f, audio.getTempo(), 1e-4);
        assertEquals(1.0f, audio.getPitch(), 1e-4);
        broadcast(new Intent("com.zendera.tcaudio.intent.from.setting.tempo.keeping")
                .putExtra("com.zendera.tcaudio.intent.key.tempo.keeping", "on"));
        // With tempo keeping on again, the kept 1.1 returns, so the skip made while keeping was
        // off did not overwrite it.
        audio.skipToPrevious();
        assertEquals(1.1f, audio.getTempo(), 1e-4);

        // Smart pause: a headset plug pauses playback only while it is on.
        audio.play();
        // This setting is sent as a boolean extra, while the keeping and interval settings are
        // sent as strings.
        broadcast(new Intent("com.zendera.tcaudio.intent.from.setting.smartpause.checking")
                .putExtra("com.zendera.tcaudio.intent.key.smartpause.checking", false));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertTrue(audio.isPlaying());
        broadcast(new Intent("com.zendera.tcaudio.intent.from.setting.smartpause.checking")
                .putExtra("com.zendera.tcaudio.intent.key.smartpause.checking", true));
        // The plug intent carries no extras, yet with smart pause on it pauses playback.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void refreshDropsDeletedFilesAndEjectEndsTheApp() throws Exception {
        // Four files of 1, 1, 1 and 2 s with index 2 selected; only the last is 2 s long, which
        // identifies it later.
        queue(2, 1, 1, 1, 2);
        assertTrue(songs.get(1).delete());
        broadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.filelist"));
        assertEquals(3, audio.getQueue().size());
        // After the file at index 1 is dropped, the selection follows its file, which is now at
        // index 1.
        assertEquals(songs.get(2).getPath(), audio.getQueue().get(audio.getQueueIndex()).getFileFullPath());

        // The current file goes: the one before it is selected and prepared.
        assertTrue(songs.get(2).delete());
        broadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.filelist"));
        assertEquals(2, audio.getQueue().size());
        assertEquals(0, audio.getQueueIndex());
        // A duration near 1,000,000 µs shows that a 1 s file, the one at index 0, was prepared.
        assertEquals(1_000_000L, audio.getDuration(), 50_000);

        // The current file at index 0 goes: the one that takes its place is prepared.
        assertTrue(songs.get(0).delete());
        broadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.filelist"));
        assertEquals(1, audio.getQueue().size());
        assertEquals(0, audio.getQueueIndex());
        // 2,000,000 µs is the 2 s file, now the only entry left.
        assertEquals(2_000_000L, audio.getDuration(), 50_000);

        // Ejecting the storage that holds the directory from TestFiles.music() ends the process,
        // which the test environment records as killed.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(TestFiles.music())));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void rotationKeepsTheNotificationAndDestroyStopsTheSong() throws Exception {
        // Builds the service directly so the test can call its lifecycle methods, and wraps the
        // binder from onBind the way a client receives it.
        Intent intent = new Intent(app, AudioService.class).setAction("com.zendera.tcaudio.service.action.audioservice");
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, intent).create();
        audio = IAudioService.Stub.asInterface(controller.get().onBind(intent));
        // audio is already set, so queue() does not bind again.
        queue(0, 2);
        audio.play();
        Configuration rotated = new Configuration(app.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.get().onConfigurationChanged(rotated); // as the system calls a running service on a rotation
        // The player controls are posted under id 2046, the same id the foreground test below
        // checks.
        assertNotNull("the player controls stay", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2046));

        // Read before destroy so the player can still be queried afterwards.
        com.smp.soundtouchandroid.SoundStreamAudioPlayer player = controller.get().player;
        controller.destroy();
        run(100);
        // Two readings 300 ms apart must match, which shows playback has halted.
        long at = player.getPlayedDuration();
        run(300);
        assertEquals("the song stops with the service", at, player.getPlayedDuration());
    }

    /**
     * Inflates the notification's remote views into a fresh parent so their title can be read and
     * their buttons clicked.
     */
    private static View notificationView(Notification notification) {
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void foregroundNotificationControlsPlayback() throws Exception {
        Intent intent = new Intent(app, AudioService.class).setAction("com.zendera.tcaudio.service.action.audioservice");
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, intent).create();
        audio = IAudioService.Stub.asInterface(controller.get().onBind(intent));
        // The start command makes the service go foreground; before any queue exists its title is
        // "No Song".
        controller.startCommand(0, 1);
        Notification standby = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(2046, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("No Song", ((TextView) notificationView(standby).findViewById(R.id.noti_layout_title_txt)).getText().toString());

        queue(0, 2, 2);
        // A second start command, sent after the queue is built, refreshes the notification with
        // the current track.
        controller.startCommand(0, 2);
        View view = notificationView(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals("song0.wav", ((TextView) view.findViewById(R.id.noti_layout_title_txt)).getText().toString());

        // Each click sends the button's pending intent, and idling lets the service handle it
        // before the check.
        view.findViewById(R.id.noti_layout_play_pause_imgbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());
        view.findViewById(R.id.noti_layout_next_imgbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, audio.getQueueIndex());
        assertTrue(audio.isPlaying());
        // The notification is rebuilt when the track changes, so it is inflated again to read the
        // new title.
        view = notificationView(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals("song1.wav", ((TextView) view.findViewById(R.id.noti_layout_title_txt)).getText().toString());
        view.findViewById(R.id.noti_layout_prev_imgbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getQueueIndex());
        view.findViewById(R.id.noti_layout_play_pause_imgbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isPlaying());

        // The close button stops the service and kills the process.
        view.findViewById(R.id.noti_layout_allkill_imgbtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
