/*
 * A settings screen loaded from an XML preference resource. Each bound preference shows its
 * current value as its summary, through one shared change listener that is also run once with the
 * stored value at startup. The help and contact entries get a click listener that does nothing
 * with the click.
 */
package com.zendera.tcaudio.test;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;

import com.zendera.tcaudio.R;

public class SettingTestActivity extends PreferenceActivity
        implements Preference.OnPreferenceClickListener {

    /**
     * Builds summary text according to the preference type. A text field shows its raw value. A
     * list shows the label for the chosen value, or no summary if findIndexOfValue returns -1. A
     * ringtone shows the title of the ringtone the value resolves to. Returning true lets every
     * new value be saved.
     */
    private Preference.OnPreferenceChangeListener changeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String stringValue = newValue.toString();
                    if (preference instanceof EditTextPreference) {
                        preference.setSummary(stringValue);
                    } else if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        int idx = listPreference.findIndexOfValue(stringValue);
                        preference.setSummary(
                                idx >= 0 ? listPreference.getEntries()[idx] : null);
                    } else if (preference instanceof RingtonePreference) {
                        if (TextUtils.isEmpty(stringValue)) {
                            // An empty value skips the ringtone lookup and gets a fixed label as
                            // its summary.
                            preference.setSummary("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                        } else {
                            Ringtone ringtone = RingtoneManager.getRingtone(
                                    preference.getContext(), Uri.parse(stringValue));
                            // RingtoneManager returns null when the URI cannot be resolved, so the
                            // summary is cleared instead of calling getTitle.
                            if (ringtone == null) {
                                preference.setSummary(null);
                            } else {
                                String name = ringtone.getTitle(preference.getContext());
                                preference.setSummary(name);
                            }
                        }
                    }
                    return true;
                }
            };

    /**
     * Registers the listener and then calls it once with the stored string, or "" if the key is
     * unset. This makes the summary right when the screen first opens, not only after the user
     * edits a value.
     */
    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        changeListener.onPreferenceChange(
                preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call; until the XML is loaded those lookups return
        // null, and the listener calls below would then throw.
        addPreferencesFromResource(R.xml.pref_setting_test);
        Preference helpPref = findPreference("keyhelp"); // 도움말 보기 키
        Preference contactPref = findPreference("keycontact");
        helpPref.setOnPreferenceClickListener(this);
        contactPref.setOnPreferenceClickListener(this);
        bindSummary(findPreference("userName"));
        bindSummary(findPreference("userNameOpen"));

        bindSummary(findPreference("autoUpdate_ringtone"));

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Neither key has an action yet; the click is never consumed.
        if (preference.getKey().equals("keyhelp")) {
        } else if (preference.getKey().equals("keycontact")) {
        }
        return false;
    }
}
