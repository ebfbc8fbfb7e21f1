/*
 * Checks the queue editing screen against a bound audio service whose queue holds one.wav, two.wav
 * and three.wav, with the second song prepared and playing before the screen opens. Tests tap rows
 * to play them, drag the first row below the second to reorder the queue, delete rows through each
 * row's popup menu, and check that the service binding is released on destroy. queue() reads the
 * service's queue as file names so its order can be compared with a list, and tearDown pauses the
 * playback setUp started.
 */
package com.zendera.tcaudio.activity;

import static com.zendera.tcaudio.activity.AudioPlayerActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayListEditActivityTest {
    private IAudioService service;
    private PlayListEditActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        service = AudioPlayerActivityTest.queueSongs();
        // Index 1, two.wav, becomes the playing song; the reorder and delete tests expect it to
        // keep its place and refuse deletion.
        service.prepareTrack(1);
        service.play();
        activity = Robolectric.buildActivity(PlayListEditActivity.class).setup().get();
        idle();
        list = activity.findViewById(R.id.play_list_edit_recyclerview);
    }

    @After
    public void tearDown() throws Exception {
        service.pause();
    }

    private List<String> queue() throws Exception {
        List<String> names = new ArrayList<>();
        for (Track t : service.getQueue()) {
            names.add(t.getFileName());
        }
        return names;
    }

    private View row(int position) {
        // Returns the view of a row the RecyclerView has already bound;
        // findViewHolderForAdapterPosition gives null for rows not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheQueuePlaysATappedRowAndGoesUpToThePlayer() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("three.wav", ((TextView) row(2).findViewById(R.id.listitemlayout_type1_title_txt)).getText().toString());
        // Pausing first shows that tapping a row both selects that index and starts playback.
        service.pause();
        row(2).performClick();
        idle();
        assertEquals(2, service.getQueueIndex());
        assertTrue(service.isPlaying());
        // The song-changed broadcast is searched for among all sent broadcasts rather than at a
        // fixed position.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> "com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed".equals(i.getAction())));

        // the toolbar's Up arrow leads to the player (the manifest's parent)
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(AudioPlayerActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void dragReordersTheQueueAndTheIndexFollowsThePlayingSong() throws Exception {
        View first = row(0);
        // Touches start at the centre of the first row.
        float x = first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 600 ms after the down event passes the long-press delay, so the row is picked up
        // for dragging.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 0.15 row heights each carry the touch 1.5 rows down, past the second
            // row's middle; idling between moves lets the list react to each one.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 16, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() * 0.15f, 0));
            idle();
        }
        // Releasing 1.5 rows down drops the first row below the second.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f, 0));
        idle();
        assertEquals(List.of("two.wav", "one.wav", "three.wav"), queue());
        // two.wav was playing at index 1; after the swap it sits at 0 and the service index
        // follows it.
        assertEquals("the playing song keeps its place", 0, service.getQueueIndex());

        // a moved row plays the song it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        row(0).performClick();
        idle();
        assertEquals(0, service.getQueueIndex());
        assertEquals("two.wav", service.getQueue().get(service.getQueueIndex()).getFileName());
    }

    @Test
    public void refusesToDeleteThePlayingSongAndDeletesAnother() throws Exception {
        // Row 1 is the playing song, so deleting it is refused with a toast and the queue is
        // unchanged.
        delete(1);
        assertEquals("현재 재생중인 콘텐츠 입니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("one.wav", "two.wav", "three.wav"), queue());

        // Removing one.wav shifts the playing two.wav from index 1 to 0, and the index follows it.
        delete(0);
        assertEquals(List.of("two.wav", "three.wav"), queue());
        assertEquals("the playing song keeps its place", 0, service.getQueueIndex());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The row's side button, then Delete in its popup menu. */
    private void delete(int position) {
        // Opens the row's popup; its first entry is Delete, clicked through the popup's ListView.
        row(position).findViewById(R.id.listitemlayout_type1_rightside_img).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void leavingTheScreenReleasesItsServiceBinding() {
        // Counts bindings before building a second screen, so the binding from setUp does not
        // affect the check.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        ActivityController<PlayListEditActivity> screen = Robolectric.buildActivity(PlayListEditActivity.class).setup();
        idle();
        assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // Destroying the screen must drop exactly the binding it added.
        screen.pause().stop().destroy();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
