/*
 * Drives AudioPlayerActivity against a real AudioService bound through TestFiles. Each test queues
 * three 20 s WAVs with index 1 chosen and launches the player as a new play from the list screen.
 * It then clicks, touches or broadcasts, and checks both the service state and the views.
 * Positions and loop points from the service are in microseconds, hence SECOND, while the seek bar
 * counts milliseconds. The helpers run the main looper after each action, so posted UI work
 * settles before any assert. tearDown switches shuffle off and pauses, so playback does not carry
 * into the next test.
 */
package com.zendera.tcaudio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TestFiles;
import com.zendera.tcaudio.customview.MySectionSeekBar;
import com.zendera.tcaudio.database.FavoriteDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.service.AudioService;
import com.zendera.tcaudio.service.FileSaveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * One second in the service's microsecond units; the seek bar works in milliseconds instead.
     */
    public static final long SECOND = 1_000_000L;
    private IAudioService service;
    private AudioPlayerActivity activity;

    /** Three 20 s songs queued as the lists queue them (fileName = name, fileFullPath = path), index 1 chosen. */
    public static IAudioService queueSongs() throws Exception {
        TestFiles.mediaProvider();
        // tempo and pitch are static on AudioService, so they are reset here; otherwise a value
        // left by an earlier test would carry into the next one.
        AudioService.tempo = 1f;
        AudioService.pitch = 0f;
        IAudioService service = TestFiles.bindAudioService();
        List<Track> queue = new ArrayList<>();
        for (String name : new String[]{"one.wav", "two.wav", "three.wav"}) {
            File f = TestFiles.wav(name, 20);
            // Only the name and path are filled the way the lists fill them; the other fields are
            // zeros and empty strings.
            queue.add(new Track(0, name, f.getPath(), f.getParent(), 0, "", "", "", 0, "0:20", "", "", "", 0));
        }
        // The queue is emptied before adding, so it holds exactly these three songs, which the
        // size and index asserts rely on.
        service.clearQueue();
        service.addToQueue(queue);
        // Index 1 is "two.wav", the song the newplay launch is expected to start.
        service.setPlayIndex(1);
        return service;
    }

    public static void idle() {
        // Runs every task posted to the main looper, so handler updates and broadcasts reach the
        // views before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        service = queueSongs();
        // This from-where extra with the newplay value makes the activity start playback at the
        // chosen queue index, as the first test asserts.
        Intent intent = new Intent().putExtra("com.zendera.tcaudio.intent.from.where",
                "com.zendera.tcaudio.intent.from.AudioListActivity.newplay");
        activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Pause is skipped once a test has emptied the queue, as the storage test does.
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
        // Goes through performClick, so it only suits buttons with click listeners; touch-driven
        // buttons use press instead.
        idle();
    }

    private static String sharedToastText() {
        // sharedToast is a static field on the activity, so this reads the latest toast it showed,
        // through the text view of its custom layout.
        return ((TextView) AudioPlayerActivity.sharedToast.getView().findViewById(R.id.toast_layout_1_text)).getText().toString();
    }

    private int icon(int id) {
        // Reads the resource id the button's drawable was created from, so icon checks compare
        // resource ids rather than images.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y, long at) {
        // Down time and event time are the same value and meta state is 0; the event is recycled
        // after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(at, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void press(int id) {
        press(activity.findViewById(id));
    }

    /** A touch down and up on the button, for the buttons that act on touch rather than click. */
    public static void press(View button) {
        // Both events land at (1, 1), inside the button, at the current uptime.
        touch(button, MotionEvent.ACTION_DOWN, 1, 1, SystemClock.uptimeMillis());
        touch(button, MotionEvent.ACTION_UP, 1, 1, SystemClock.uptimeMillis());
        idle();
    }

    private void fling(float dx) {
        View art = activity.findViewById(R.id.player_album_art_img);
        long t = SystemClock.uptimeMillis();
        // Down at x 200, a move halfway, then up at 200 + dx, 20 ms apart; for example, dx -300
        // ends at x -100, a leftward fling.
        touch(art, MotionEvent.ACTION_DOWN, 200, 100, t);
        touch(art, MotionEvent.ACTION_MOVE, 200 + dx / 2, 100, t + 20);
        touch(art, MotionEvent.ACTION_UP, 200 + dx, 100, t + 40);
        idle();
    }

    private void pause() throws Exception {
        // The play/pause button toggles, so this assumes playback was running, as it is after
        // setUp.
        click(R.id.play_pause_imgbtn);
        assertFalse(service.isPlaying());
    }

    @Test
    public void newplayPlaysTheQueueIndexAndShowsTitleTimesAndSeekBar() throws Exception {
        // The newplay launch in setUp has already started index 1.
        assertTrue(service.isPlaying());
        assertEquals(1, service.getQueueIndex());
        assertEquals("two.wav", text(R.id.player_title_txt));
        assertEquals("0:20", text(R.id.duration_time_txt));
        MySectionSeekBar bar = activity.findViewById(R.id.playback_sectionseekbar_black);
        // The bar's maximum is the 20 s length in milliseconds.
        assertEquals(20_000, bar.getMax());
        assertEquals(R.drawable.ic_pause_black_24dp, icon(R.id.play_pause_imgbtn));

        // the 200 ms poller follows playback: once it has played a second, the label shows 0:01
        service.seekTo(0);
        service.play();
        // Waits in real time, at most 250 × 20 ms = 5 s, because playback advances on its own
        // thread; idling each round keeps the main looper drained.
        for (int n = 0; n < 250 && service.getPosition() < SECOND; n++) {
            Thread.sleep(20);
            idle();
        }
        // Advancing the looper clock by 200 ms lets the poller run once more after the position
        // passes one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0:01", text(R.id.played_duration_time_txt));
        // Microseconds divided by 1000 give milliseconds; 300 ms of slack covers playback moving
        // between the poll and this read.
        assertEquals(service.getPosition() / 1000, bar.getProgress(), 300);
    }

    @Test
    public void transportButtonsAndSwipesChangeTheTrackAsLabelled() throws Exception {
        // Pausing is asserted to leave the queue untouched, and the button's icon switches to
        // play.
        pause();
        assertEquals("pausing keeps the queue", 3, service.getQueue().size());
        assertEquals(R.drawable.ic_play_black_24dp, icon(R.id.play_pause_imgbtn));
        click(R.id.play_pause_imgbtn);
        assertTrue(service.isPlaying());
        // A click on the album art toggles play and pause the same way the button does.
        click(R.id.player_album_art_img);
        assertFalse(service.isPlaying());
        click(R.id.player_album_art_img);
        assertTrue(service.isPlaying());

        // Next from index 1 goes to 2 and keeps playing; Prev then returns to 1.
        click(R.id.next_imgbtn);
        assertEquals(2, service.getQueueIndex());
        assertEquals("three.wav", text(R.id.player_title_txt));
        assertTrue(service.isPlaying());
        click(R.id.prev_imgbtn);
        assertEquals(1, service.getQueueIndex());
        assertEquals("two.wav", text(R.id.player_title_txt));

        // fling(-300) moves leftward across the art.
        fling(-300);
        assertEquals("a right-to-left swipe is Next", 2, service.getQueueIndex());
        fling(300);
        assertEquals("a left-to-right swipe is Prev", 1, service.getQueueIndex());
        assertEquals("two.wav", text(R.id.player_title_txt));

        // Lets playback run briefly, so the position has moved from 0 before Stop, which must
        // bring it back to 0 and stop playing.
        Thread.sleep(300);
        click(R.id.stop_imgbtn);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void seekBarAndSkipButtonsMoveThePosition() throws Exception {
        pause();
        MySectionSeekBar bar = activity.findViewById(R.id.playback_sectionseekbar_black);
        // The bar is measured, laid out and drawn at 400 px wide, so a touch at x 200 lands in its
        // middle: half of 20 s is 10 s.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        bar.layout(0, 0, 400, bar.getMeasuredHeight());
        bar.draw(new Canvas(Bitmap.createBitmap(400, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        touch(bar, MotionEvent.ACTION_DOWN, 200, 2, SystemClock.uptimeMillis());
        touch(bar, MotionEvent.ACTION_UP, 200, 2, SystemClock.uptimeMillis());
        // A tenth of a second of tolerance allows for rounding between pixels, milliseconds and
        // microseconds.
        assertEquals(10 * SECOND, service.getPosition(), SECOND / 10);

        // The labels give the jump sizes: rew goes 3 s back and ff_exp goes 5 s forward.
        assertEquals("< 3", text(R.id.rew_btn));
        assertEquals("5 >", text(R.id.ff_exp_btn));
        // Traced: 10 − 3 = 7, then 7 + 5 = 12, then rew_exp takes 12 to 7 (5 back) and ff takes 7
        // to 10 (3 forward).
        press(R.id.rew_btn);
        assertEquals(7 * SECOND, service.getPosition(), SECOND / 10);
        press(R.id.ff_exp_btn);
        assertEquals(12 * SECOND, service.getPosition(), SECOND / 10);
        press(R.id.rew_exp_btn);
        assertEquals(7 * SECOND, service.getPosition(), SECOND / 10);
        press(R.id.ff_btn);
        assertEquals(10 * SECOND, service.getPosition(), SECOND / 10);

        // held while playing: after 1.2 s the jump repeats
        click(R.id.play_pause_imgbtn);
        View ff = activity.findViewById(R.id.ff_btn);
        // The down is held while the looper clock moves 1.2 s; the half-second tolerance allows
        // for playback also moving the position during the hold.
        touch(ff, MotionEvent.ACTION_DOWN, 1, 1, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        touch(ff, MotionEvent.ACTION_UP, 1, 1, SystemClock.uptimeMillis());
        assertEquals(16 * SECOND, service.getPosition(), SECOND / 2);
    }

    @Test
    public void loopButtonSetsAThenBPlaybackWrapsAndTheShiftAndAdjustButtonsMoveThem() throws Exception {
        pause();
        MySectionSeekBar bar = activity.findViewById(R.id.playback_sectionseekbar_black);
        // A and B are taken from the bar's progress, in milliseconds, when the loop button is
        // clicked: 2000 ms becomes 2 s.
        bar.setProgress(2000);
        click(R.id.loop_imgbtn);
        assertEquals(2 * SECOND, service.getLoopStart());
        assertEquals("0:02", text(R.id.player_loop_a_txt));
        // After the first click only A is set, shown by the A icon; the second click sets B and
        // turns looping on.
        assertEquals(R.drawable.ic_loop_a_orange_24dp, icon(R.id.loop_imgbtn));
        bar.setProgress(3000);
        click(R.id.loop_imgbtn);
        assertTrue(service.isLooping());
        assertEquals(3 * SECOND, service.getLoopEnd());
        assertEquals("0:03", text(R.id.player_loop_b_txt));

        // Prev restarts from A; after 1.5 s of a 1 s loop playback is back between A and B
        click(R.id.prev_imgbtn);
        // While a loop is set, Prev stays on index 1 instead of moving to the previous song.
        assertEquals(1, service.getQueueIndex());
        Thread.sleep(1500);
        long at = service.getPosition();
        assertTrue("position " + at, at >= 2 * SECOND && at <= 3 * SECOND);

        // Each of these buttons moves by 3 s. Shift right takes A from 2 to 5 and B from 3 to 6. B
        // right takes B from 6 to 9, and A right takes A from 5 to 8. The left buttons then undo
        // each step, back to 2 and 3.
        click(R.id.loop_shift_right_imgbtn);
        assertEquals(5 * SECOND, service.getLoopStart());
        assertEquals(6 * SECOND, service.getLoopEnd());
        click(R.id.loop_b_adjust_right_imgbtn);
        assertEquals(9 * SECOND, service.getLoopEnd());
        click(R.id.loop_a_adjust_right_imgbtn);
        assertEquals(8 * SECOND, service.getLoopStart());
        click(R.id.loop_a_adjust_left_imgbtn);
        assertEquals(5 * SECOND, service.getLoopStart());
        click(R.id.loop_b_adjust_left_imgbtn);
        assertEquals(6 * SECOND, service.getLoopEnd());
        click(R.id.loop_shift_left_imgbtn);
        assertEquals(2 * SECOND, service.getLoopStart());
        assertEquals(3 * SECOND, service.getLoopEnd());

        // A third click clears the loop, and the labels fall back to the letters A and B.
        click(R.id.loop_imgbtn);
        assertFalse(service.isLooping());
        assertEquals("A", text(R.id.player_loop_a_txt));
        assertEquals("B", text(R.id.player_loop_b_txt));
        assertEquals(R.drawable.ic_loop_off_grey_24dp, icon(R.id.loop_imgbtn));
    }

    @Test
    public void tempoAndKeyButtonsChangeTheServiceAndTheLabels() throws Exception {
        // Each tempo step is 0.05: one up gives 1.05, then two downs give 0.95; the label shows an
        // x and two decimals.
        click(R.id.speedup_imgbtn);
        assertEquals(1.05f, service.getTempo(), 0.001f);
        assertEquals("x1.05", text(R.id.current_tempo_txt));
        click(R.id.speeddown_imgbtn);
        click(R.id.speeddown_imgbtn);
        assertEquals(0.95f, service.getTempo(), 0.001f);
        assertEquals("x0.95", text(R.id.current_tempo_txt));
        // Key moves in steps of 1: two ups give 2 and one down gives 1, and the toast spells it
        // with a lowercase "key".
        click(R.id.player_pitch_up_imgbtn);
        click(R.id.player_pitch_up_imgbtn);
        assertEquals(2f, service.getPitch(), 0.001f);
        assertEquals("Key +2", text(R.id.current_pitch_txt));
        click(R.id.player_pitch_down_imgbtn);
        assertEquals("Key +1", text(R.id.current_pitch_txt));
        assertEquals("key +1", sharedToastText());
        // Tapping the tempo label does not change anything; it shows a hint toast instead.
        click(R.id.current_tempo_txt);
        assertEquals("Click the (-)(+) button please.", sharedToastText());
    }

    @Test
    public void repeatShuffleAndBassButtonsCycleAndShow() throws Exception {
        int[] icons = {R.drawable.ic_repeat_all_orange_24dp, R.drawable.ic_repeat_one_orange_24dp,
                R.drawable.ic_repeat_onetime_orange_24dp, R.drawable.ic_repeat_no_grey_24dp};
        // Four clicks walk the modes 1, 2, 3 and then wrap to 0, each with its own icon;
        // icons[mode - 1] pairs the click count with the expected icon.
        for (int mode = 1; mode <= 4; mode++) {
            click(R.id.repeat_type_imgbtn);
            assertEquals(mode % 4, service.getRepeatMode());
            assertEquals(icons[mode - 1], icon(R.id.repeat_type_imgbtn));
        }
        // Shuffle and bass boost each toggle on and off, with a matching icon for each state.
        click(R.id.shuffle_imgbtn);
        assertTrue(service.isRandomMode());
        assertEquals(R.drawable.ic_shuffle_on_orange_24dp, icon(R.id.shuffle_imgbtn));
        click(R.id.shuffle_imgbtn);
        assertFalse(service.isRandomMode());
        assertEquals(R.drawable.ic_shuffle_off_grey_24dp, icon(R.id.shuffle_imgbtn));
        click(R.id.bass_boost_imgbtn);
        assertTrue(service.isBassBoostEnabled());
        assertEquals(R.drawable.ic_bass_on_orange_24x48dp, icon(R.id.bass_boost_imgbtn));
        click(R.id.bass_boost_imgbtn);
        assertFalse(service.isBassBoostEnabled());
        assertEquals(R.drawable.ic_bass_off_grey_24x48dp, icon(R.id.bass_boost_imgbtn));
    }

    @Test
    public void volumeBarAndKeysSetTheMusicStream() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        SeekBar bar = activity.findViewById(R.id.volume_seekbar);
        // The bar's range equals the music stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        // Moving the bar sets the stream volume directly, with no idle needed.
        bar.setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume keys go through the activity, which updates the stream and the bar together: 4 →
        // 5 → 4.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, bar.getProgress());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, bar.getProgress());
    }

    @Test
    public void colourTagButtonsStoreAndClearTheTag() throws Exception {
        // Tags are stored per file path in FavoriteDatabase, so the row for the path at index 1 is
        // the one checked.
        String path = service.getQueue().get(1).getFileFullPath();
        FavoriteDatabase favourites = new FavoriteDatabase(activity);
        click(R.id.player_favor_tag_imgbtn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_favor_tag_list_relative).getVisibility());
        // Picking a colour hides the tag list; tag 3 is saved and shown by its icon.
        click(R.id.player_favor_tag_3);
        assertEquals(View.GONE, activity.findViewById(R.id.player_favor_tag_list_relative).getVisibility());
        assertEquals(3, favourites.selectByColumn("path", path).get(0).getFavoriteTag());
        assertEquals(R.drawable.ic_list_tag_agedgreen_inside_48dp, icon(R.id.player_favor_tag_imgbtn));

        click(R.id.player_favor_tag_imgbtn);
        // Tag 5 removes the row instead of storing a value, and the button returns to its white
        // icon.
        click(R.id.player_favor_tag_5);
        assertTrue(favourites.selectByColumn("path", path).isEmpty());
        assertEquals(R.drawable.ic_list_tag_white_48dp, icon(R.id.player_favor_tag_imgbtn));
    }

    @Test
    public void queueListPlaysATappedRowAndTheEditorAndBackButtonsLeave() throws Exception {
        pause();
        click(R.id.playlist_imgbtn);
        ListView list = activity.findViewById(R.id.playing_file_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getAdapter().getCount());
        // performItemClick with a null view still targets row 0, since the activity acts on the
        // position.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(0, service.getQueueIndex());
        assertTrue(service.isPlaying());
        assertEquals("one.wav", text(R.id.player_title_txt));

        // The editor button starts PlayListEditActivity; Back then finishes the player.
        click(R.id.playlist_editor_imgbtn);
        assertEquals(PlayListEditActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.back_imgbtn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void headerAndOptionMenuShareRefreshOpenSettingsAndQuit() {
        // The logo starts an ACTION_VIEW intent.
        click(R.id.player_logo_img);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        click(R.id.player_option_menu_btn);
        // Each option is clicked on the newest dialog, so the menu is reopened before every
        // choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.app_share_menu).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(R.id.player_option_menu_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.refresh_menu).performClick();
        List<String> sent = new ArrayList<>();
        // Refresh is checked against every broadcast sent so far, which must include both list
        // refresh actions.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.contains("com.zendera.tcaudio.intent.action.refresh.filelist"));
        assertTrue(sent.contains("com.zendera.tcaudio.intent.action.refresh.favorlist"));

        click(R.id.player_option_menu_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_menu).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.player_option_menu_btn);
        // Quit asks first; pressing the positive button of that alert finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.allkill_menu).performClick();
        idle();
        Dialog quit = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) quit).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageRemovalShowsTheAlertAndAnEmptiedQueueLeaves() throws Exception {
        String alert = activity.getString(R.string.no_sdcard_alert);
        // A list refresh broadcast on its own does not raise the no-storage toast; an unmount
        // broadcast does.
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refresh.filelist"));
        idle();
        assertFalse(ShadowToast.showedToast(alert));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sdcard")));
        idle();
        assertTrue(ShadowToast.showedToast(alert));

        // With the queue emptied, a song-changed broadcast makes the player finish.
        service.clearQueue();
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
        idle();
        assertTrue(activity.isFinishing());
    }
    @Test
    public void savingTheLoopHandsItsTimesTempoKeyAndSourceToTheSaveService() throws Exception {
        pause();
        MySectionSeekBar bar = activity.findViewById(R.id.playback_sectionseekbar_black);
        // A loop from 2 to 4 s, tempo 1.05 and key +1 are all set before the save dialog opens.
        bar.setProgress(2000);
        click(R.id.loop_imgbtn);
        bar.setProgress(4000);
        click(R.id.loop_imgbtn);
        click(R.id.speedup_imgbtn);
        click(R.id.player_pitch_up_imgbtn);

        click(R.id.player_file_save_imgbtn);
        Dialog save = ShadowDialog.getLatestDialog();
        // The proposed name joins the title without its extension, then the key, then the tempo.
        assertEquals("two Key+1 x1.05", ((TextView) save.findViewById(R.id.filename)).getText().toString());
        ((Spinner) save.findViewById(R.id.ringtone_type)).setSelection(3); // Ringtone
        // Saving goes through the ad first; the save service only starts once the ad is tapped.
        save.findViewById(R.id.watch_ad_and_save).performClick();
        idle();
        Intent start = tapTheAdForTheSaveService();
        assertEquals("two Key+1 x1.05", String.valueOf(start.getCharSequenceExtra("com.zendera.tcaudio.intent.key.title.charsequence")));
        assertEquals(1.05f, start.getFloatExtra("com.zendera.tcaudio.intent.key.tempo.float", 0), 0.001f);
        assertEquals(1f, start.getFloatExtra("com.zendera.tcaudio.intent.key.pitch.float", 0), 0.001f);
        // The loop ends reach the service in microseconds, the same units the player uses.
        assertEquals(2 * SECOND, start.getLongExtra("com.zendera.tcaudio.intent.key.loop.start.microsec.long", 0));
        assertEquals(4 * SECOND, start.getLongExtra("com.zendera.tcaudio.intent.key.loop.end.microsec.long", 0));
        assertEquals(service.getQueue().get(1).getFileFullPath(), start.getStringExtra("com.zendera.tcaudio.intent.key.src.filepath.string"));
        // The spinner's position 3 is passed on as the media type value.
        assertEquals(3, start.getIntExtra("com.zendera.tcaudio.intent.key.media.type.int", 0));
    }

    /** The interstitial stand-in: a close button above the ad's body, which the user taps; returns the save service's start. */
    private static Intent tapTheAdForTheSaveService() {
        // The ad dialog's content root holds the ad view, and child 1 is the body the tap goes to.
        ViewGroup ad = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ad.getChildAt(1).performClick();
        idle();
        Intent start;
        // Consumes started services in order until the save service appears, passing over others
        // such as AudioService; if none matches, getNextStartedService returns null and the loop
        // throws.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(FileSaveService.class.getName()));
        return start;
    }

    @Test
    public void storagePermissionAnswerGoesOnToTheAdOrExplainsTheRefusal() {
        String[] write = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 2 with the write permission granted goes straight on to the ad.
        activity.onRequestPermissionsResult(2, write, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // the ad is loaded and shown; the user taps it and the save starts
        assertEquals(FileSaveService.class.getName(), tapTheAdForTheSaveService().getComponent().getClassName());
        // A refusal instead shows an alert titled with app_permission.
        activity.onRequestPermissionsResult(2, write, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.app_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
