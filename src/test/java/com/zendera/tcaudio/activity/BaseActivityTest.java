/*
 * Drives BaseActivity's shared behaviour through AudioPlayerTestActivity under Robolectric: menu
 * items that start screens or send refresh broadcasts, the About action that opens the in-app web
 * view, quitting through the option dialog and its confirm dialog, and the keep-screen-on flag.
 * setUp mounts external storage and queues songs before building the activity, so each test starts
 * from a resumed activity with a queue. After each step whose effect is posted rather than
 * immediate, the tests run the main looper with idle().
 */
package com.zendera.tcaudio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.test.AudioPlayerTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

/** BaseActivity's jobs, through the test player, which keeps BaseActivity's option dialog. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Kept beside the activity so a test can step it through later lifecycle calls, as the
     * screen-on test does with pause and resume.
     */
    private ActivityController<AudioPlayerTestActivity> controller;
    private AudioPlayerTestActivity activity;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before the build because setup() runs onCreate straight away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioPlayerActivityTest.queueSongs();
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // when each test body begins.
        controller = Robolectric.buildActivity(AudioPlayerTestActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper; dialogs, broadcasts and menu inflation
        // posted by the code under test only take effect after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a menu item and returns the class name of the activity it started;
     * getNextStartedActivity also consumes that intent, so back-to-back calls each see their own
     * click's intent.
     */
    private String started(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        assertEquals(SettingActivity.class.getName(), started(R.id.settings_menu_item));
        // The test-activity item starts another instance of the same test player class.
        assertEquals(AudioPlayerTestActivity.class.getName(), started(R.id.testactivity_menu_item));

        shadowOf(activity).clickMenuItem(R.id.app_share_menu_item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share item wraps its send intent in a chooser, so the shared text is read from the
        // chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("http://audioapp.example/p/share.html", share.getStringExtra(Intent.EXTRA_TEXT));

        // Clears leftover started intents so the refresh click is judged only by the broadcasts it
        // sends.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.refresh_menu_item);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Refresh sends two broadcasts, the file-list refresh before the favourite-list refresh,
        // so they are the last two in send order.
        assertEquals("com.zendera.tcaudio.intent.action.refresh.favorlist", sent.get(sent.size() - 1).getAction());
        assertEquals("com.zendera.tcaudio.intent.action.refresh.filelist", sent.get(sent.size() - 2).getAction());
    }

    @Test
    public void aboutInTheActionBarOpensTheWebsiteInsideTheApp() {
        // Idling first lets the toolbar inflate its action menu before the About item is triggered
        // on it.
        idle();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertNotNull(activity.getSupportActionBar());
        ((MenuBuilder) bar.getMenu()).performIdentifierAction(R.id.about_menu_item, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The intent that About started is fed to a freshly built website activity to check what
        // its WebView loads.
        OfficialWebsiteActivity site = Robolectric.buildActivity(OfficialWebsiteActivity.class, about).setup().get();
        WebView web = site.findViewById(R.id.officialwebsite_webview);
        assertEquals("http://player-blog.example/p/player.html", shadowOf(web).getLastLoadedUrl());
        // A true result means the client handled the link itself by loading it in the same
        // WebView, as the next assertion confirms.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://player-blog.example/p/about.html"));
        assertEquals("http://player-blog.example/p/about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void quitFromTheOptionDialogKillsTheApp() {
        // openOptionsMenu shows BaseActivity's option dialog rather than a plain menu, so the quit
        // view is looked up in the latest dialog.
        activity.openOptionsMenu();
        ShadowDialog.getLatestDialog().findViewById(R.id.allkill_menu).performClick();
        // The confirm dialog is posted, so idling is needed before it becomes the latest dialog.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Confirming both finishes the activity and kills the process, which ShadowProcess
        // records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void screenOnSettingAppliesOnResume() {
        // Masking with the flag shows it is set on the window after the first resume.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The setting screen's broadcast with false turns keep-screen-on off.
        activity.sendBroadcast(new Intent("com.zendera.tcaudio.intent.from.setting.screenon.checking")
                .putExtra("com.zendera.tcaudio.intent.key.screenon.checking", false));
        idle();
        // The new value only reaches the window on resume, so the activity is paused and resumed
        // before the flag is checked again.
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
