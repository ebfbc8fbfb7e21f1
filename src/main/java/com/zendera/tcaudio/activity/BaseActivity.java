/*
 * Shared base for the app's activities: on creation it registers receivers for app-private kill
 * and screen-on broadcasts, and it unregisters them on destroy. A kill broadcast finishes the
 * activity and ends the whole process. The quit dialog sends the broadcast that does this, and it
 * can be reached from the action-bar menu or from the custom option dialog. The screen-on choice
 * is kept in one static flag: onCreate loads it, a settings broadcast updates it and onResume
 * applies it to the window. The menu also opens the settings, about, test and share screens, and
 * it asks list screens to refresh.
 */
package com.zendera.tcaudio.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.customview.OptionMenuDialog;
import com.zendera.tcaudio.test.AudioPlayerTestActivity;
import com.zendera.tcaudio.util.Logger;

public class BaseActivity extends AppCompatActivity {
	
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * Static, so one value serves every activity of this class in the process. It is reloaded from
	 * preferences in each onCreate and can be changed by screenOnReceiver in between.
	 */
	public static boolean keepScreenOn = true;

	protected IAudioService appState = null;
	protected boolean ready = false;
	
	public AdView adView;
	
    protected ImageButton actionButton;
    
    protected KillReceiver killReceiver;
    
    public SharedPreferences prefs;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The three kill actions share one receiver, which tells them apart by action in
        // onReceive.
        IntentFilter killIntentFilter = new IntentFilter();
        killIntentFilter.addAction("com.zendera.tcaudio.intent.action.killByError");
        killIntentFilter.addAction("com.zendera.tcaudio.intent.action.forceKill");
        killIntentFilter.addAction("com.zendera.tcaudio.intent.action.appAllKill");

        killReceiver = new KillReceiver();
        // 4 = receiver not exported
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	// The flag-taking overload is used from API 33 on; older releases take a signature
        	// permission that only this app holds, so only its own broadcasts get through.
        	registerReceiver(killReceiver, killIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
        	registerReceiver(killReceiver, killIntentFilter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        
        IntentFilter screenOnIntentFilter = new IntentFilter();
        screenOnIntentFilter.addAction("com.zendera.tcaudio.intent.from.setting.screenon.checking");
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	registerReceiver(screenOnReceiver, screenOnIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
	        registerReceiver(screenOnReceiver, screenOnIntentFilter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        
        // The default is true when the key was never written, which matches the field's initial
        // value. A new activity gets the stored choice even if it missed the settings broadcast.
        keepScreenOn = prefs.getBoolean("prefkey_setting_check_screenon", true);
        
	}

    /**
     * Both the ready flag and a non-null service object are needed; either one alone gives false.
     */
    protected boolean isServiceReady() {
    	return ready && appState != null;
    }
    
    /**
     * Only updates the static flag. The window picks it up on the next onResume, so an activity
     * already on screen keeps its current screen-on state until it is paused and resumed.
     */
    BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null || intent == null) return;
			
			Logger.logInfo(TAG, "onReceive : " + intent.getAction());
		    
		    if("com.zendera.tcaudio.intent.from.setting.screenon.checking".equals(intent.getAction())) {
		    	// A broadcast without this extra counts as true.
		    	keepScreenOn = intent.getBooleanExtra("com.zendera.tcaudio.intent.key.screenon.checking", true);
		    	
		    	Logger.logInfo(TAG, "keep screen on check: " + keepScreenOn);
		    }
		
		}
	};
	
    /**
     * Each activity instance registers its own receiver, so every open activity of this class gets
     * a kill broadcast. The first one to act ends the process for all of them.
     */
    class KillReceiver extends BroadcastReceiver {

    	@Override
		public void onReceive(Context context, Intent intent) {
    		Logger.logInfo(TAG, "onReceive : " + intent.getAction());
    		
    		// An activity that is already closing ignores the broadcast, so it is not finished or
    		// killed a second time.
    		if(isFinishing()) return;
    		if(context == null || intent == null) return;
		    
		    // The error and force actions go to forcedFinish and the quit-all action goes to
		    // shutdown, so subclasses can override each one separately; here both do the same.
		    if ("com.zendera.tcaudio.intent.action.killByError".equals(intent.getAction())
		    		|| "com.zendera.tcaudio.intent.action.forceKill".equals(intent.getAction())) {
		        forcedFinish();
		    } else if ("com.zendera.tcaudio.intent.action.appAllKill".equals(intent.getAction())) {
		    	shutdown();
		    }
		
		}
    }
	
