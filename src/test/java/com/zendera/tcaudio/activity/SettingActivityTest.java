/*
 * Robolectric tests that drive the settings screen as a user would: they open list preferences and
 * pick entries, or click checkbox and plain preferences. Each test then checks the stored shared
 * preference, the summary shown, and the effect elsewhere: the audio service's static fields, the
 * keep-screen-on flag of open screens, the alarm manager and the activities started. setUp binds
 * the audio service before building the activity, and every check reads the default shared
 * preferences of that same activity. Both helpers end by draining the main looper, so broadcasts
 * and listeners have run before the assertions.
 */
package com.zendera.tcaudio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.TestFiles;
import com.zendera.tcaudio.database.FavoriteDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.service.AudioService;
import com.zendera.tcaudio.swipe.Prefs;
import com.zendera.tcaudio.test.SettingTestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Built again for each test in setUp; prefs is the default store the preference screen itself
     * writes to.
     */
    private SettingActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // the service is the receiver of most settings broadcasts
        TestFiles.bindAudioService();
        // setup() takes the activity through create, start and resume, so the preference screen
        // exists before findPreference is called.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Runs every task waiting on the main looper, so posted work such as broadcast delivery
     * finishes before a test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes a PreferenceActivity rather than SettingActivity, so the same helper also drives
     * SettingTestActivity's screen.
     */
    private static void choose(PreferenceActivity activity, String key, String value) {
        ListPreference pref = (ListPreference) activity.findPreference(key);
        pref.performClick(activity.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps the row at the index of the stored value, not the visible label; a value missing
        // from the list gives -1 here.
        shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
        // the list posts its dismiss to the dialog's decor view, which Robolectric never runs
        dialog.dismiss();
        idle();
    }

    /**
     * A checkbox preference flips its state on click; a plain preference runs its click listener,
     * which may open a dialog or start an activity.
     */
    private void toggle(String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }

    @Test
    public void intervalListsSaveTheirSeconds() {
        // All four interval lists share the "N sec" summary format, and "10" must be one of the
        // values of each.
        for (String key : new String[]{"prefkey_setting_seek_interval", "prefkey_setting_seek_additional_interval",
                "prefkey_setting_loop_shift_interval", "prefkey_setting_loop_adjust_interval"}) {
            choose(activity, key, "10");
            assertEquals("10", prefs.getString(key, null));
            assertEquals("10 sec", activity.findPreference(key).getSummary().toString());
        }
    }

    @Test
    public void playerSettingsReachTheService() {
        // The tempo list shows its summary with "%" rather than "sec", and the service's static
        // tempoInterval holds the value as a string.
        choose(activity, "prefkey_setting_tempo_interval", "10");
        assertEquals("10", prefs.getString("prefkey_setting_tempo_interval", null));
        assertEquals("10", AudioService.tempoInterval);
        assertEquals("10 %", activity.findPreference("prefkey_setting_tempo_interval").getSummary().toString());

        // These checkboxes start checked, so the first toggle turns them off; toggling keep-pitch
        // again shows the service follows the change back on as well.
        toggle("prefkey_setting_keep_pitch_setup");
        assertFalse(prefs.getBoolean("prefkey_setting_keep_pitch_setup", true));
        assertFalse(AudioService.keepPitch);
        toggle("prefkey_setting_keep_pitch_setup");
        assertTrue(AudioService.keepPitch);
        toggle("prefkey_setting_keep_tempo_setup");
        assertFalse(prefs.getBoolean("prefkey_setting_keep_tempo_setup", true));
        assertFalse(AudioService.keepTempo);

        toggle("prefkey_setting_check_smartpause");
        assertFalse(prefs.getBoolean("prefkey_setting_check_smartpause", true));
        assertFalse(AudioService.smartPause);
    }

    @Test
    public void screenOnReachesTheOpenScreens() {
        // MainActivity is built with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        toggle("prefkey_setting_check_screenon");
        assertFalse(prefs.getBoolean("prefkey_setting_check_screenon", true));
        // The flag is cleared on the settings window itself.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(main.get().isKeepScreenOn());
        // Pausing and resuming shows the main screen still leaves the flag off when it resumes.
        main.pause().resume();
        assertEquals(0, main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void sleepTimerNeedsExactAlarmsThenSchedulesTheQuit() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // With exact alarms denied, picking 30 minutes opens the system permission screen,
        // schedules nothing, and resets the stored value to "0" with the summary "Off".
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        choose(activity, "prefkey_setting_sleep_timer", "30");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Off", activity.findPreference("prefkey_setting_sleep_timer").getSummary().toString());
        assertEquals("0", prefs.getString("prefkey_setting_sleep_timer", null));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Read just before choosing; the trigger is expected at now + 30 × 60000 = now + 1,800,000
        // ms, within 5000 ms.
        long now = System.currentTimeMillis();
        choose(activity, "prefkey_setting_sleep_timer", "30");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(now + 30 * 60000, alarm.triggerAtTime, 5000);
        // The alarm fires the app-wide quit action, and its trigger time is also kept in Prefs,
        // where the summary text can be built from it.
        assertEquals("com.zendera.tcaudio.intent.action.appAllKill", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(alarm.triggerAtTime, Prefs.getInstance(activity).getLong("key_sleep_timer_target_millis"));
        assertTrue(activity.findPreference("prefkey_setting_sleep_timer").getSummary().toString().endsWith(activity.getString(R.string.app_will_turn_off)));

        // Choosing "0" cancels the alarm, puts the summary back to "Off" and shows a notice toast.
        choose(activity, "prefkey_setting_sleep_timer", "0");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Off", activity.findPreference("prefkey_setting_sleep_timer").getSummary().toString());
        assertEquals(activity.getString(R.string.sleep_timer_off_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAllTagsAboutOpenSourceAndVersion() {
        // A favourite row is inserted straight into the database; confirming the remove-all dialog
        // with the positive button must empty that table.
        FavoriteDatabase favorites = new FavoriteDatabase(activity);
        Track tagged = new Track();
        tagged.setFileName("a.wav");
        tagged.setFileFullPath("/sdcard/Music/a.wav");
        favorites.insert(tagged);
        toggle("prefkey_setting_remove_all_tag");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, favorites.selectAll().size());
        assertEquals(activity.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());

        // The open-source and about preferences each start an ACTION_VIEW intent for a web page.
        toggle("prefkey_setting_opensource");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://player-blog.example/p/open-source.html"), web.getData());
        toggle("prefkey_setting_about_app");
        assertEquals(Uri.parse("http://player-blog.example/p/about.html"), shadowOf(activity).getNextStartedActivity().getData());

        assertEquals("1.0", activity.findPreference("prefkey_setting_app_version").getSummary().toString());
    }

    @Test
    public void settingTestScreenOpensWithItsSummaries() {
        // The test screen's summary shows the entry label "Friends", not the stored value
        // "friends".
        SettingTestActivity test = Robolectric.buildActivity(SettingTestActivity.class).setup().get();
        choose(test, "userNameOpen", "friends");
        assertEquals("Friends", test.findPreference("userNameOpen").getSummary().toString());
        assertTrue(test.findPreference("keyhelp") != null);
    }
}
