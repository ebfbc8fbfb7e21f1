/*
 * Application subclass that stores itself in a static field when created, gives every process
 * other than the main one its own WebView data directory, and starts the mobile ads SDK, logging
 * the initialization status once it completes. getInstance returns null until onCreate has run, so
 * callers must not use it earlier. The data directory setup runs before the ads SDK starts, since
 * the suffix only takes effect if it is set before the process first uses WebView. The instance
 * also carries a selected key and value pair that other code can set and read through plain
 * accessors.
 */
package com.zendera.tcaudio;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zendera.tcaudio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TcAudioApplication extends androidx.multidex.MultiDexApplication {
    /**
     * Set in onCreate; it is null before the application object has been created.
     */
    private static TcAudioApplication instance;

    private static final String logTag = TcAudioApplication.class.getSimpleName();

    private String selectedValue;
    private String selectedKey;

    public static TcAudioApplication getInstance() {
        return instance;
    }

    // WebView needs a distinct data directory in every process other than the main one
    private void configureWebViewDataDirectory() {
        // setDataDirectorySuffix exists only from API 28 (P); on older versions nothing is
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(this);
            String packageName = getApplicationContext().getPackageName();
            // A null process name also takes this branch, and firstNonEmpty then substitutes the
            // app name string with a -folder suffix.
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(firstNonEmpty(processName, getString(R.string.app_name) + "-folder"));
            }
        }
    }

    /**
     * Returns defaultValue when value is null or has length zero, otherwise value unchanged.
     */
    public String firstNonEmpty(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Finds this process by comparing each running process's pid with Process.myPid. Returns null
     * for a null context or when no entry matches.
     */
    public String getCurrentProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : (List<ActivityManager.RunningAppProcessInfo>) processes) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public void setSelectedValue(String value) {
        selectedValue = value;
    }

    public void setSelectedKey(String key) {
        selectedKey = key;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        configureWebViewDataDirectory();
        MobileAds.initialize(this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Logger.logInfo(logTag, "initializationStatus : " + initializationStatus.toString());
                    }
                }
        );
        ArrayList<Object> mList = new ArrayList<>();
    }
}
