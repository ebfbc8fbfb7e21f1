/*
 * Opens AudioPlayerTestActivity as if a list had just started a new play, using the service that
 * AudioPlayerActivityTest.queueSongs fills with three songs. Each control is checked by reading
 * the service back. The tests reuse that class's idle, press and SECOND helpers, and clicks idle
 * the main looper so the screen has reacted before each assertion. They cover the transport, seek
 * and A-B loop buttons; tempo, repeat, shuffle, bass boost, favourite tags, the queue list and
 * volume; finishing when the queue empties; and an idle main looper after destroy.
 */
package com.zendera.tcaudio.test;

import static com.zendera.tcaudio.activity.AudioPlayerActivityTest.SECOND;
import static com.zendera.tcaudio.activity.AudioPlayerActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.activity.AudioPlayerActivityTest;
import com.zendera.tcaudio.database.FavoriteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTestActivityTest {
    private IAudioService service;
    private ActivityController<AudioPlayerTestActivity> controller;
    private AudioPlayerTestActivity activity;

    @Before
    public void setUp() throws Exception {
        service = AudioPlayerActivityTest.queueSongs();
        Intent intent = new Intent().putExtra("com.zendera.tcaudio.intent.from.where",
                "com.zendera.tcaudio.intent.from.AudioListActivity.newplay");
        controller = Robolectric.buildActivity(AudioPlayerTestActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work posted during setup, so each test starts from a settled screen.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes shuffle, and pauses only when something is queued, since one test empties the
        // queue.
        service.setRandomMode(false);
        if (!service.getQueue().isEmpty()) {
            service.pause();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void press(int id) {
        AudioPlayerActivityTest.press(activity.findViewById(id));
    }

    @Test
    public void playsAndItsTransportSkipAndLoopButtonsWork() throws Exception {
        // Opening from a new play leaves the service playing the song at index 1, two.wav, which
        // lasts 20 s.
        assertTrue(service.isPlaying());
        assertEquals("two.wav", text(R.id.player_title_txt));
        assertEquals("0:20", text(R.id.duration_time_txt));
        click(R.id.play_pause_btn);
        assertFalse(service.isPlaying());
        assertEquals(3, service.getQueue().size());
        // While paused, the button's label offers play.
        assertEquals("play", text(R.id.play_pause_btn));

        click(R.id.next_btn);
        assertEquals(2, service.getQueueIndex());
        assertEquals("three.wav", text(R.id.player_title_txt));
        click(R.id.prev_btn);
        assertEquals(1, service.getQueueIndex());

        // Two fast-forward presses end at 6 s and one rewind ends at 3 s; these positions are
        // exact because playback is paused.
        press(R.id.ff_btn);
        press(R.id.ff_btn);
        assertEquals(6 * SECOND, service.getPosition());
        press(R.id.rew_btn);
        assertEquals(3 * SECOND, service.getPosition());

        // The loop button cycles through three states. The first click sets A at the current 3 s
        // and shows A~; the next sets B at the current 6 s and shows A~B; the third clears both
        // and shows A.
        click(R.id.loop_btn);
        assertEquals(3 * SECOND, service.getLoopStart());
        assertEquals("A~", text(R.id.loop_btn));
        press(R.id.ff_btn);
        click(R.id.loop_btn);
        assertEquals(6 * SECOND, service.getLoopEnd());
        assertEquals("A~B", text(R.id.loop_btn));
        click(R.id.loop_btn);
        assertFalse(service.isLooping());
        assertEquals("A", text(R.id.loop_btn));

        click(R.id.stop_btn);
        // Stop returns the position to 0.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void itsTempoRepeatShuffleBassTagQueueAndVolumeControlsWork() throws Exception {
        click(R.id.speedup_btn);
        // One speed-up step adds 0.05, and one speed-down step takes the tempo back to 1.
        assertEquals(1.05f, service.getTempo(), 0.001f);
        click(R.id.speeddown_btn);
        assertEquals(1f, service.getTempo(), 0.001f);

        click(R.id.repeat_type_btn);
        // One click sets repeat mode 1, labelled REPEAT ALL.
        assertEquals(1, service.getRepeatMode());
        assertEquals("REPEAT ALL", text(R.id.repeat_type_btn));
        click(R.id.shuffle_toggle);
        assertTrue(service.isRandomMode());
        assertTrue(((ToggleButton) activity.findViewById(R.id.shuffle_toggle)).isChecked());
        click(R.id.bass_boost_toggle);
        assertTrue(service.isBassBoostEnabled());
        assertTrue(((ToggleButton) activity.findViewById(R.id.bass_boost_toggle)).isChecked());

        // The song at queue index 1 is the current one, and its favourite tag is stored by its
        // path.
        String path = service.getQueue().get(1).getFileFullPath();
        click(R.id.player_favor_tag_imgbtn);
        click(R.id.player_favor_tag_2);
        // Choosing tag 2 stores it, hides the tag list and colours the tag button.
        assertEquals(2, FavoriteDatabase.getInstance(activity).selectByColumn("path", path).get(0).getFavoriteTag());
        assertEquals(View.GONE, activity.findViewById(R.id.player_favor_tag_list_linear).getVisibility());
        assertEquals(0xaa00ff00, ((ColorDrawable) activity.findViewById(R.id.player_favor_tag_imgbtn).getBackground()).getColor());
        click(R.id.player_favor_tag_imgbtn);
        click(R.id.player_favor_tag_5);
        // Choosing tag 5 removes the song's favourite row altogether.
        assertTrue(FavoriteDatabase.getInstance(activity).selectByColumn("path", path).isEmpty());

        // The playlist button shows the queue, and tapping row 0 plays the first song.
        click(R.id.playlist_btn);
        ((ListView) activity.findViewById(R.id.playing_file_listview)).performItemClick(null, 0, 0);
        idle();
        assertEquals(0, service.getQueueIndex());
        assertEquals("one.wav", text(R.id.player_title_txt));

        ((SeekBar) activity.findViewById(R.id.volume_seekbar)).setProgress(3);
        assertEquals(3, activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anEmptiedQueueEmptiesTheOpenListAndLeaves() throws Exception {
        click(R.id.playlist_btn);
        service.clearQueue(); // empties the queue, as a list does before it queues new songs
        // This is the same refresh the service broadcasts; within 100 ms of looper time, the open
        // list empties and the screen finishes.
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refreshByAudioService"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, ((ListView) activity.findViewById(R.id.playing_file_listview)).getChildCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenEndsItsProgressTick() {
        controller.pause().stop();
        // the service's refresh still reaches the stopped screen, and playback runs on
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refreshByAudioService"));
        idle();
        controller.destroy();
        // After destroy, a full second of looper time is run, and nothing may be left due on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
