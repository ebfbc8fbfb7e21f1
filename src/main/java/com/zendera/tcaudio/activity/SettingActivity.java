/*
 * Preference screen for player settings: it fills list summaries from their stored values, pushes
 * most changes to the rest of the app as broadcasts, and runs a sleep timer through AlarmManager.
 * Changing the sleep timer cancels any earlier alarm, then either stops there or schedules an
 * exact wall-clock alarm and shows its target time. That target is kept in Prefs so
 * updateSummaries can show it again when the screen is reopened. The screen-on checkbox broadcasts
 * its new state, and this activity's own receiver picks it up to set or clear the keep-screen-on
 * window flag, which onResume also reapplies. Clicks on three preferences either confirm and
 * delete all favorites or open a web page.
 */
package com.zendera.tcaudio.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.database.FavoriteDatabase;
import com.zendera.tcaudio.swipe.Prefs;
import com.zendera.tcaudio.util.Logger;

import java.util.Calendar;

/**
 * Acts as its own click listener, so onPreferenceClick handles the three action preferences that
 * onCreate registers, telling them apart by key.
 */
public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    private static final String logTag = SettingActivity.class.getSimpleName();

    private ListPreference loopAdjustIntervalPref;
    private ListPreference loopShiftIntervalPref;
    private ListPreference seekIntervalPref;
    private ListPreference seekAdditionalIntervalPref;
    private ListPreference tempoIntervalPref;
    private ListPreference sleepTimerPref;

    private SwitchPreference keepPitchPref;
    private SwitchPreference keepTempoPref;

    private CheckBoxPreference smartPausePref;
    private CheckBoxPreference screenOnPref;

    /**
     * Both are set at the start of onCreate; setAlarm and the listeners use context, so none of
     * them may run before onCreate.
     */
    private SharedPreferences prefs;
    private Context context;
    /**
     * Static, so the value outlives a single instance of this activity; onCreate reloads it from
     * the saved preference and onResume applies it to the window.
     */
    private static boolean keepScreenOn = true;

    /**
     * Values sent as the pitch-keeping broadcast extra; the tempo pair below plays the same part
     * for tempo keeping.
     */
    public static String pitchKeepingOnValue = "on";
    public static String pitchKeepingOffValue = "off";
    public static String tempoKeepingOnValue = "on";
    public static String tempoKeepingOffValue = "off";

    /**
     * Each preference is handled in its own try block, so a missing key or bad value only skips
     * that one summary and is logged. The list summaries show the label of the selected entry,
     * while tempo shows the raw stored value.
     */
    private void updateSummaries() {
        try {
            loopAdjustIntervalPref = (ListPreference) findPreference("prefkey_setting_loop_adjust_interval");
            // getEntry returns the label that belongs to the stored value, or null when the value
            // matches no entry.
            CharSequence loopAdjustIntervalSummary = loopAdjustIntervalPref.getEntry();
            loopAdjustIntervalPref.setSummary(loopAdjustIntervalSummary);
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_loop_adjust_interval " + ex.toString());
        }

        try {
            loopShiftIntervalPref = (ListPreference) findPreference("prefkey_setting_loop_shift_interval");
            CharSequence loopiShiftIntervalSummary = loopShiftIntervalPref.getEntry();
            loopShiftIntervalPref.setSummary(loopiShiftIntervalSummary);
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_loop_shift_interval " + ex.toString());
        }

        try {
            seekIntervalPref = (ListPreference) findPreference("prefkey_setting_seek_interval");
            CharSequence seekIntervalSummary = seekIntervalPref.getEntry();
            seekIntervalPref.setSummary(seekIntervalSummary);
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_seek_interval " + ex.toString());
        }

        try {
            seekAdditionalIntervalPref = (ListPreference) findPreference("prefkey_setting_seek_additional_interval");
            CharSequence seekAdditionalIntervalSummary = seekAdditionalIntervalPref.getEntry();
            seekAdditionalIntervalPref.setSummary(seekAdditionalIntervalSummary);
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_seek_additional_interval " + ex.toString());
        }

        try {
            tempoIntervalPref = (ListPreference) findPreference("prefkey_setting_tempo_interval");
            CharSequence tempoIntervalSummary = tempoIntervalPref.getValue();
            // ListPreference passes its summary through String.format, so the doubled percent sign
            // is shown as a single one.
            tempoIntervalPref.setSummary(tempoIntervalSummary + " %%");
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_tempo_interval " + ex.toString());
        }

        try {
            Calendar calendar;

            sleepTimerPref = (ListPreference) findPreference("prefkey_setting_sleep_timer");
            // A missing or non-numeric value throws here; the catch below only logs it, and the
            // summary stays as it was.
            long timerValue = Long.valueOf(sleepTimerPref.getValue());
            long targetMills = Prefs.getInstance(context).getLong("key_sleep_timer_target_millis");

            // The timer counts as active only when the chosen value is positive and the saved
            // target is still in the future. An expired target resets the list to its first entry
            // and shows Off, so a timer that has already fired is not shown as pending.
            if (timerValue > 0 && targetMills > System.currentTimeMillis()) {
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(targetMills);
                // Hour and minute are zero-padded, so 9 and 5 give 09:05; Calendar.MONTH is
                // zero-based, hence the plus one below.
                String suffixText = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                StringBuilder timeString = new StringBuilder()
                        .append(calendar.get(Calendar.YEAR))
                        .append(".")
                        .append(calendar.get(Calendar.MONTH) + 1)
                        .append(".")
                        .append(calendar.get(Calendar.DAY_OF_MONTH))
                        .append(" ")
                        .append(suffixText)
                        .append(" ")
                        .append(getString(R.string.app_will_turn_off));
                sleepTimerPref.setSummary(timeString);
            } else {
                sleepTimerPref.setSummary("Off");
                sleepTimerPref.setValueIndex(0);
            }
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_sleep_timer " + ex.toString());
        }

        try {
            // The version name comes from the package manager; NameNotFoundException is logged
            // apart from other failures, such as a missing version preference.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            Preference versionPref = findPreference("prefkey_setting_app_version");
            versionPref.setSummary(version);
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logDebug(logTag, ex.toString());
        } catch (Exception ex) {
            Logger.logDebug(logTag, "prefkey_setting_app_version " + ex.toString());
        }
    }

    /**
     * Cancels the sleep timer. A PendingIntent lookup matches on the intent action and the request
     * code 831230, so both must stay equal to the ones setAlarm uses, or the alarm would be left
     * pending.
     */
    private void releaseAlarm(Context context) {
        Logger.logInfo(SettingActivity.class.getSimpleName(), "releaseAlarm()");
        Intent intent = new Intent("com.zendera.tcaudio.intent.action.appAllKill");
        // From API 31 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; older versions get the plain flag.
        int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
        // This first PendingIntent is of activity type; FLAG_UPDATE_CURRENT returns an existing
        // match or creates one, so the cancel calls below always have an object to act on.
        PendingIntent sender = PendingIntent.getActivity(context, 831230, intent, flag);
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        am.cancel(sender);
        sender.cancel();

        // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent exists; in
        // that case there is nothing to cancel.
        flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_NO_CREATE;
        PendingIntent sender2 = PendingIntent.getBroadcast(context, 831230, new Intent("com.zendera.tcaudio.intent.action.appAllKill"), flag);
        if (sender2 == null) {
            Logger.logDebug(SettingActivity.class.getSimpleName(), "releaseAlarm -> No Alarm");
        } else {
            Logger.logDebug(SettingActivity.class.getSimpleName(), "releaseAlarm -> Alarm is Exist");
            am.cancel(sender2);
            // Cancelling the PendingIntent as well as the alarm makes later FLAG_NO_CREATE
            // lookups, such as the one in setAlarm, report that no alarm exists.
            sender2.cancel();
        }
    }

    /**
     * timeOut is in minutes. The alarm fires at wall-clock now plus timeOut, and that target is
     * saved to Prefs for the summary text. Returns false when nothing could be scheduled.
     */
    private boolean setAlarm(Context context, long timeOut) {
        Logger.logInfo(SettingActivity.class.getSimpleName(), "setAlarm()");
        Intent intent1 = new Intent("com.zendera.tcaudio.intent.action.appAllKill");
        // This lookup only checks whether a broadcast alarm already exists; the result is logged
        // and the scheduling below runs either way.
        int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_NO_CREATE;
        PendingIntent sender1 = PendingIntent.getBroadcast(context, 831230, intent1, flag);
        if (sender1 == null) {
            Logger.logDebug(SettingActivity.class.getSimpleName(), "setAlarm -> No Alarm");
        } else {
            Logger.logDebug(SettingActivity.class.getSimpleName(), "setAlarm -> Alarm is Exist");
        }

        Intent intent = new Intent("com.zendera.tcaudio.intent.action.appAllKill");
        PendingIntent sender;
        AlarmManager am;
        Calendar calendar;
        long triggerTime, wakeup;

        am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 exact alarms need the user's approval. Without it the user gets a retry
            // message, is sent to the system page to grant it, and nothing is scheduled.
            if (!am.canScheduleExactAlarms()) {
                Toast.makeText(this.context, getString(R.string.permission_approval_retry_message), Toast.LENGTH_LONG).show();
                requestExactAlarmPermission();
                return false;
            }
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        wakeup = SystemClock.elapsedRealtime();
        triggerTime = System.currentTimeMillis();
        // timeOut minutes become milliseconds: 30 minutes adds 30 * 60 * 1000 = 1,800,000 to the
        // current wall-clock time.
        triggerTime += (timeOut * 60 * 1000);
        flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT reuses the PendingIntent that matches this action and request code,
        // so setting the alarm again replaces the earlier one rather than adding a second.
        sender = PendingIntent.getBroadcast(context, 831230, intent, flag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // RTC_WAKEUP is measured in wall-clock time and wakes the device when the alarm fires.
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }

        // updateSummaries and the sleep timer listener both read this stored target to show the
        // shutdown time.
        Prefs.getInstance(this.context).putLong("key_sleep_timer_target_millis", triggerTime);
        return true;
    }

    /**
     * The package URI points the exact-alarm settings page at this app, so the user lands directly
     * on its switch.
     */
    private void requestExactAlarmPermission() {
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before any findPreference call below; otherwise the lookups
        // return null and setting the listeners throws.
        addPreferencesFromResource(R.xml.pref_setting);

        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the key has never been saved.
        keepScreenOn = prefs.getBoolean("prefkey_setting_check_screenon", true);

        Preference delTagPref = findPreference("prefkey_setting_remove_all_tag");
        Preference openLicensePref = findPreference("prefkey_setting_opensource");
        Preference aboutAppPref = findPreference("prefkey_setting_about_app");

        delTagPref.setOnPreferenceClickListener(this);
        openLicensePref.setOnPreferenceClickListener(this);
        aboutAppPref.setOnPreferenceClickListener(this);

        loopAdjustIntervalPref = (ListPreference) findPreference("prefkey_setting_loop_adjust_interval");
        // Returning true lets the new value be saved. The summary shows the raw value plus sec,
        // not the entry label that updateSummaries uses, so the two can read differently until the
        // screen is rebuilt.
        loopAdjustIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                ListPreference _preference = (ListPreference) preference;
                loopAdjustIntervalPref.setSummary(newValue.toString() + " sec");
                return true;
            }
        });
        // Same pattern as the loop adjust list: the raw value plus sec becomes the summary and the
        // change is accepted.
        loopShiftIntervalPref = (ListPreference) findPreference("prefkey_setting_loop_shift_interval");
        loopShiftIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                ListPreference _preference = (ListPreference) preference;
                loopShiftIntervalPref.setSummary(newValue.toString() + " sec");
                return true;
            }
        });
        seekIntervalPref = (ListPreference) findPreference("prefkey_setting_seek_interval");
        seekIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                ListPreference _preference = (ListPreference) preference;
                seekIntervalPref.setSummary(newValue.toString() + " sec");
                return true;
            }
        });
        seekAdditionalIntervalPref = (ListPreference) findPreference("prefkey_setting_seek_additional_interval");
        seekAdditionalIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                ListPreference _preference = (ListPreference) preference;
                seekAdditionalIntervalPref.setSummary(newValue.toString() + " sec");
                return true;
            }
        });

        // Besides updating the summary, the new tempo step is broadcast as a string extra, so a
        // receiver gets it without rereading the preferences.
        tempoIntervalPref = (ListPreference) findPreference("prefkey_setting_tempo_interval");
        tempoIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                ListPreference _preference = (ListPreference) preference;
                tempoIntervalPref.setSummary(newValue.toString() + " %%");

                Intent intent = new Intent();
                // The action and extra key strings must stay identical to whatever a receiver
                // filters on and reads, or the setting is never delivered.
                intent.setAction("com.zendera.tcaudio.intent.from.setting.tempo.interval");
                intent.putExtra("com.zendera.tcaudio.intent.key.tempo.interval", newValue.toString());
                sendBroadcast(intent);

                return true;
            }
        });

        sleepTimerPref = (ListPreference) findPreference("prefkey_setting_sleep_timer");
        sleepTimerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                ListPreference _preference = (ListPreference) preference;
                // List values are whole minutes, which setAlarm turns into milliseconds; a
                // non-numeric value throws here.
                long timerInterval = Long.valueOf(newValue.toString());

                // Zero or a negative value means off. No new target is saved, so the old one stays
                // in Prefs, and updateSummaries ignores it because the chosen value is not
                // positive.
                if (timerInterval <= 0) {
                    releaseAlarm(context);
                    sleepTimerPref.setSummary("Off");
                    Toast.makeText(context, getString(R.string.sleep_timer_off_notice), Toast.LENGTH_SHORT).show();
                } else {
                    // Any earlier timer is cancelled first, so at most one shutdown alarm stays
                    // pending.
                    releaseAlarm(context);

                    Logger.logInfo(logTag, "timerInterval : " + timerInterval);
                    // Without exact-alarm permission nothing is scheduled and the earlier timer
                    // is gone, so the timer is off and the choice is not kept.
                    if (!setAlarm(context, timerInterval)) {
                        sleepTimerPref.setValueIndex(0);
                        sleepTimerPref.setSummary("Off");
                        return false;
                    }
                    // This reads back the target setAlarm just stored.
                    long targetMills = Prefs.getInstance(context).getLong("key_sleep_timer_target_millis");

                    // Same format as in updateSummaries: year.month.day, then HH:mm, then the
                    // app-will-turn-off text.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(targetMills);
                    String suffixText = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    StringBuilder timeString = new StringBuilder()
                            .append(calendar.get(Calendar.YEAR))
                            .append(".")
                            .append(calendar.get(Calendar.MONTH) + 1)
                            .append(".")
                            .append(calendar.get(Calendar.DAY_OF_MONTH))
                            .append(" ")
                            .append(suffixText)
                            .append(" ")
                            .append(getString(R.string.app_will_turn_off));
                    sleepTimerPref.setSummary(timeString);
                }

                return true;
            }
        });

        // Switch values arrive as Boolean; comparing their string form with true maps them to the
        // on or off value sent in the extra.
        keepPitchPref = (SwitchPreference) findPreference("prefkey_setting_keep_pitch_setup");
        keepPitchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                SwitchPreference _preference = (SwitchPreference) preference;
                Intent intent = new Intent();


                intent.setAction("com.zendera.tcaudio.intent.from.setting.pitch.keeping");
                intent.putExtra("com.zendera.tcaudio.intent.key.pitch.keeping", newValue.toString().equalsIgnoreCase("true") ? pitchKeepingOnValue : pitchKeepingOffValue);
                sendBroadcast(intent);


                return true;
            }
        });
        keepTempoPref = (SwitchPreference) findPreference("prefkey_setting_keep_tempo_setup");
        keepTempoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                SwitchPreference _preference = (SwitchPreference) preference;
                Intent intent = new Intent();

                intent.setAction("com.zendera.tcaudio.intent.from.setting.tempo.keeping");
                intent.putExtra("com.zendera.tcaudio.intent.key.tempo.keeping", newValue.toString().equalsIgnoreCase("true") ? tempoKeepingOnValue : tempoKeepingOffValue);
                sendBroadcast(intent);

                return true;
            }
        });

        smartPausePref = (CheckBoxPreference) findPreference("prefkey_setting_check_smartpause");
        // The listener runs before the new state is stored, so flipping the current check gives
        // the same state as newValue. The explicit setChecked applies it at once, and the
        // broadcast carries it as a boolean.
        smartPausePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                CheckBoxPreference _preference = (CheckBoxPreference) preference;
                Intent intent = new Intent();

                intent.setAction("com.zendera.tcaudio.intent.from.setting.smartpause.checking");
                if (_preference.isChecked()) {
                    _preference.setChecked(false);
                    intent.putExtra("com.zendera.tcaudio.intent.key.smartpause.checking", false);
                } else {
                    _preference.setChecked(true);
                    intent.putExtra("com.zendera.tcaudio.intent.key.smartpause.checking", true);
                }
                sendBroadcast(intent);
                return true;
            }
        });

        screenOnPref = (CheckBoxPreference) findPreference("prefkey_setting_check_screenon");
        // Same flip as the smart pause box. It also updates the static flag, so onResume uses the
        // new state, and the broadcast then reaches screenOnReceiver below.
        screenOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Logger.logInfo(logTag, "onPreferenceChange() " + newValue.toString());
                CheckBoxPreference _preference = (CheckBoxPreference) preference;
                Intent intent = new Intent();

                intent.setAction("com.zendera.tcaudio.intent.from.setting.screenon.checking");
                if (_preference.isChecked()) {
                    _preference.setChecked(false);
                    intent.putExtra("com.zendera.tcaudio.intent.key.screenon.checking", false);
                    keepScreenOn = false;
                } else {
                    _preference.setChecked(true);
                    intent.putExtra("com.zendera.tcaudio.intent.key.screenon.checking", true);
                    keepScreenOn = true;
                }
                sendBroadcast(intent);
                return true;
            }
        });

        // Only the screen-on action is registered, so screenOnReceiver hears just the broadcast
        // that this screen's own checkbox sends.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.zendera.tcaudio.intent.from.setting.screenon.checking");
        // API 33 and later accept an export flag. Not exported limits delivery to broadcasts from
        // this app; before 33 a signature permission that only this app holds does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenOnReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenOnReceiver, iFilter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Runs last, after every listener is attached; it looks the preferences up again itself
        // and sets their starting summaries.
        updateSummaries();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; a receiver left registered after destroy would
        // leak the activity.
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }

    /**
     * Sets or clears the keep-screen-on flag on this activity's window when the broadcast arrives;
     * a missing extra counts as true.
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;

            Logger.logInfo(logTag, "onReceive : " + intent.getAction());

            if ("com.zendera.tcaudio.intent.from.setting.screenon.checking".equals(intent.getAction())) {
                keepScreenOn = intent.getBooleanExtra("com.zendera.tcaudio.intent.key.screenon.checking", true);
                Logger.logInfo(logTag, "keep screen on check: " + keepScreenOn);

                if (keepScreenOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    };

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;

        // Keys are checked in turn, and the special thanks key matches but does nothing. Returning
        // false reports the click as unhandled, so any default handling still runs.
        if (preference.getKey().equals("prefkey_setting_remove_all_tag")) {
            // Built on the activity context, which the dialog needs for its window.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setMessage(getString(R.string.remove_confirm_question));
            // Deletion happens only on the positive button. A failure is logged and shown as a
            // toast rather than thrown out of the click handler.
            alertDialog.setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FavoriteDatabase db = null;
                    try {
                        db = new FavoriteDatabase(context);
                        db.removeAll();
                        Toast.makeText(context, getString(R.string.remove_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Logger.logDebug(logTag, getString(R.string.remove_fail) + ex.toString());
                        Toast.makeText(context, getString(R.string.remove_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // A null listener means the cancel button only dismisses the dialog.
            alertDialog.setNegativeButton(getString(R.string.cancel_btn_name), null);
            alertDialog.show();
        } else if (preference.getKey().equals("prefkey_setting_about_app")) {
            // Hands the link to whatever app handles ACTION_VIEW for it; this screen stays on the
            // back stack.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://player-blog.example/p/about.html"));
            startActivity(intent);
        } else if (preference.getKey().equals("prefkey_setting_opensource")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://player-blog.example/p/open-source.html"));
            startActivity(intent);
        } else if (preference.getKey().equals("prefkey_setting_specialthanks")) {

        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the static flag each time the screen returns, so the window follows the latest
        // choice even if it changed while the screen was paused.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
