/*
 * Drives DialogHelper's new-playlist dialog on a bare AppCompatActivity. Each entry types a name
 * into the dirname field, clicks the positive button and idles the main looper. A first dialog
 * creates the playlist Drive. A second dialog then gets a name refused with the length toast and
 * the duplicate Drive, each refusal leaving a dialog for the next entry, and only Drive 2 is
 * stored and reported.
 */
package com.zendera.tcaudio.swipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.database.PlaylistDatabase;
import com.zendera.tcaudio.model.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogHelperTest {
    private AppCompatActivity activity;
    private final List<String> events = new ArrayList<>();
    /**
     * Records each callback as its result code followed by the name.
     */
    private final DialogHelper.NameCallback callback = (result, name) -> events.add(result + " " + name);

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so that onCreate applies it; AppCompat's AlertDialog needs
        // an AppCompat theme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    @After
    public void removePlaylists() {
        // the database outlives the test's application
        PlaylistDatabase.getInstance(activity).deleteByColumn("is_directory", 1L);
    }

    private void showDialog() {
        DialogHelper.instance.showNewPlaylistDialogWithCallback(activity, activity.getLayoutInflater(),
                (dialog, which) -> events.add("listener " + which), callback);
    }

    private void enter(String name) {
        // After a refusal, the latest dialog is the one shown for the retry.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dirname)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int playlistsNamed(String name) {
        Track track = new Track();
        track.setFileName(name);
        track.setIsDir(1L);
        return new PlaylistDatabase(activity).findItemsByName(track).size();
    }

    @Test
    public void refusedNameReopensAndTheRetryReachesTheCallback() {
        showDialog();
        enter("Drive");
        // Only events from the second dialog are compared below.
        events.clear();
        showDialog();
        enter("a-b");
        assertEquals(activity.getString(R.string.check_playlist_name_length), ShadowToast.getTextOfLatestToast());
        enter("Drive");
        assertEquals(activity.getString(R.string.duplicated_playlist_name), ShadowToast.getTextOfLatestToast());
        // The duplicate name added no second row.
        assertEquals(1, playlistsNamed("Drive"));
        enter("Drive 2");
        assertEquals(1, playlistsNamed("Drive 2"));
        // Over the three entries, the listener ran once with BUTTON_POSITIVE's -1, and the
        // callback ran once with -3 and the accepted name, in that order.
        assertEquals(Arrays.asList("listener -1", "-3 Drive 2"), events);
    }
}