    protected void forcedFinish() {
        Logger.logInfo(TAG, "forcedFinish()");
        finish();
        
        // finish only schedules the teardown, so killing the process straight after means
        // onDestroy and its unregister calls may never run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
	protected void shutdown() {
        Logger.logInfo(TAG, "shutdown()");
        finish();
        
        android.os.Process.killProcess(android.os.Process.myPid());
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_main, menu);

    	return super.onCreateOptionsMenu(menu);
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.about_menu_item) {
            startActivity(new Intent(this, OfficialWebsiteActivity.class));
            return true;
        } else if (id == R.id.refresh_menu_item) {
            // PlaylistFragment's refresh receiver listens for both actions, so while it is
            // registered one press rebuilds its selected tab twice.
            sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refresh.filelist"));
            sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refresh.favorlist"));
            return true;
        }  else if (id == R.id.settings_menu_item) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }  else if (id == R.id.allkill_menu_item) {
            showQuitDialog();
            return true;
        }  
        
        else if (id == R.id.testactivity_menu_item) {
            startActivity(new Intent(this, AudioPlayerTestActivity.class));
        	return true;
        }
        
        else if (id == R.id.app_share_menu_item) {
            // Any failure while building or launching the chooser is only logged, and the item is
            // still reported as handled.
            try {
	            String message = getResources().getString(R.string.app_share_txt_name);
	            Intent shareIntent = new Intent();
	            shareIntent.setAction(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
	            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://audioapp.example/p/share.html");
	        	startActivity(Intent.createChooser(shareIntent, getString(R.string.app_share_txt_name)));
            } catch (Exception e) {
	            Logger.logDebug(TAG, "app_share_menu_item onOptionsItemSelected() -> "+e.toString());
            }	 
        	return true;
        }
        
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is set or cleared on every resume so the window always matches it. For example,
		// if Settings turns it off while this screen is covered, coming back clears
		// FLAG_KEEP_SCREEN_ON.
		if(keepScreenOn) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} else {
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}	
	}

	/**
	 * Receives choices from OptionMenuDialog. Only what == 5 is acted on; any other message goes
	 * to Handler's default handling.
	 */
	@SuppressLint("HandlerLeak") 
	class MessageHandler extends Handler {

    	@Override
    	public void handleMessage(Message msg) {
    		Logger.logInfo(TAG, "Handler Message : "+msg.toString());
            switch (msg.what) {
	
	            // quit menu item of the option menu dialog
	            case 5:
	                showQuitDialog();
	                break;
	
	            default:
	                super.handleMessage(msg);
                	break;
            }
        }
    }

    @Override
    public void openOptionsMenu() {
    	// Replaces the platform options menu with OptionMenuDialog. Each call builds a new dialog
    	// and a new handler, so the dialog's quit item leads to showQuitDialog on this activity.
    	OptionMenuDialog menuDialog = new OptionMenuDialog(BaseActivity.this, getResources(), new MessageHandler());
    	menuDialog.show();
    }

    void openInstagram() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.instagram.com/example_audio_app"));
        startActivity(intent);
    }

    /**
     * Shows a notice with one button. Its listener is empty because an AlertDialog button closes
     * the dialog by itself.
     */
    void showMessage(String message) {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok_btn_name),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// nothing
                }
            });
        
        builder.show();
    }
    
    /**
     * Asks before quitting. Cancel only closes the dialog, and OK ends the app through the
     * broadcast rather than by finishing this activity directly.
     */
    void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        
        builder.setMessage(R.string.app_quit_notice);
        builder.setPositiveButton(getString(R.string.ok_btn_name),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Every registered KillReceiver gets this and calls shutdown, which kills the
                    // process.
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill"));
                }
            });
        builder.setNegativeButton(getString(R.string.cancel_btn_name), 
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//nothing 
                }
            });
                
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.ic_launcher);
        alert.setTitle(getString(R.string.app_name));
        alert.show();
    }
    
    @Override
	protected void onDestroy() {
    	Logger.logInfo(TAG, "onDestroy()");
    	
        // The null checks and resets stop a repeated onDestroy from unregistering twice, which
        // would throw IllegalArgumentException.
        if(killReceiver != null) {
        	unregisterReceiver(killReceiver);
        	killReceiver = null;
        }
        
        if(screenOnReceiver != null) {
        	unregisterReceiver(screenOnReceiver);
        	screenOnReceiver = null;
        }
        
		super.onDestroy();
	}
}
