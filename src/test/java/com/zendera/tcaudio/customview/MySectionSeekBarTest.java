/*
 * Drives the section seek bar with synthetic touches after a real measure, layout and draw at a
 * fixed width, and checks which listener callbacks fire and what progress they report. A tap away
 * from the thumb moves it to the touched spot and reports on release without any start event. A
 * drag that begins on the thumb reports start while moving, then stop and the final progress on
 * release. The events list is shared by the listener and both phases, so it is cleared between
 * them.
 */
package com.zendera.tcaudio.customview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zendera.tcaudio.util.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MySectionSeekBarTest {
    /**
     * Track width in pixels, used both to measure the bar and to size the bitmap it draws into.
     */
    private static final int WIDTH = 400;
    private final List<String> events = new ArrayList<>();

    /**
     * Measures at exactly WIDTH, lays out at the measured height and draws, so the touches that
     * follow are judged against a laid-out track.
     */
    private static void draw(MySectionSeekBar bar) {
        bar.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        bar.layout(0, 0, WIDTH, bar.getMeasuredHeight());
        bar.draw(new Canvas(Bitmap.createBitmap(WIDTH, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void touch(MySectionSeekBar bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; y is 2 px and there is no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 2f, 0);
        bar.dispatchTouchEvent(event);
        // The event is returned to the pool once the bar has handled it.
        event.recycle();
    }

    @Test
    public void tapAndDragReportProgressOnRelease() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MySectionSeekBar bar = new MySectionSeekBar(activity, null);
        bar.setOnMySectionSeekBarChangeListener(new MySectionSeekBar.OnSectionSeekListener() {
            public void onProgressChanged(MySectionSeekBar slider, int value, boolean fromUser) {
                events.add(value + " " + fromUser);
            }
            public void onStartTrackingTouch(MySectionSeekBar slider) {
                events.add("start");
            }
            public void onStopTrackingTouch(MySectionSeekBar slider) {
                events.add("stop");
            }
        });
        // With max 1000 and a section from 200 to 800, a tap at the middle maps to 500, inside the
        // section.
        bar.setMax(1000);
        bar.setSectionStart(200);
        bar.setSectionEnd(800);
        draw(bar);

        // a tap on the track's middle, away from the thumb at 0
        touch(bar, MotionEvent.ACTION_DOWN, WIDTH / 2f);
        touch(bar, MotionEvent.ACTION_UP, WIDTH / 2f);
        // The tap reports stop and then the new progress, with no start before it.
        assertEquals(Arrays.asList("stop", "500 true"), events);

        // a drag of the thumb to 70 % of the track
        events.clear();
        // Redraws after the tap, so the thumb is drawn at 500, the middle, where the next down
        // lands.
        draw(bar);
        // The track is inset by 7 dp on each side, so 70 % of it lies at left + 0.7 * (400 - 2 *
        // left); if left is 7, x is 7 + 0.7 * 386 = 277.2.
        int left = ImageLoader.dpToPixels(activity, 7);
        float x = left + 0.7f * (WIDTH - 2 * left);
        touch(bar, MotionEvent.ACTION_DOWN, WIDTH / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x);
        // Until release only start has fired, and the move itself reports no progress.
        assertEquals(Arrays.asList("start"), events);
        touch(bar, MotionEvent.ACTION_UP, x);
        // A delta of 1 allows for rounding when the pixel position is turned into progress.
        assertEquals(700, bar.getProgress(), 1);
        // Release reports stop and then the final progress, which matches the bar's own value.
        assertEquals(Arrays.asList("start", "stop", bar.getProgress() + " true"), events);
    }
}
