/*
 * Checks that the save dialog prefills a file name from the song name, key offset and tempo, shows
 * the loop range, and reports its result as a message to the given handler: the edited name on
 * save, a null object on cancel. Both results travel through the main looper, so they reach the
 * list only once it is idled, in the order of the two clicks.
 */
package com.zendera.tcaudio.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.zendera.tcaudio.R;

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
public class FileSaveDialogTest {

    @Test
    public void prefillsTheNameAndHandsTheEditedNameOrNull() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> names = new ArrayList<>();
        // Records each message's object as text and keeps a null object as null, so a cancel can
        // be told apart from a save.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                names.add(msg.obj == null ? null : msg.obj.toString());
            }
        };
        // Key offset 2 and tempo 1.25 give the prefilled name "Song Key+2 x1.25" checked below,
        // and the two time strings are joined into the loop text.
        FileSaveDialog dialog = new FileSaveDialog(activity, activity.getResources(), "Song", 2f, 1.25f, "0:10", "0:20", handler);
        dialog.show();
        EditText name = dialog.findViewById(R.id.filename);
        assertEquals("Song Key+2 x1.25", name.getText().toString());
        assertEquals("0:10 ~ 0:20", ((TextView) dialog.findViewById(R.id.loop_txt)).getText().toString());

        name.setText("My Cut");
        dialog.findViewById(R.id.watch_ad_and_save).performClick();
        FileSaveDialog other = new FileSaveDialog(activity, activity.getResources(), "Song", 0f, 1f, "A", "B", handler);
        other.show();
        other.findViewById(R.id.cancel).performClick();
        // Runs any messages still queued on the main looper, so both results are in the list
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("My Cut", null), names);
        // Saving also closes the dialog.
        assertFalse(dialog.isShowing());
    }
}
