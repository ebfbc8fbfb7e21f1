/*
 * Wraps one private SharedPreferences file in a process-wide singleton with typed getters and
 * setters, and each setter writes synchronously with commit().
 */
package com.zendera.tcaudio.swipe;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Simple data management class for saving state (based on SharedPreferences).
 */
public class Prefs {
    private static Prefs instance;

    SharedPreferences prefs;
    Context context;

    private Prefs (Context context) {
        prefs = null;
        this.context = context;
        this.prefs = context.getSharedPreferences(
                "tcaudio_shared_preference", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context creates the instance; later calls return that instance and ignore
     * the context they pass.
     */
    public static Prefs getInstance(Context context) {
        if (instance == null) {
            instance = new Prefs(context);
        }

        return instance;
    }

    /**
     * A missing key reads as false here, as 0 in getInt and as 0L in getLong.
     */
    public boolean getBoolean(String key) {
        boolean defaultValue = false;
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key) {
        int defaultValue = 0;
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        long defaultValue = 0;
        return prefs.getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor prefsEditor =  prefs.edit();
        prefsEditor.putBoolean(key, value);
        // commit() writes to storage before it returns, so calling a setter on the main thread
        // blocks that thread for the write.
        prefsEditor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor prefsEditor =  prefs.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor prefsEditor =  prefs.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }
}
