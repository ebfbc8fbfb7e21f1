/*
 * Drives a bound audio service from a player screen. Each button, drag, key or swipe calls the
 * service binder in appState and then sends a refresh broadcast, and playbackReceiver answers that
 * broadcast by redrawing the controls from the service's own state. Positions and the loop points
 * A and B travel in microseconds, while the section seek bar works in milliseconds.
 * playbackHandler polls the position every 200 ms during playback and repeats a seek every 300 ms
 * while a skip button is held. Favourite tags are stored per file path in FavoriteDatabase. Saving
 * the A-B section passes through a save dialog, a storage permission check and an interstitial ad,
 * then goes to FileSaveService.
 */
package com.zendera.tcaudio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.customview.FileSaveDialog;
import com.zendera.tcaudio.customview.MySectionSeekBar;
import com.zendera.tcaudio.customview.OptionMenuDialog;
import com.zendera.tcaudio.database.FavoriteDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.service.AudioService;
import com.zendera.tcaudio.service.FileSaveService;
import com.zendera.tcaudio.swipe.Prefs;
import com.zendera.tcaudio.util.AudioCutter;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;
import com.zendera.tcaudio.util.NetworkUtil;
import com.zendera.tcaudio.util.PathInfo;
import com.zendera.tcaudio.util.StorageUtil;
import com.zendera.tcaudio.util.TimeFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle: onCreate() builds the views and listeners, registers both receivers, then starts and
 * binds the service. onResume() asks for a redraw, and onPause() stops the poller. onDestroy()
 * waits for the save workers, then unbinds and unregisters. The binder in appState is null before
 * the connection arrives and after a disconnect.
 */
public class AudioPlayerActivity extends BaseActivity {

    private static final String TAG2 = AudioPlayerActivity.class.getSimpleName();

    private View rootLayout;
    private ImageView logoImage;
    private ImageButton backButton;
    private ImageButton playlistButton;
    private ImageButton playlistEditorButton;

    private ListView playingListView;
    private TextView titleText;
    private TextView pitchText;
    private TextView tempoText;

    private TextView loopAText;
    private TextView loopBText;
    private ImageButton loopALeftButton;
    private ImageButton loopARightButton;
    private ImageButton loopBLeftButton;
    private ImageButton loopBRightButton;
    private ImageButton loopShiftLeftButton;
    private ImageButton loopShiftRightButton;

    private ImageView albumArtImage;
    private TextView artistText;
    private TextView albumText;

    private RelativeLayout favorTagLayout;
    private ImageButton favorTagButton;
    private Button favorTagCancelButton;
    /**
     * Indexes 0 to 3 hold the buttons for tags 1 to 4, and index 4 holds the button that clears
     * the tag. All five share favorTagClickListener, which tells them apart by view id.
     */
    private ImageButton[] favorTagButtons = new ImageButton[5];

    private ImageButton shuffleButton;
    private ImageButton repeatButton;

    private SeekBar volumeSeekBar;

    private ImageButton fileSaveButton;

    private TextView durationText;
    private TextView playedDurationText;
    /**
     * Set by playbackReceiver from the track length. It is read there and by the poller to choose
     * formatLong() over format() for the played time and the A and B labels, so those labels use
     * one style per track.
     */
    private boolean isLongDuration = false;
    private MySectionSeekBar sectionSeekBar;

    private ImageButton speedDownButton;
    private ImageButton speedUpButton;
    private ImageButton pitchDownButton;
    private ImageButton pitchUpButton;

    private ImageButton loopButton;
    private Button rewButton;
    private Button ffButton;
    private Button rewExpButton;
    private Button ffExpButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton playPauseButton;
    private ImageButton stopButton;

    private ImageButton bassBoostButton;

    private Intent launchIntent;
    private String fromWhere;
    private ArrayList<Track> playList;
    /**
     * Wraps the same ArrayList object as playList. playbackReceiver therefore only clears and
     * refills playList and then calls notifyDataSetChanged() to update the queue list.
     */
    private PlaylistAdapter playListAdapter;

    /**
     * Requested with request code 2, which onRequestPermissionsResult() handles.
     */
    private final String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    private int repeatType = 0; // 0 : NONE, 1 : Loop All, 2 : Loop One, 3 : One Time
    /**
     * The track shown on screen, taken from playList at getQueueIndex() on each song-changed
     * refresh. The favourite lookup, the tag buttons and the save button all read it, so it is
     * null until the first song-changed refresh has run with a ready service.
     */
    private Track currentSong;
    private Context activityContext;
    private AudioManager audioManager;
    private int maxVolume;
    private int currentVolume;
    public Animation fadeAnimation;

    /**
     * True between onStartTrackingTouch() and onStopTrackingTouch(). While it is true, the poller
     * leaves the thumb where the finger put it and shows the thumb's time in the played label
     * instead of the service position.
     */
    private boolean isSeekBarTracking = false;

    /**
     * Record which skip button is held down. Each touch listener sets its flag on ACTION_DOWN and
     * clears it on ACTION_UP or ACTION_CANCEL. Message 2 checks the flags in the order declared
     * here and acts on the first one that is true.
     */
    boolean rewindHeld;
    boolean fastForwardHeld;
    boolean rewindExpHeld;
    boolean fastForwardExpHeld;

    private GestureDetector gestureDetector;

    private boolean wasPlayingBeforeSave;
    /**
     * Pitch and tempo read from the service when the save button is pressed. Both go to
     * FileSaveService as float extras, whichever save path runs.
     */
    private float currentPitch;
    private float currentTempo;

    public ProgressDialog progressDialog;
    private String saveTitle;
    private File sourceFile;
    /**
     * Cleared by the cancel listener of the preparing dialog and by onDestroy(). The progress
     * listener returns this value to AudioCutter, so clearing it asks an open in progress to stop
     * at its next report.
     */
    private boolean keepPreparing;
    /**
     * Time of the last progress-bar update. The listener redraws the bar only when more than 100
     * ms have passed since this time.
     */
    private long lastProgressMillis;
    /**
     * Created in onCreate() on the main thread. Worker threads post every dialog and toast through
     * it, so those run on the UI thread.
     */
    private Handler uiHandler;
    /**
     * Set by prepareThread once the source opens and used by saveLoopToFile() to cut. It is set
     * back to null on every finish, failure and cancel, so a new save has to open the source
     * again.
     */
    private AudioCutter audioSaver;
    private Thread prepareThread;
    private Thread saveThread;

    private String sourceFilePath;
    private String outputPath;
    private String outputName;
    private String lastError;
    private NotificationManager notificationManager;

    private InterstitialAd interstitialAd;
    private int saveDirectoryType; // 0 : Downloads Dir, 1 : Alarms Dir, 2 : Notifications Dir, 3 : Ringtones Dir

    /**
     * Skip and loop step sizes. Each press rereads its setting, stores the seconds here and
     * recomputes the microseconds as seconds × 1000 × 1000 in int arithmetic, which fits for
     * settings up to 2147 seconds. The fields are static, so every instance of the screen shares
     * the last value read.
     */
    public static int seekIntervalSec = 3;
    public static int seekIntervalMicros = seekIntervalSec * 1000 * 1000;
    public static int seekAdditionalIntervalSec = 3;
    public static int seekAdditionalIntervalMicros = seekAdditionalIntervalSec * 1000 * 1000;
    public static int loopShiftIntervalSec = 3;
    public static int loopShiftIntervalMicros = loopShiftIntervalSec * 1000 * 1000;
    public static int loopAdjustIntervalSec = 3;
    public static int loopAdjustIntervalMicros = loopAdjustIntervalSec * 1000 * 1000;

    /**
     * A single Toast that showToast() reuses for every short pitch, tempo and hint message.
     */
    public static Toast sharedToast = null;

    /**
     * Hands the binder to appState. On connect it sets ready and sends the song-changed refresh,
     * so the screen is drawn as soon as the binder arrives, even if the refresh sent from
     * onResume() came too early. On disconnect appState becomes null, and the poller and the loop
     * handlers check for null before using it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.logInfo(TAG2, "onServiceConnected() with " + className.getShortClassName());
            appState = IAudioService.Stub.asInterface(service);
            ready = true;

            sendBroadcast(new Intent()
                    .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.logInfo(TAG2, "onServiceDisconnected() with " + className.getShortClassName());
            appState = null;
            ready = false;
        }
    };

    /**
     * Main-thread timer with two message codes. Code 1 is the progress poller, and code 2 repeats
     * a skip while a skip button is held. The touch listeners post code 2 and remove it on
     * release. playbackReceiver, backToPlaylist() and onPause() remove pending code 1.
     */
    @SuppressLint("HandlerLeak")
    private final Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long duration;
            long playedDuration;
            int durationMillis;
            int playedMillis;

            switch (msg.what) {
                // This is the progress poller. While isPlaying() is true it refreshes the seek bar
                // and time label and re-posts itself every 200 ms. Otherwise it stops re-posting
                // and sends a refresh broadcast; the receiver starts it again once isPlaying() is
                // true.
                case 1:
                    // appState is null before binding and after a disconnect. In that case the
                    // poller returns without re-posting, so ticking stops until a refresh starts
                    // it again.
                    try {
                        if (appState == null) {
                            return;
                        }
                        try {
                            // The service reports microseconds, and dividing by 1000 gives the
                            // milliseconds the seek bar uses. The int casts fit tracks up to about
                            // 24 days long.
                            duration = appState.getDuration();
                            playedDuration = appState.getPosition();
                            durationMillis = (int) (duration / 1000L);
                            playedMillis = (int) (playedDuration / 1000L);
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "mAudioService problem : " + e.toString());
                            try {
                                appState.stop();
                                appState.resetLoop();
                                sendBroadcast(new Intent()
                                        .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                            } catch (Exception e1) {
                                Logger.logDebug(getString(R.string.app_name), e1.getMessage());
                            }
                            return;
                        }
                        if (appState.isPlaying()) {
                            if (isSeekBarTracking) {
                                // 탐색 중일 때는 설정한 지점이 포커스 되도록 둔다
                                if (isLongDuration) {
                                    playedDurationText.setText(TimeFormatter.formatLong(sectionSeekBar.getProgress()));
                                } else {
                                    playedDurationText.setText(TimeFormatter.format(sectionSeekBar.getProgress(), true));
                                }
                            } else {
                                // Outside a drag, the thumb and the played label follow the
                                // service position on every tick.
                                sectionSeekBar.setProgress(playedMillis);
                                if (isLongDuration) {
                                    playedDurationText.setText(TimeFormatter.formatLong(playedDuration / 1000L));
                                } else {
                                    playedDurationText.setText(TimeFormatter.format(playedDuration / 1000L, true));
                                }
                            }
                            // With A set but no B yet, the highlighted section runs from A to the
                            // current position and grows with each tick. For example, A at
                            // 10,000,000 µs and playback at 15,300 ms give a section from 10,000
                            // to 15,300.
                            if (!appState.isLooping() && (appState.getLoopStart() > 0L) && (appState.getLoopEnd() <= 0L)) {
                                sectionSeekBar.setSectionStart((int) (appState.getLoopStart() / 1000L));
                                sectionSeekBar.setSectionEnd(playedMillis);
                            }

                            // Only the playing branch re-posts, which keeps a single chain of
                            // ticks alive. playbackReceiver removes any pending code 1 before it
                            // posts a new one.
                            msg = obtainMessage(1);
                            sendMessageDelayed(msg, 200);
                        } else {
                            // When playback has reached the end, the service is stopped and the
                            // pending tick removed. With no track loaded both values are 0, so
                            // this branch is also taken then.
                            if (playedMillis >= durationMillis) {
                                appState.stop();
                                removeMessages(1);
                                Logger.showToast(activityContext, "playedDuration >= duration", Toast.LENGTH_SHORT);
                            }
                            // The refresh redraws the play icon. The receiver restarts this poller
                            // only once isPlaying() is true again.
                            sendBroadcast(new Intent()
                                    .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                        }
                    } catch (RemoteException e) {
                        Logger.logDebug(TAG2, e.toString());
                        e.printStackTrace();
                    }
                    break;

                // Runs first 1200 ms after a skip button goes down, then every 300 ms until
                // release. The rewind branches clamp the target so it never falls before A when A
                // is set, and never before 0 otherwise. For example, from 2,000,000 µs with a
                // 3,000,000 µs step the target is -1,000,000, which becomes 0. With A at 5,000,000
                // and the position at 7,000,000, the target 4,000,000 becomes 5,000,000.
                case 2:
                    try {
                        if (rewindHeld) {
                            long destPosition = appState.getPosition() - seekIntervalMicros;
                            Logger.logInfo(getString(R.string.app_name), "rew destPosition(" + String.valueOf(destPosition) + ")");
                            if (appState.getLoopStart() > 0L && destPosition < appState.getLoopStart()) {
                                destPosition = appState.getLoopStart();
                            } else if (destPosition <= 0L) {
                                destPosition = 0L;
                            }
                            // The new position is written only while isPlaying() is true. Otherwise
                            // the tick just re-posts.
                            if (appState.isPlaying()) {
                                appState.seekTo(destPosition);
                                appState.play();
                            }
                            msg = obtainMessage(2);
                            sendMessageDelayed(msg, 300);
                            break;
                        }

                        // Forward targets get no upper clamp here. The position plus the step goes
                        // to seekTo() as it is.
                        if (fastForwardHeld) {
                            long destPosition = appState.getPosition() + seekIntervalMicros;
                            Logger.logInfo(getString(R.string.app_name), "ff destPosition(" + String.valueOf(destPosition) + ")");
                            if (appState.isPlaying()) {
                                appState.seekTo(destPosition);
                                appState.play();
                            }
                            msg = obtainMessage(2);
                            sendMessageDelayed(msg, 300);
                            break;
                        }

                        if (rewindExpHeld) {
                            long destPosition = appState.getPosition() - seekAdditionalIntervalMicros;
                            Logger.logInfo(getString(R.string.app_name), "rew exp destPosition(" + String.valueOf(destPosition) + ")");
                            if (appState.getLoopStart() > 0L && destPosition < appState.getLoopStart()) {
                                destPosition = appState.getLoopStart();
                            } else if (destPosition <= 0L) {
                                destPosition = 0L;
                            }
                            if (appState.isPlaying()) {
                                appState.seekTo(destPosition);
                                appState.play();
                            }
                            msg = obtainMessage(2);
                            sendMessageDelayed(msg, 300);
                            break;
                        }

                        if (fastForwardExpHeld) {
                            long destPosition = appState.getPosition() + seekAdditionalIntervalMicros;
                            Logger.logInfo(getString(R.string.app_name), "ff exp destPosition(" + String.valueOf(destPosition) + ")");
                            if (appState.isPlaying()) {
                                appState.seekTo(destPosition);
                                appState.play();
                            }
                            msg = obtainMessage(2);
                            sendMessageDelayed(msg, 300);
                            break;
                        }

                    } catch (RemoteException e) {
                        Logger.logDebug(TAG2, e.getMessage());
                        e.printStackTrace();
                    }
                    // Reached when no flag is set or after a binder failure. Nothing is re-posted
                    // in either case, so the repeat stops.
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Turns horizontal flings on the album art into track changes. onDown() returns false, so the
     * art's own click handling still sees the press. onFling() returns true for every fling it
     * does not reject, which makes the touch listener consume the lift and keeps the play/pause
     * click from also firing on a swipe.
     */
    GestureDetector.OnGestureListener swipeListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float vX, float vY) {
            // Thresholds are in pixels and pixels per second. A vertical drift over 250 rejects
            // the gesture, and a swipe needs more than 120 horizontally at a speed over 200. For
            // example, a press at x 500 lifted at x 350 moves 150 to the left and goes to the next
            // track.
            if (Math.abs(downEvent.getY() - moveEvent.getY()) > 250) {
                return false;
            }
            // right to left swipe
            if(downEvent.getX() - moveEvent.getX() > 120 && Math.abs(vX) > 200) {
                Logger.logInfo(TAG2, "Left Swipe");
                try {
                    // A left swipe moves forward and clears the loop. It then asks for the
                    // song-changed redraw so the title, list and artwork follow the new track.
                    appState.skipToNext();
                    appState.resetLoop();
                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                } catch (RemoteException e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
            // left to right swipe
            else if(moveEvent.getX() - downEvent.getX() > 120 && Math.abs(vX) > 200) {
                Logger.logInfo(TAG2, "Right Swipe");
                try {
                    // isPlaying() is read before resetLoop(), so the state before the switch decides
                    // whether play() is called on the new track.
                    boolean isRunning = appState.isPlaying();
                    appState.resetLoop();
                    appState.seekTo(0);
                    appState.skipToPrevious();
                    if (isRunning) {
                        appState.play();
                    }
                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                } catch (RemoteException e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Hears the app's file-list refresh and the storage-removal actions, and only warns with a
     * toast. It changes no playback or screen state.
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            Logger.logInfo(TAG2, "onReceive : " + intent.getAction());

            // The file-list refresh action shares this receiver but never shows the alert; only the
            // storage removal actions do.
            if (!"com.zendera.tcaudio.intent.action.refresh.filelist".equals(intent.getAction())
                    && (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())
                    || Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()))) {
                Toast.makeText(activityContext, getString(R.string.no_sdcard_alert), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Redraws the player from the service on each refresh action. The repeat-type action only
     * redraws the repeat icon from the cached repeatType and returns. Every other action does its
     * work only while isServiceReady() is true. It may start a pending new play, then redraws the
     * poller, times, play, repeat, shuffle, bass, pitch, tempo and loop controls. The song-changed
     * action also reloads the queue, title and art. Each pass reloads the favourite tag and hides
     * the tag picker.
     */
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("DefaultLocale")
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            long loopStart;
            long loopEnd;

            // The repeat button has already read the new mode back into repeatType before sending
            // this action, so no binder call is needed here.
            if ("com.zendera.tcaudio.intent.action.refreshByAudioService.repeattype.changed".equals(intent.getAction())) {
                String tempToastString;
                switch (repeatType) {
                    case 0:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_no_grey_24dp));
                        tempToastString = "repeat off";
                        break;
                    case 1:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_all_orange_24dp));
                        tempToastString = "repeat all";
                        break;
                    case 2:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_orange_24dp));
                        tempToastString = "repeat one";
                        break;
                    case 3:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_onetime_orange_24dp));
                        tempToastString = "repeat onetime";
                        break;
                    default:
                        return;
                }
                Logger.showToast(activityContext, tempToastString, Toast.LENGTH_SHORT);
                return;
            }
            try {
                if (isServiceReady()) {
                    Logger.showToast(activityContext, "getPlayIndex() : " + appState.getQueueIndex(), Toast.LENGTH_SHORT);
                    Logger.logInfo(TAG2, "getPlayIndex() : " + appState.getQueueIndex());
                    // A launch marked as a new play prepares the stored queue index and starts it
                    // once. fromWhere is cleared right after, so later refreshes do not restart
                    // it.
                    if (fromWhere != null) {
                        if (fromWhere.equalsIgnoreCase("com.zendera.tcaudio.intent.from.AudioListActivity.newplay")) {
                            // If the stored index cannot be prepared but the queue has songs, the user
                            // is told and playback is paused.
                            if (appState.prepareTrack(appState.getQueueIndex())) {
                                Logger.logInfo(TAG2, "mAudioService.play() call");
                                appState.play();
                            } else {
                                if (appState != null && appState.getQueue() != null && appState.getQueue().size() > 0) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert),
                                            Toast.LENGTH_LONG).show();
                                    appState.pause();
                                }
                            }
                        }
                    }
                    fromWhere = null;

                    // Removing any pending tick first, and posting one again only when playing,
                    // keeps a single poller chain no matter how many refreshes arrive.
                    playbackHandler.removeMessages(1);
                    long duration = appState.getDuration();
                    long playedDuration = appState.getPosition();

                    // Same millisecond conversion as the poller. A track of 205,000,000 µs gives a
                    // seek-bar maximum of 205,000.
                    int limitedDuration = (int) (duration / 1000L);
                    int playedDurationInt = (int) (playedDuration / 1000L);

                    sectionSeekBar.setMax(limitedDuration);
                    sectionSeekBar.setProgress(playedDurationInt);

                    durationText.setText(TimeFormatter.format(duration / 1000L, true));
                    // isLongDuration is decided from the total length in milliseconds. It then
                    // applies to the played label here, to the poller, and to the A and B labels
                    // below.
                    isLongDuration = TimeFormatter.isLong(duration / 1000L);

                    if (isLongDuration) {
                        playedDurationText.setText(TimeFormatter.formatLong(playedDuration / 1000L));
                    } else {
                        playedDurationText.setText(TimeFormatter.format(playedDuration / 1000L, true));
                    }

                    Logger.logInfo(TAG2, "playtime getDuration long : " + duration);
                    Logger.logInfo(TAG2, "playtime getPlayedDuration long : " + playedDuration);
                    Logger.logInfo(TAG2, "playtime getDuration int : " + limitedDuration);
                    Logger.logInfo(TAG2, "playtime getPlayedDuration int : " + playedDurationInt);

                    // A playing service restarts the poller, which keeps the bar and label moving
                    // from then on.
                    if (appState.isPlaying()) {
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_24dp));
                        playbackHandler.sendEmptyMessage(1);
                    } else {
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_black_24dp));
                    }

                    // The getRepeatMode() value is 0 to 3 as listed at repeatType.
                    // Values outside that range leave the icon as it was.
                    repeatType = appState.getRepeatMode();
                    switch (repeatType) {
                        case 0:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_no_grey_24dp));
                            break;
                        case 1:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_all_orange_24dp));
                            break;
                        case 2:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_orange_24dp));
                            break;
                        case 3:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_onetime_orange_24dp));
                            break;
                        default:
                            break;
                    }


                    if (appState.isRandomMode()) {
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_on_orange_24dp));
                    } else {
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_off_grey_24dp));
                    }

                    // Bass state is read in its own try, so a failure there only leaves the old
                    // icon and the rest of the redraw goes on.
                    try {
                        if(appState.isBassBoostEnabled()) {
                            bassBoostButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bass_on_orange_24x48dp));
                        } else {
                            bassBoostButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_bass_off_grey_24x48dp));
                        }
                    } catch (Exception e) {
                        Logger.logDebug(TAG2, "getIsBassBoostOn Exception : " + e.toString());
                    }

                    // Pitch is shown signed with no decimals, for example 2.0 as Key +2. Tempo is
                    // shown with two decimals, for example 1.1 as x1.10.
                    pitchText.setVisibility(View.VISIBLE);
                    pitchText.setText(String.format("Key %+.0f", appState.getPitch()));
                    tempoText.setVisibility(View.VISIBLE);
                    tempoText.setText(String.format("x%.2f", appState.getTempo()));
                    // The queue button's icon follows whether the queue list is open, the same way
                    // its own click listener sets it.
                    if (playingListView.getVisibility() == View.VISIBLE) {
                        playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_orange_24dp));
                    } else {
                        playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_white_24dp));
                    }
                    // The skip-previous icon is the default. The looping branch below swaps it for
                    // skip-to-start, matching the previous button, which jumps to A while looping.
                    prevButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_skipprev_black_24dp));


                    // Three loop states are drawn. While looping, the section runs from A to B,
                    // both time labels show, and the adjust arrows are dark. With only A set, the
                    // section runs from A to the current position, the B label shows its letter,
                    // and the arrows are light grey. With nothing set, the section collapses to 0
                    // to 0 and both labels show their letters.
                    if (appState.isLooping()) {
                        sectionSeekBar.setSectionStart((int) (appState.getLoopStart() / 1000L));
                        sectionSeekBar.setSectionEnd((int) (appState.getLoopEnd() / 1000L));
                        loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop_ab_orange_24dp));
                        prevButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_skip_to_start_black_24dp));
                        loopStart = appState.getLoopStart();
                        loopEnd = appState.getLoopEnd();
                        if (isLongDuration) {
                            loopAText.setText(TimeFormatter.formatLong(loopStart / 1000L));
                            loopBText.setText(TimeFormatter.formatLong(loopEnd / 1000L));
                        } else {
                            loopAText.setText(TimeFormatter.format(loopStart / 1000L, true));
                            loopBText.setText(TimeFormatter.format(loopEnd / 1000L, true));
                        }
                        // The shift arrows are white only while isPlaying() is true. This matches
                        // loopShiftClickListener, which only moves the loop in that state.
                        if (appState.isPlaying()) {
                            loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_white_24dp));
                            loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_white_24dp));
                        } else {
                            loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_grey_24dp));
                            loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_grey_24dp));
                        }
                        loopALeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_black_24dp));
                        loopARightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_black_24dp));
                        loopBLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_black_24dp));
                        loopBRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_black_24dp));
                    } else {
                        if (appState.getLoopStart() > 0L) { // only loop start (A) is set
                            sectionSeekBar.setSectionStart((int) (appState.getLoopStart() / 1000L));
                            sectionSeekBar.setSectionEnd(playedDurationInt);
                            loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop_a_orange_24dp));
                            loopStart = appState.getLoopStart();
                            if (isLongDuration) {
                                loopAText.setText(TimeFormatter.formatLong(loopStart / 1000L));
                            } else {
                                loopAText.setText(TimeFormatter.format(loopStart / 1000L, true));
                            }
                            loopBText.setText("B");
                            loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_grey_24dp));
                            loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_grey_24dp));
                            loopALeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
                            loopARightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));
                            loopBLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
                            loopBRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));
                        } else {
                            sectionSeekBar.setSectionStart(0);
                            sectionSeekBar.setSectionEnd(0);
                            loopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_loop_off_grey_24dp));
                            loopAText.setText("A");
                            loopBText.setText("B");
                            loopShiftLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_left_arrow_grey_24dp));
                            loopShiftRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shift_right_arrow_grey_24dp));
                            loopALeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
                            loopARightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));
                            loopBLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_left_lightgrey_24dp));
                            loopBRightButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_console_arrow_right_lightgrey_24dp));
                        }
                    }

                    // The queue is copied into playList, and the current track is the entry at
                    // getQueueIndex(). An empty or missing queue leaves this screen and returns
                    // before the favourite lookup.
                    if (intent.getAction().equals("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed")) {
                        Logger.logInfo(TAG2, "INTENT_ACTION_REFRESH_BY_AUDIOSERVICE_SONG_CHANGED");
                        playList.clear();
                        if (appState.getQueue() != null && appState.getQueue().size() > 0) {
                            playList.addAll(appState.getQueue());
                            playListAdapter.notifyDataSetChanged();
                            currentSong = playList.get(appState.getQueueIndex());
                            titleText.setText(currentSong.getFileName());
                            artistText.setVisibility(View.GONE);
                            albumText.setVisibility(View.GONE);
                            showSongInfo();
                            ImageLoader.loadSongArtwork(currentSong, albumArtImage, AudioPlayerActivity.this);
                        } else {
                            backToPlaylist();
                            return;
                        }
                    }

                    try {
                        FavoriteDatabase favoriteDatabase = new FavoriteDatabase(activityContext);
                        ArrayList<Track> tracks;
                        // 곡을 즐겨찾기에서 선택한 tag number로 세팅해 온다
                        // Favourites are keyed by the "path" column, matched against the track's
                        // getFileFullPath() value. The tag number travels in the track's favoriteTag. Any
                        // lookup failure shows the untagged icon.
                        tracks = favoriteDatabase.selectByColumn("path", currentSong.getFileFullPath());
                        // When a path has more than one row, only the first row's tag counts.
                        if (tracks != null && tracks.size() > 0) {
                            long tagNumber = tracks.get(0).getFavoriteTag();
                            currentSong.setFavoriteTag(tagNumber);
                            refreshFavorTagIcon((int) tagNumber);
                        } else {
                            currentSong.setFavoriteTag(0L);
                            refreshFavorTagIcon(0);
                        }
                    } catch (Exception e) {
                        Logger.logDebug(TAG2, "Tag Setting Exception : " + e.toString());
                        currentSong.setFavoriteTag(0L);
                        refreshFavorTagIcon(0);
                    }

                    // Every refresh closes the tag picker, including the refresh sent after a tag
                    // is chosen.
                    favorTagLayout.setVisibility(View.GONE);
                }
            } catch (RemoteException e) {
                Logger.logDebug(getString(R.string.app_name), e.getMessage());
            }
        }
    };

    public AudioPlayerActivity() {
        // Handlers created without being kept; nothing sends messages to them
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                CharSequence result = (CharSequence) msg.obj;
                saveDirectoryType = msg.arg1;
                ensureNetworkAndAd();
                prepareAudioFile(result.toString());
            }
        };
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                CharSequence result = (CharSequence) msg.obj;
                if (result != null) {
                    saveDirectoryType = msg.arg1;
                    saveTitle = result.toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (hasAllFilesAccess()) {
                            Logger.logInfo(TAG2, "외부저장소 관리 가능");
                            showSaveAd();
                            return;
                        }
                        Logger.logInfo(TAG2, "외부저장소 관리 권한 없음 - 저장소 관리 권한이 필요합니다");
                    } else {
                        if (hasStoragePermission()) {
                            Logger.logInfo(TAG2, "외부저장소 쓰기 가능");
                            showSaveAd();
                            return;
                        }
                        Logger.logInfo(TAG2, "외부저장소 쓰기 권한 없음 - 저장소 쓰기 권한이 필요합니다");
                    }
                }
            }
        };
    }

    // Convert Exception to String
    private String getStackTraceString(Exception ex) {
        // Prints the stack trace into a StringWriter so showResultDialog() can log it as one
        // string.
        StringWriter str = new StringWriter();
        PrintWriter pw = new PrintWriter(str);
        ex.printStackTrace(pw);
        return str.toString();
    }

    private void openPlaylistEditor(View v) {
        // Starts the playlist editor screen. Nothing is passed to it.
        startActivity(new Intent(getApplicationContext(), PlayListEditActivity.class));
    }

    /**
     * When a loop is active, this click clears it with resetLoop(). Otherwise the seek-bar position
     * is converted from milliseconds to microseconds and used as below. A counts as set only when
     * getLoopStart() is above 0.
     */
    private void onLoopButtonClick(View v) {
        // Example: the seek bar at 12,345 ms gives 12,345,000 µs. A second click with the bar
        // after A sets B there. With the bar at or before A, the click stores nothing and only
        // sends the refresh. An A stored with the bar at 0 reads as unset, so the next click sets
        // A again instead of B.
        try {
            if (v.getId() == R.id.loop_imgbtn) {
                if (appState == null) {
                    return;
                }
                if (appState.isLooping()) { // for reset loop
                    Logger.logInfo(TAG2, "mAudioService.isLooping()");
                    appState.resetLoop();
                } else {
                    long seekBarPosition = sectionSeekBar.getProgress() * 1000L;
                    if (appState.getLoopStart() > 0L) {
                        if (appState.getLoopStart() < seekBarPosition) {
                            appState.setLoopEnd(seekBarPosition);
                        }
                    } else {
                        // With no A set, the position becomes A.
                        appState.setLoopStart(seekBarPosition);
                    }
                }
                // The refresh redraws the loop icon, the highlighted section and the A and B
                // labels.
                sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
            }
        } catch (Exception e) {
            Logger.logDebug(getString(R.string.app_name), e.getMessage());
        }
    }

    // Make appropriate path and name of loop file to be saved
    private String buildOutputPath(CharSequence playerTitle, String extension) {

        String sdCardRoot = Environment.getExternalStorageDirectory().getPath();
        if (!sdCardRoot.endsWith("/")) {
            sdCardRoot += "/";
        }

        File parentDir;
        // Any value outside 0 to 3 falls back to the public Downloads folder, the same folder as
        // 0.
        switch(saveDirectoryType) {
            case 0:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                break;
            case 1:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
                break;
            case 2:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
                break;
            case 3:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                break;
            default:
                parentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                break;
        }
        Logger.logDebug(TAG2, "parentDir.getPath() : " + parentDir.getPath());
        Logger.logDebug(TAG2, "parentDir.getAbsolutePath() : " + parentDir.getAbsolutePath());

        // Creating valid name for a file
        String tempPath = "";
        String path = null;
        // Every character is kept as it is, except that any space or whitespace character becomes
        // a plain space. For example, a tab inside a title becomes a single space.
        for(int i = 0; i < playerTitle.length(); i++){
            if(Character.isLetterOrDigit(playerTitle.charAt(i))){
                tempPath += playerTitle.charAt(i);
            } else if(Character.isSpaceChar(playerTitle.charAt(i))){
                tempPath += " ";
            } else if(Character.isWhitespace(playerTitle.charAt(i))){
                tempPath += " ";
            } else if(playerTitle.charAt(i) == '.'){
                tempPath += ".";
            }else {
                tempPath += playerTitle.charAt(i);
            }
        }

        // Finding a file name that is not taken yet
        for (int i = 0; i < 100; i++) {
            String testPath;
            if (i > 0) {
                testPath = parentDir.getPath() + "/" + tempPath + "_" + i;
            } else {
                testPath = parentDir.getPath() + "/" + tempPath;
            }
            testPath = testPath + extension;

            try {
                RandomAccessFile f = new RandomAccessFile(new File(testPath), "r");
                f.close();
            } catch (Exception e) {
                path = testPath;
                break;
            }
        }
        Logger.logDebug(TAG2, "make path : " + path);
        return path;
    }

    /**
     * With no network, shows a notice and returns false. Online, it starts an ad load only when no
     * ad is held, and the load callback then shows the ad. The result says only whether the device
     * is online.
     */
    private boolean ensureNetworkAndAd() {
        if (!NetworkUtil.isConnected(this)) {
            showMessage(getString(R.string.network_connection_error_notice));
            return false;
        }
        if (interstitialAd == null) {
            loadInterstitialAd();
        }
        return true;
    }

    // Display appropriate alert dialog corresponding to error caused
    private void showErrorDialog(Exception e, int stringId) {
        // Looks up the message text by resource id. Every caller passes a non-null exception, so
        // the failure title is used.
        showResultDialog(e, getResources().getText(stringId));
    }

    /**
     * A null exception means success and selects the success title. A non-null exception selects
     * the failure title and writes its stack trace to the error log. The dialog cannot be
     * dismissed with back or an outside tap, and its only button just closes it.
     */
    private void showResultDialog(Exception e, CharSequence message) {
        CharSequence title;
        // Defining alert dialog title
        if (e != null) {
            Logger.logDebug(TAG2, "Error: " + message);
            Log.e(TAG2, getStackTraceString(e));
            title = getResources().getText(R.string.alert_title_failure);
        } else {
            Logger.logInfo(TAG2, "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void showErrorNotification(Exception e, int stringId) {
        // Resource-id form of showResultNotification().
        showResultNotification(e, getResources().getText(stringId));
    }

    /**
     * Posts the result as a notification. Success uses id 1001 and does not clear on tap. Failure
     * uses id 1002 and clears when tapped. Posting again with the same id replaces the earlier
     * notice, so at most one of each kind shows.
     */
    private void showResultNotification(Exception e, CharSequence message) {
        CharSequence title;
        // Initializing notification manager
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setWhen(System.currentTimeMillis());

        int idOfNotification = 1001;

        // Defining notification title
        if (e != null) {
            Logger.logDebug(TAG2, "Error: " + message);
            title = getResources().getText(R.string.alert_title_failure);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            idOfNotification = 1002;
        } else {
            Logger.logInfo(TAG2, "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(false);
            idOfNotification = 1001;
        }

        notificationManager.notify(idOfNotification, builder.build());
    }

    private void cancelSave() {
        // Used by the Cancel button of the save confirmation. It drops the opened file and shows a
        // toast through uiHandler.
        audioSaver = null;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AudioPlayerActivity.this, R.string.save_cancel_message, Toast.LENGTH_SHORT).show();
            }
        };
        uiHandler.post(runnable);
    }

    private void joinThread(Thread somethread) {
        // Blocks the calling thread until the worker ends. onDestroy() calls it on the main
        // thread, so the screen waits for a running open or cut to finish. An interrupt ends the
        // wait early and is ignored.
        if (somethread != null && somethread.isAlive()) {
            try {
                somethread.join();
            } catch (InterruptedException ignored) {}
        }
    }

    private void saveLoopToFile(final CharSequence playerTitle) {

        // Cuts the A-B section of the opened source into a WAV file on a worker thread, then hands
        // the file to FileSaveService. Precondition: prepareAudioFile() has set audioSaver. A
        // spinner dialog and an ongoing notification with id 1003 show progress, and every outcome
        // removes both.
        long loopStartTimeL;
        long loopEndTimeL;

        try {
            loopStartTimeL = appState.getLoopStart();
            loopEndTimeL = appState.getLoopEnd();
            if (loopEndTimeL <= 0L) { // no loop end set : save the whole track
                loopStartTimeL = 0L;
                loopEndTimeL = appState.getDuration();
            }
        } catch (RemoteException e) {
            Logger.logDebug(TAG2, e.toString());
            audioSaver = null;
            final CharSequence temp = e.toString();
            final Exception finalE = e;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showResultDialog(finalE, temp);
                }
            };
            uiHandler.post(runnable);
            return;
        }
        // Rejects a missing or reversed range before any progress UI appears. The error dialog is
        // posted through uiHandler like the other outcomes.
        if (loopEndTimeL <= 0L || loopStartTimeL >= loopEndTimeL) {
            Logger.logDebug(TAG2, "");
            audioSaver = null;
            final CharSequence temp = getString(R.string.loop_position_error);
            final Exception finalE = new Exception("Loop Position Error");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showResultDialog(finalE, temp);
                }
            };
            uiHandler.post(runnable);
            return;
        }
        // Worked example: A at 1,200,000 µs and B at 4,900,000 µs give startTime 1.2 s and endTime
        // 4.9 s. duration is (int)(3.7 + 0.5) = 4 whole seconds, and durationL is 3,700,000 / 1000
        // + 500 = 4200.
        float startTime = (float) loopStartTimeL/1000000;
        float endTime = (float) loopEndTimeL/1000000;
        int duration = (int)(endTime - startTime + 0.5);
        long durationL = (loopEndTimeL - loopStartTimeL) / 1000L + 500L;
        Logger.logInfo(TAG2, "duration(sec) : " + String.valueOf(duration)
                + ", startTime : " + String.valueOf(startTime) + ", endTime : " + String.valueOf(endTime));
        Logger.logInfo(TAG2, "durationL : " + String.valueOf(durationL)
                + ", loopStartTimeL : " + String.valueOf(loopStartTimeL) + ", loopEndTimeL : " + String.valueOf(loopEndTimeL));

        Toast.makeText(getApplicationContext(), "이미 작업이 진행중입니다.", Toast.LENGTH_SHORT).show();

        // The notification is built here on the main thread but posted from the worker as its
        // first step.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(getString(R.string.save_start_message));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(getResources().getString(R.string.progress_dialog_saving));
        builder.setContentText(getString(R.string.save_start_message));
        builder.setAutoCancel(false);
        // Progress 0 of 0 with indeterminate set draws a moving bar instead of a percentage.
        // Ongoing keeps the notice from being swiped away while the cut runs.
        builder.setProgress(0, 0, true);
        builder.setOngoing(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        // The spinner cannot be dismissed by the user. The worker dismisses it on success and on
        // each failure.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final int finalDuration = duration;
        final long finalDurationL = durationL;
        saveThread = new Thread() {
            @Override
            public void run() {
                notificationManager.notify(1003, builder.build());
                String path = buildOutputPath(playerTitle, ".wav");
                Exception resultE = null;
                // No free name among the 100 candidates. Both a failure dialog and a failure
                // notification are posted.
                if (path == null) {
                    audioSaver = null;
                    progressDialog.dismiss();
                    notificationManager.cancel(1003);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(new Exception(),
                                    R.string.no_unique_filename);
                            showErrorNotification(new Exception(),
                                    R.string.no_unique_filename);
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                }

                File outFile = new File(path);
                try {
                    // startTime and endTime are in seconds. On failure, the partial output file is
                    // deleted before the error is reported.
                    audioSaver.cut(outFile, startTime, endTime);
                } catch (final Exception e) {
                    audioSaver = null;
                    progressDialog.dismiss();
                    notificationManager.cancel(1003);
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    lastError = e.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(TAG2, lastError);
                        }
                    });
                    CharSequence resultMessage;
                    // A full disk, recognised by this exact message text, gets its own message.
                    // Any other failure gets the write-error text and keeps the exception.
                    if (e.getMessage() != null && e.getMessage().equals("No space left on device")) {
                        resultMessage = getResources().getText(R.string.no_space_error);
                        resultE = null;
                    } else {
                        resultMessage = getResources().getText(R.string.write_error);
                        resultE = e;
                    }
                    final Exception finalResultE = resultE;
                    final CharSequence finalResultMessage = resultMessage;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog(finalResultE, finalResultMessage);
                            showResultNotification(finalResultE, finalResultMessage);
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                }

                // Success: the cut file's path, the title, both durations, tempo and pitch go to
                // FileSaveService as extras.
                audioSaver = null;
                progressDialog.dismiss();
                notificationManager.cancel(1003);

                Intent intent = new Intent(getApplicationContext(), FileSaveService.class);
                intent.setAction("com.zendera.tcaudio.service.action.filesaveservice");
                intent.putExtra("com.zendera.tcaudio.intent.key.title.charsequence", playerTitle);
                intent.putExtra("com.zendera.tcaudio.intent.key.filepath.string", path);
                intent.putExtra("com.zendera.tcaudio.intent.key.duration.sec.int", finalDuration);
                intent.putExtra("com.zendera.tcaudio.intent.key.duration.long", finalDurationL);
                intent.putExtra("com.zendera.tcaudio.intent.key.tempo.float", currentTempo);
                intent.putExtra("com.zendera.tcaudio.intent.key.pitch.float", currentPitch);
                startService(intent);

            }
        };
        saveThread.start();
    }

    private void prepareAudioFile(String title) {
        // Opens the current source file with AudioCutter on a worker thread while a cancelable
        // horizontal progress dialog shows. Success posts showSaveDialog(), and a cancel posts the
        // cancel toast. A null result or any error posts a failure dialog. All UI work after the
        // start goes through uiHandler.
        saveTitle = title;
        sourceFile = new File(sourceFilePath);

        lastProgressMillis = ImageLoader.getCurrentMillis();
        keepPreparing = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_preparing);
        progressDialog.setCancelable(true);
        // Cancelling only clears keepPreparing. The worker keeps running until the listener's next
        // call returns false or the open finishes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.logInfo(TAG2, "mProgressDialog.onCancel()");
                keepPreparing = false;
            }
        });
        progressDialog.show();

        // Updates the progress dialog; returning false stops the loading
        AudioCutter.CutProgressListener progressListener = new AudioCutter.CutProgressListener() {
            @Override
            public boolean onProgress(double fractionComplete) {
                long now = ImageLoader.getCurrentMillis();
                // Redraws at most once per 100 ms. For example, with a maximum of 100 and
                // fractionComplete 0.42, the bar shows 42.
                if (now - lastProgressMillis > 100) {
                    progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                    lastProgressMillis = now;
                }
                return keepPreparing;
            }
        };

        // Preparing Audio File
        prepareThread = new Thread() {
            @Override
            public void run() {
                try {
                    // open() reports progress through the listener below and may return null,
                    // which is handled next.
                    audioSaver = AudioCutter.open(sourceFile.getAbsolutePath(), progressListener);

                    if (audioSaver == null) {
                        progressDialog.dismiss();

                        // A null result is explained by the file's lower-cased extension.
                        // "clip.OGG" splits into clip and ogg and names ogg as the problem. "clip"
                        // has no dot and gets the no-extension message.
                        String[] components = sourceFile.getName().toLowerCase().split("\\.");
                        final String errorMessage;
                        if (components.length < 2) {
                            errorMessage =
                                    getResources().getString(R.string.no_extension_error);
                        } else {
                            errorMessage =
                                    getResources().getString(R.string.bad_extension_error) +
                                            " " + components[components.length - 1];
                        }

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                showResultDialog(new Exception(), errorMessage);
                            }
                        };
                        uiHandler.post(runnable);

                        return;
                    }

                } catch (final OutOfMemoryError e) {
                    audioSaver = null;
                    progressDialog.dismiss();
                    e.printStackTrace();
                    lastError = "OutOfMemoryError -> " + e.toString();
                    final Exception finalE = new Exception(e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(TAG2, lastError);
                        }
                    });
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(finalE, R.string.out_of_memory_error);
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                } catch (final FileNotFoundException e) {
                    audioSaver = null;
                    progressDialog.dismiss();
                    e.printStackTrace();
                    lastError = "FileNotFoundException -> " + e.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(TAG2, lastError);
                        }
                    });
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog(e, getResources().getText(R.string.read_error));
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                } catch (final Exception e) {
                    audioSaver = null;
                    progressDialog.dismiss();
                    e.printStackTrace();
                    lastError = e.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logDebug(TAG2, lastError);
                        }
                    });
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            showResultDialog(e, getResources().getText(R.string.read_error));
                        }
                    };
                    uiHandler.post(runnable);
                    return;
                }
                // The open has finished. If the dialog was cancelled in the meantime, the opened
                // file is dropped and only a toast is shown.
                progressDialog.dismiss();

                Runnable runnable;
                if (keepPreparing) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            showSaveDialog();
                        }
                    };
                } else {
                    audioSaver = null;
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AudioPlayerActivity.this, R.string.save_cancel_message, Toast.LENGTH_SHORT).show();
                        }
                    };
                }

                uiHandler.post(runnable);
            }
        };
        prepareThread.start();
    }

    public Toast makeToast(Context context, String msg) {
        // Builds a centred, short toast whose view comes from inflateToastView().
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(inflateToastView(msg));
        return toast;
    }

    void bindViews() {
        // Looks up every view. This must run after setContentView() and before setupListeners(),
        // which uses these fields.
        rootLayout = findViewById(R.id.audioplayer_layout);
        logoImage = (ImageView) findViewById(R.id.player_logo_img);
        backButton = (ImageButton) findViewById(R.id.back_imgbtn);
        playlistButton = (ImageButton) findViewById(R.id.playlist_imgbtn);
        playlistEditorButton = (ImageButton) findViewById(R.id.playlist_editor_imgbtn);
        actionButton = (ImageButton) findViewById(R.id.player_option_menu_btn);
        playingListView = (ListView) findViewById(R.id.playing_file_listview);
        titleText = (TextView) findViewById(R.id.player_title_txt);
        titleText.setSelected(true);
        pitchText = (TextView) findViewById(R.id.current_pitch_txt);
        tempoText = (TextView) findViewById(R.id.current_tempo_txt);
        loopAText = (TextView) findViewById(R.id.player_loop_a_txt);
        loopBText = (TextView) findViewById(R.id.player_loop_b_txt);
        loopALeftButton = (ImageButton) findViewById(R.id.loop_a_adjust_left_imgbtn);
        loopARightButton = (ImageButton) findViewById(R.id.loop_a_adjust_right_imgbtn);
        loopBLeftButton = (ImageButton) findViewById(R.id.loop_b_adjust_left_imgbtn);
        loopBRightButton = (ImageButton) findViewById(R.id.loop_b_adjust_right_imgbtn);
        loopShiftLeftButton = (ImageButton) findViewById(R.id.loop_shift_left_imgbtn);
        loopShiftRightButton = (ImageButton) findViewById(R.id.loop_shift_right_imgbtn);
        albumArtImage = (ImageView) findViewById(R.id.player_album_art_img);
        artistText = (TextView) findViewById(R.id.player_artist_txt);
        albumText = (TextView) findViewById(R.id.player_album_txt);
        favorTagButton = (ImageButton) findViewById(R.id.player_favor_tag_imgbtn);
        favorTagLayout = (RelativeLayout) findViewById(R.id.player_favor_tag_list_relative);
        favorTagCancelButton = (Button) findViewById(R.id.player_favor_tag_list_cancel_btn);
        favorTagButtons[0] = (ImageButton) findViewById(R.id.player_favor_tag_1);
        favorTagButtons[1] = (ImageButton) findViewById(R.id.player_favor_tag_2);
        favorTagButtons[2] = (ImageButton) findViewById(R.id.player_favor_tag_3);
        favorTagButtons[3] = (ImageButton) findViewById(R.id.player_favor_tag_4);
        favorTagButtons[4] = (ImageButton) findViewById(R.id.player_favor_tag_5);
        shuffleButton = (ImageButton) findViewById(R.id.shuffle_imgbtn);
        repeatButton = (ImageButton) findViewById(R.id.repeat_type_imgbtn);
        durationText = (TextView) findViewById(R.id.duration_time_txt);
        playedDurationText = (TextView) findViewById(R.id.played_duration_time_txt);
        sectionSeekBar = (MySectionSeekBar) findViewById(R.id.playback_sectionseekbar_black);
        speedDownButton = (ImageButton) findViewById(R.id.speeddown_imgbtn);
        speedUpButton = (ImageButton) findViewById(R.id.speedup_imgbtn);
        pitchDownButton = (ImageButton) findViewById(R.id.player_pitch_down_imgbtn);
        pitchUpButton = (ImageButton) findViewById(R.id.player_pitch_up_imgbtn);

        loopButton = (ImageButton) findViewById(R.id.loop_imgbtn);
        ImageButton rewImageButton = (ImageButton) findViewById(R.id.rew_imgbtn);
        ImageButton ffImageButton = (ImageButton) findViewById(R.id.ff_imgbtn);
        ImageButton rewExpImageButton = (ImageButton) findViewById(R.id.rew_exp_imgbtn);
        ImageButton ffExpImageButton = (ImageButton) findViewById(R.id.ff_exp_imgbtn);
        rewButton = (Button) findViewById(R.id.rew_btn);
        ffButton = (Button) findViewById(R.id.ff_btn);
        rewExpButton = (Button) findViewById(R.id.rew_exp_btn);
        ffExpButton = (Button) findViewById(R.id.ff_exp_btn);
        prevButton = (ImageButton) findViewById(R.id.prev_imgbtn);
        nextButton = (ImageButton) findViewById(R.id.next_imgbtn);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_imgbtn);
        stopButton = (ImageButton) findViewById(R.id.stop_imgbtn);

        bassBoostButton = (ImageButton) findViewById(R.id.bass_boost_imgbtn);

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);

        fileSaveButton = (ImageButton) findViewById(R.id.player_file_save_imgbtn);
    }

    @SuppressLint("ClickableViewAccessibility")
    void setupListeners()
    {
        // Wires every control. bindViews(), playListAdapter and gestureDetector must be set first,
        // which onCreate() does in that order. Most handlers call the service and then send a
        // refresh broadcast instead of drawing the result themselves.
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInstagram();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToPlaylist();
            }
        });
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the queue list. Opening fades it in over 250 ms and scrolls to the
                // current queue index.
                if (playingListView.getVisibility() == View.VISIBLE) {
                    playingListView.setVisibility(View.GONE);
                    playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_white_24dp));
                } else {
                    fadeAnimation = new AlphaAnimation(0, 1);
                    fadeAnimation.setDuration(250);
                    playingListView.setVisibility(View.VISIBLE);
                    playingListView.setAnimation(fadeAnimation);
                    playlistButton.setBackground(getResources().getDrawable(R.drawable.ic_folder_playing_orange_24dp));
                    try {
                        playingListView.smoothScrollToPosition(appState.getQueueIndex());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logDebug(TAG2, e.toString());
                    }
                }
            }
        });
        playlistEditorButton.setOnClickListener(v -> openPlaylistEditor(v));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOptionsMenu();
            }
        });
        playingListView.setAdapter(playListAdapter);
        playingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                try {
                    // The tapped row position is prepared with prepareTrack() before
                    // play() is called. The list is refreshed either way.
                    if (appState.prepareTrack(position)) {
                        Logger.logInfo(TAG2, "mAudioService.play() call");
                        appState.play();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert),
                                Toast.LENGTH_LONG).show();
                    }
                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        // Tapping the art toggles play and pause like the play button, and also closes the tag
        // picker.
        albumArtImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorTagLayout.setVisibility(View.GONE);
                try {
                    if (appState.isPlaying()) {
                        appState.pause();
                    } else if (!appState.play()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();
                    }
                    sendBroadcast(new Intent()
                            .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });

        favorTagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorTagLayout.setVisibility(View.GONE);
            }
        });
        // Feeds every touch on the art to the swipe detector. Its result decides whether the art's
        // click also runs.
        albumArtImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });


        // Toggles the tag picker, fading it in over 200 ms when it opens.
        favorTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (favorTagLayout.getVisibility() == View.VISIBLE) {
                    favorTagLayout.setVisibility(View.GONE);
                } else {
                    fadeAnimation = new AlphaAnimation(0, 1);
                    fadeAnimation.setDuration(200);
                    favorTagLayout.setVisibility(View.VISIBLE);
                    favorTagLayout.setAnimation(fadeAnimation);
                }
            }
        });
        favorTagCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favorTagLayout.setVisibility(View.GONE);
            }
        });
        for (int i = 0; i < 5; i++) {
            favorTagButtons[i].setOnClickListener(favorTagClickListener);
        }
        // Tapping the tempo label only points the user to the buttons. It changes nothing.
        tempoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Click the (-)(+) button please.");
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Logger.logInfo(TAG2, "mOnShuffleClkLsnr()");
                    Logger.logInfo(TAG2, "Shuffle : " + appState.isRandomMode());
                    // isRandomMode() drives the shuffle icon. The click flips it and
                    // redraws the icon at once.
                    if (appState.isRandomMode()) {
                        appState.setRandomMode(false);
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_off_grey_24dp));
                    } else {
                        appState.setRandomMode(true);
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_on_orange_24dp));
                    }
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.shuffle.changed"));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Steps the service's repeat mode by one and reads back what the service
                    // stored. The repeat-type broadcast then draws the icon from that cached
                    // value. For example, mode 1 becomes 2 and the icon shows repeat one.
                    int repeatTypeTemp = appState.getRepeatMode();
                    appState.setRepeatMode(++repeatTypeTemp);
                    repeatType = appState.getRepeatMode();
                    sendBroadcast((new Intent()).setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.repeattype.changed"));
                } catch (RemoteException e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });

        // Progress is in milliseconds, against the maximum that playbackReceiver sets from the
        // track length.
        sectionSeekBar.setOnMySectionSeekBarChangeListener(new MySectionSeekBar.OnSectionSeekListener() {
            @Override
            public void onProgressChanged(MySectionSeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG2, "onProgressChanged - progress : " + String.valueOf(progress) + ", " + String.valueOf(seekBar.getProgress()));
                if (fromUser) {
                    try {
                        // A drag below A is pulled back to A before the seek. For example, A at
                        // 8,000,000 µs is 8000 ms, so a drag to 5000 seeks to 8,000,000 µs. This
                        // runs on every change during a drag, and play() follows the seek only
                        // when already playing.
                        if (appState.getLoopStart() > 0 && (progress < (appState.getLoopStart() / 1000L))) {
                            progress = (int) (appState.getLoopStart() / 1000L);
                        }
                        if (appState.isPlaying()) {
                            appState.seekTo(progress * 1000L);
                            appState.play();
                        } else {
                            appState.seekTo(progress * 1000L);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Logger.logDebug(TAG2, "onProgressChanged() -> " + e.toString());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(MySectionSeekBar seekBar) {
                Log.d(TAG2, "onStartTrackingTouch");
                isSeekBarTracking = true;
            }

            @Override
            public void onStopTrackingTouch(MySectionSeekBar seekBar) {
                Log.d(TAG2, "onStopTrackingTouch");
                isSeekBarTracking = false;
            }
        });

        pitchDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View view) {

                try {
                    appState.pitchDown();
                    // The toast shows getPitch() signed with no decimals, the same figure as the
                    // pitch label.
                    showToast(String.format("key %+.0f", appState.getPitch()));
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });

        pitchUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View view) {
                try {
                    appState.pitchUp();
                    showToast(String.format("key %+.0f", appState.getPitch()));
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });

        speedDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View view) {
                try {
                    appState.tempoDown();
                    // The toast shows getTempo() with two decimals, the same figure as the tempo
                    // label.
                    showToast(String.format("x %.2f", appState.getTempo()));
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });
        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onClick(View view) {
                try {
                    appState.tempoUp();
                    showToast(String.format("x %.2f", appState.getTempo()));
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });

        loopButton.setOnClickListener(v -> onLoopButtonClick(v));
        loopShiftLeftButton.setOnClickListener(loopShiftClickListener);
        loopShiftRightButton.setOnClickListener(loopShiftClickListener);
        loopALeftButton.setOnClickListener(loopAdjustClickListener);
        loopARightButton.setOnClickListener(loopAdjustClickListener);
        loopBLeftButton.setOnClickListener(loopAdjustClickListener);
        loopBRightButton.setOnClickListener(loopAdjustClickListener);

        // A press seeks once straight away, then message 2 repeats the seek after 1200 ms and
        // every 300 ms while the button is held. The step is reread from the seek-interval
        // setting, default 3 seconds, on each press. Returning false lets the Button still handle
        // the touch for its pressed state, and keeps the later events of the gesture coming to
        // this listener.
        rewButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // repeating playback speed rewind
                    try {
                        String tempPrefStr = prefs.getString("prefkey_setting_seek_interval", "3");
                        Logger.logDebug(TAG2, "prefkey_setting_seek_interval : " + tempPrefStr);
                        // A setting that is not a whole number throws here, and the catch keeps
                        // the previous interval.
                        seekIntervalSec = Integer.parseInt(tempPrefStr);
                        seekIntervalMicros = seekIntervalSec * 1000 * 1000;
                    } catch (Exception e) {
                        Logger.logDebug(TAG2, "prefkey_setting_seek_interval " + e.toString());
                    }
                    try {
                        long playedDuration = appState.getPosition();
                        playedDuration = appState.getPosition() - seekIntervalMicros;
                        // Same clamp as message 2: never before A when A is set, otherwise never
                        // before 0.
                        if (appState.getLoopStart() > 0L && playedDuration < appState.getLoopStart()) {
                            playedDuration = appState.getLoopStart();
                        } else if (playedDuration <= 0L) {
                            playedDuration = 0L;
                        }
                        if (appState.isPlaying()) {
                            appState.seekTo(playedDuration);
                            appState.play();
                        } else {
                            appState.seekTo(playedDuration);
                        }
                        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    } catch (Exception e) {
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }

                    // The opposite direction's flag is cleared so only one direction repeats.
                    // Removing code 2 on release stops the repeat.
                    rewindHeld = true;
                    fastForwardHeld = false;
                    playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    rewindHeld = false;
                    playbackHandler.removeMessages(2);
                }
                return false;
            }
        });

        ffButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        String tempPrefStr = prefs.getString("prefkey_setting_seek_interval", "3");
                        Logger.logDebug(TAG2, "prefkey_setting_seek_interval : " + tempPrefStr);
                        seekIntervalSec = Integer.parseInt(tempPrefStr);
                        seekIntervalMicros = seekIntervalSec * 1000 * 1000;
                    } catch (Exception e) {
                        Logger.logDebug(TAG2, "prefkey_setting_seek_interval " + e.toString());
                    }
                    try {
                        long playedDuration = appState.getPosition();
                        // Forward skips get no upper clamp. The target goes to seekTo() as it is.
                        playedDuration = appState.getPosition() + seekIntervalMicros;
                        if (appState.isPlaying()) {
                            appState.seekTo(playedDuration);
                            appState.play();
                        } else {
                            appState.seekTo(playedDuration);
                        }
                        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    } catch (Exception e) {
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }
                    fastForwardHeld = true;
                    rewindHeld = false;
                    playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    fastForwardHeld = false;
                    playbackHandler.removeMessages(2);
                }
                return false;
            }
        });

        rewExpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // repeating playback speed rewind
                    try {
                        // The far-skip buttons read their own setting, default 5 seconds, into the
                        // additional-interval fields that message 2 also uses.
                        String tempPrefStr = prefs.getString("prefkey_setting_seek_additional_interval", "5");
                        Logger.logDebug(TAG2, "prefkey_setting_seek_additional_interval : " + tempPrefStr);
                        seekAdditionalIntervalSec = Integer.parseInt(tempPrefStr);
                        seekAdditionalIntervalMicros = seekAdditionalIntervalSec * 1000 * 1000;
                    } catch (Exception e) {
                        Logger.logDebug(TAG2, "prefkey_setting_seek_additional_interval " + e.toString());
                    }
                    try {
                        long playedDuration = appState.getPosition();
                        playedDuration = appState.getPosition() - seekAdditionalIntervalMicros;
                        if (appState.getLoopStart() > 0L && playedDuration < appState.getLoopStart()) {
                            playedDuration = appState.getLoopStart();
                        } else if (playedDuration <= 0L) {
                            playedDuration = 0L;
                        }
                        if (appState.isPlaying()) {
                            appState.seekTo(playedDuration);
                            appState.play();
                        } else {
                            appState.seekTo(playedDuration);
                        }
                        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    } catch (Exception e) {
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }
                    rewindExpHeld = true;
                    fastForwardExpHeld = false;
                    playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    rewindExpHeld = false;
                    playbackHandler.removeMessages(2);
                }
                return false;
            }
        });

        ffExpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    try {
                        String tempPrefStr = prefs.getString("prefkey_setting_seek_additional_interval", "5");
                        Logger.logDebug(TAG2, "prefkey_setting_seek_additional_interval : " + tempPrefStr);
                        seekAdditionalIntervalSec = Integer.parseInt(tempPrefStr);
                        seekAdditionalIntervalMicros = seekAdditionalIntervalSec * 1000 * 1000;
                    } catch (Exception e) {
                        Logger.logDebug(TAG2, "prefkey_setting_seek_additional_interval " + e.toString());
                    }
                    try {
                        long playedDuration = appState.getPosition();
                        playedDuration = appState.getPosition() + seekAdditionalIntervalMicros;
                        if (appState.isPlaying()) {
                            appState.seekTo(playedDuration);
                            appState.play();
                        } else {
                            appState.seekTo(playedDuration);
                        }
                        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    } catch (Exception e) {
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }
                    fastForwardExpHeld = true;
                    rewindExpHeld = false;
                    playbackHandler.sendMessageDelayed(playbackHandler.obtainMessage(2), 1200);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    fastForwardExpHeld = false;
                    playbackHandler.removeMessages(2);
                }
                return false;
            }
        });

        // While looping, previous restarts the loop at A and keeps the loop instead of changing
        // track. Otherwise the service skips back and the song-changed redraw follows.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.prev_imgbtn) {
                    try {
                        Logger.logInfo(TAG2, "mPrevSongBtn");
                        if (appState != null && appState.isLooping()) {
                            appState.seekTo(appState.getLoopStart());
                            appState.play();
                            sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                        } else {
                            appState.skipToPrevious();
                            sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                        }
                    } catch (RemoteException e) {
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }
                }
            }
        });

        // Next always changes track and clears the loop.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.next_imgbtn) {
                    try {
                        Logger.logInfo(TAG2, "mNextSongBtn");
                        appState.skipToNext();
                        appState.resetLoop();
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                    } catch (RemoteException e) {
                        Logger.logDebug(getString(R.string.app_name), e.getMessage());
                    }
                }
            }
        });

        // play() reports failure by returning false, which shows the cannot-play toast.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (appState.isPlaying()) {
                        appState.pause();
                    } else if (!appState.play()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert), Toast.LENGTH_LONG).show();
                    }
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });
        // Stop also clears A and B.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    appState.stop();
                    appState.resetLoop();
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });
        // Flips bass boost in the service. The refresh redraws the icon from the service's answer.
        bassBoostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(appState != null) {
                        appState.setBassBoostEnabled(!appState.isBassBoostEnabled());
                    }
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });
        // volume seekbar
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fileSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (FileSaveService.isRunning()) {
                        Toast.makeText(getApplicationContext(), R.string.work_in_progress_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        wasPlayingBeforeSave = appState.isPlaying();
                        currentPitch = appState.getPitch();
                        currentTempo = appState.getTempo();
                        String startTimePosition = loopAText.getText().toString();
                        String endTimePosition = loopBText.getText().toString();
                        sourceFilePath = currentSong.getFileFullPath().toString().replaceFirst("file://", "").replaceAll("%20", " ");
                        PathInfo defaultInfo = new PathInfo(AudioPlayerActivity.this, sourceFilePath);
                        outputPath = defaultInfo.dir;
                        outputName = defaultInfo.name;
                        FileSaveDialog fileSaveDialog = new FileSaveDialog(AudioPlayerActivity.this, AudioPlayerActivity.this.getResources(), outputName, currentPitch, currentTempo, startTimePosition, endTimePosition, new SaveHandler());
                        fileSaveDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        });
    }
    /**
     * Receives the save dialog's answer: obj is the chosen title and arg1 the folder type. A null
     * title does nothing. Below API 28, write permission is needed first. A permission granted
     * later continues from onRequestPermissionsResult().
     */
    @SuppressLint("HandlerLeak")
    class SaveHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.logInfo(TAG2, "Handler Message : " + msg.toString());
            super.handleMessage(msg);
            CharSequence result = (CharSequence) msg.obj;
            if (result != null) {
                saveDirectoryType = msg.arg1;
                saveTitle = result.toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API 28 이상에서는 곧바로 광고를 실행한다
                    if(!ensureNetworkAndAd()) return;
                } else {
                    if (hasStoragePermission()) {
                        Logger.logInfo(TAG2, "외부저장소 쓰기 가능");
                        if(!ensureNetworkAndAd()) return;
                    } else {
                        Logger.logInfo(TAG2, "외부저장소 쓰기 권한 없음 - 저장소 쓰기 권한이 필요합니다");
                        Toast.makeText(activityContext, getString(R.string.no_write_storage_permission_message), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }
    /**
     * Receives option-menu choices from OptionMenuDialog. Code 5 asks to quit, and every other
     * code is passed to Handler.
     */
    @SuppressLint("HandlerLeak")
    class OptionMenuHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.logInfo(TAG2, "Handler Message : " + msg.toString());
            switch (msg.what) {
                case 5: //Quit
                    showQuitDialog();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Called after the source has opened. With an ad held, a confirmation dialog offers to show
     * it, and its Cancel drops the opened file. With no ad, the cut starts at once using
     * saveTitle.
     */
    void showSaveDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (interstitialAd != null) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(getString(R.string.file_save_notice_for_ad));

            alertDialogBuilder.setPositiveButton(getString(R.string.ok_btn_name), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    interstitialAd.show(AudioPlayerActivity.this); // full screen content callback was set when the ad loaded
                }
            });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel_btn_name), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelSave();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setTitle(R.string.file_save_title);
            alertDialog.setMessage(messageBuilder.toString());
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            Logger.logInfo(TAG2, "Interstitial Ad did not load");
            saveLoopToFile(saveTitle);
        }
    }

    /**
     * Shows the held ad, first telling the user that an ad comes with saving. With no ad held, the
     * notice says whether the ad failed to load or the network is down. The callback set here
     * replaces the one set at load time. It starts the service-side save from onAdClicked(), and
     * it drops the ad when the ad closes or fails to show, so the next save loads a fresh one.
     */
    void showSaveAd() {
        Toast.makeText(this, R.string.file_save_notice_for_ad, Toast.LENGTH_LONG).show();
        if (interstitialAd == null) {
            Logger.logInfo(TAG2, "mInterAdForFileSave did not loaded!");
            showMessage(getString(NetworkUtil.isConnected(this)
                    ? R.string.file_save_ad_not_loaded : R.string.network_connection_error_notice));
            return;
        }
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when the ad is clicked.
                Logger.logInfo(TAG2, "Ad was clicked.");
                startLoopFileSave();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Logger.logInfo(TAG2, "Ad dismissed fullscreen content.");
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Logger.logInfo(TAG2, "Ad failed to show fullscreen content.");
                interstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an ad impression is recorded for an ad.
                Logger.logInfo(TAG2, "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Logger.logInfo(TAG2, "Ad showed fullscreen content.");
            }
        });
        interstitialAd.show(this);
    }

    /**
     * On API 30 and above, checks all-files access. Without it, this opens the system screen where
     * the user can grant access for this package, shows a retry hint and returns false. The user
     * must then start the save again.
     */
    public boolean hasAllFilesAccess() {
        if (!Environment.isExternalStorageManager()) {
            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            Uri uri = Uri.fromParts("package", activityContext.getPackageName(), null);
            intent.setData(uri);
            activityContext.startActivity(intent);
            Toast.makeText(activityContext, getString(R.string.permission_approval_retry_message), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when write permission is already granted. Otherwise it returns false after
     * one of three steps. If the system advises a rationale, it shows a snackbar whose OK requests
     * the permission. The first time, it requests directly and remembers that in Prefs. On later
     * refusals, it shows a snackbar whose OK opens this app's settings page.
     */
    public boolean hasStoragePermission() {
        boolean is_checked_permission_write_storage = Prefs.getInstance(activityContext).getBoolean("is_checked_permission_write_storage");
        int writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            Snackbar snackbar;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                snackbar = Snackbar.make(rootLayout, getString(R.string.write_storage_permission_message), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.ok_btn_name),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // activityContext is this activity, set in onCreate, so the cast holds.
                                ActivityCompat.requestPermissions((Activity) activityContext, storagePermissions, 2);
                            }
                        });
            } else {
                if (!is_checked_permission_write_storage) {
                    // The stored flag makes the direct request happen once. Later calls without a
                    // rationale go to the settings snackbar.
                    Prefs.getInstance(activityContext).putBoolean("is_checked_permission_write_storage", true);
                    ActivityCompat.requestPermissions((Activity) activityContext, storagePermissions, 2);
                    return false;
                } else {
                    snackbar = Snackbar.make(rootLayout, getString(R.string.permission_setting_approval_restart_message), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(R.string.ok_btn_name),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                    startActivity(intent);
                                }
                            });
                }
            }

            snackbar.show();
            return false;
        }

        return true;
    }

    // Loads the interstitial ad for file saving and shows it once loaded
    public void loadInterstitialAd() {
        // Starts an asynchronous load. On success the ad is kept, given a callback and shown
        // straight away through showSaveAd(). On failure the held ad is cleared, and the error's
        // domain, code and message are logged and toasted.
        InterstitialAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Logger.logInfo(TAG2, loadAdError.getMessage());
                        interstitialAd = null;
                        String error =
                                String.format("domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        Logger.logDebug(TAG2, "onAdFailedToLoad() with error: " + error);
                        Logger.showToast(AudioPlayerActivity.this, "onAdFailedToLoad() with error: " + error, Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Logger.logInfo(TAG2, "onAdLoaded for Save");
                        // This callback drops the ad when it closes or fails to show, and warns if
                        // a save is already running when the ad appears. showSaveAd() replaces it
                        // before showing.
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;

                                Logger.logInfo(TAG2, "The ad was dismissed.");
                            }

                            @Override public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                interstitialAd = null;

                                Logger.logInfo(TAG2, "The ad failed to show.");
                            }
                            @Override public void onAdImpression() {
                                super.onAdImpression();
                                Logger.logInfo(TAG2, "The ad onAdImpression");
                            }
                            @Override public void onAdShowedFullScreenContent() {
                                Logger.logInfo(TAG2, "The ad was shown.");
                                if(FileSaveService.isRunning()) {
                                    Toast.makeText(getApplicationContext(), R.string.work_in_progress_msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Showing right after the load is what continues the save flow that
                        // ensureNetworkAndAd() started.
                        showSaveAd();
                    }
                });
    }

    public View inflateToastView(String text) {
        // Inflates a fresh toast layout with no parent on each call and puts the text into it.
        View layout = getLayoutInflater().inflate(R.layout.toast_layout_1, null);

        TextView toastTxt = (TextView) layout.findViewById(R.id.toast_layout_1_text);
        toastTxt.setText(text);

        return layout;
    }

    void refreshSkipButtonLabels() {
        // Labels the four skip buttons from the current settings. With the defaults, the near
        // buttons read "< 3" and "3 >" and the far ones read "< 5" and "5 >". onResume() calls
        // this so changed settings show on return.
        try {
            String seekInterval = prefs.getString("prefkey_setting_seek_interval", "3");
            String seekAdditionalInterval = prefs.getString("prefkey_setting_seek_additional_interval", "5");
            rewButton.setText("< " + seekInterval);
            ffButton.setText(seekInterval + " >");
            rewExpButton.setText("< " + seekAdditionalInterval);
            ffExpButton.setText(seekAdditionalInterval + " >");
        } catch (Exception e) {
            Logger.logDebug(TAG2, "refreshSkipBtnTitle() Exception : " + e.toString());
            return;
        }
    }

    public void refreshFavorTagIcon(int tagNumber) {
        // Tags 1 to 4 each have a coloured icon. 0, 5 or any other number shows the empty white
        // tag.
        Logger.logInfo(TAG2, "refreshTagImg() : " + tagNumber);
        switch (tagNumber) {
            case 1:
                favorTagButton.setImageResource(R.drawable.ic_list_tag_agedred_inside_48dp);
                break;
            case 2:
                favorTagButton.setImageResource(R.drawable.ic_list_tag_agedblue_inside_48dp);
                break;
            case 3:
                favorTagButton.setImageResource(R.drawable.ic_list_tag_agedgreen_inside_48dp);
                break;
            case 4:
                favorTagButton.setImageResource(R.drawable.ic_list_tag_agedorange_inside_48dp);
                break;
            default:
                favorTagButton.setImageResource(R.drawable.ic_list_tag_white_48dp);
                break;
        }
        favorTagButton.invalidate();
    }

    void initVolumeControl() {
        //Get the instance of AudioManager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //Get Maximum Volume
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //Get Current Volume
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

    /**
     * Moves the whole A-B loop by the shift setting, default 3 seconds, while keeping its length.
     * Nothing happens unless a loop is active. An unreadable setting keeps the last interval.
     */
    View.OnClickListener loopShiftClickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.loop_shift_left_imgbtn) {
                try {
                    if (appState != null && appState.isLooping()) {
                        try {
                            String tempPrefStr = prefs.getString("prefkey_setting_loop_shift_interval", "3");
                            Logger.logDebug(TAG2, "prefkey_setting_loop_shift_interval : " + tempPrefStr);
                            loopShiftIntervalSec = Integer.parseInt(tempPrefStr);
                            loopShiftIntervalMicros = loopShiftIntervalSec * 1000 * 1000;
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "prefkey_setting_loop_shift_interval " + e.toString());
                        }
                        long destPositionStart = appState.getLoopStart(); // in microsec.
                        long destPositionEnd = appState.getLoopEnd(); // in microsec.
                        destPositionStart -= loopShiftIntervalMicros;
                        // The left shift is clamped at 0, and the overshoot is given back to B so
                        // the length holds. Example: A 2,000,000, B 10,000,000, step 3,000,000. A
                        // would be -1,000,000, so A becomes 0 and B becomes 10,000,000 - 3,000,000
                        // + 1,000,000 = 8,000,000, still 8 seconds long.
                        if (destPositionStart > 0L) {
                            destPositionEnd -= loopShiftIntervalMicros;
                        } else if (destPositionStart <= 0L) { // 0 sec. 이전으로 나가면 안됨
                            destPositionEnd = destPositionEnd - loopShiftIntervalMicros + Math.abs(destPositionStart);
                            destPositionStart = 0L;
                        }

                        // 기준이 되는 현재 play 시간
                        long timeNow = appState.getPosition(); // in microsec.
                        // The loop is only moved while isPlaying() is true; otherwise the click only
                        // sends a refresh broadcast. timeNow is read before anything changes. B is
                        // written first, then a seek to the new A only if playback already sits at
                        // or past the new B, then A itself.
                        if (appState.isPlaying()) {
                            appState.setLoopEnd(destPositionEnd);
                            if (timeNow >= destPositionEnd) {
                                appState.seekTo(destPositionStart);
                            }
                            appState.setLoopStart(destPositionStart);
                            appState.play();
                        }
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            } else if (view.getId() == R.id.loop_shift_right_imgbtn) {
                try {
                    if (appState != null && appState.isLooping()) {
                        Logger.logInfo(TAG2, "mAudioService.isLooping()");
                        try {
                            String tempPrefStr = prefs.getString("prefkey_setting_loop_shift_interval", "3");
                            Logger.logDebug(TAG2, "prefkey_setting_loop_shift_interval : " + tempPrefStr);
                            loopShiftIntervalSec = Integer.parseInt(tempPrefStr);
                            loopShiftIntervalMicros = loopShiftIntervalSec * 1000 * 1000;
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "prefkey_setting_loop_shift_interval " + e.toString());
                        }
                        long destPositionStart = appState.getLoopStart(); // in microsec.
                        long destPositionEnd = appState.getLoopEnd(); // in microsec.
                        destPositionEnd += loopShiftIntervalMicros;
                        long songDuration = appState.getDuration();
                        // The right shift stops one second before the end, and A gives up the same
                        // overshoot. Example: length 60,000,000, A 50,000,000, B 58,000,000, step
                        // 3,000,000. B would be 61,000,000, so A becomes 53,000,000 - 2,000,000 =
                        // 51,000,000 and B becomes 59,000,000, still 8 seconds long.
                        if (destPositionEnd < songDuration) {
                            destPositionStart += loopShiftIntervalMicros;
                        } else if (destPositionEnd >= songDuration) { // duration이 지나면 안됨
                            destPositionStart = destPositionStart + loopShiftIntervalMicros - Math.abs(destPositionEnd - songDuration + 1 * 1000 * 1000);
                            destPositionEnd = songDuration - 1 * 1000 * 1000;
                        }

                        // 기준이 되는 현재 play 시간
                        long timeNow = appState.getPosition(); // in microsec.
                        // Same order as the left shift. B is written first, then a seek to A only
                        // when playback is still before the new A, then A itself. Nothing moves
                        // unless isPlaying() is true.
                        if (appState.isPlaying()) {
                            appState.setLoopEnd(destPositionEnd);
                            if (timeNow < destPositionStart) {
                                appState.seekTo(destPositionStart);
                            }
                            appState.setLoopStart(destPositionStart);
                            appState.play();
                        }
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        }
    };

    /**
     * Moves one loop point at a time by the adjust setting, default 3 seconds, and only while a
     * loop is active. A never goes below 0, and a step that would reach B puts A one second before
     * B. A step that would take B to or before A puts B one second after A. A step that would
     * reach the end puts B one second before the end.
     */
    View.OnClickListener loopAdjustClickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.loop_a_adjust_left_imgbtn) {
                try {
                    if (appState != null && appState.isLooping()) {
                        Logger.logInfo(TAG2, "mAudioService.isLooping()");
                        try {
                            String tempPrefStr = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval : " + tempPrefStr);
                            loopAdjustIntervalSec = Integer.parseInt(tempPrefStr);
                            loopAdjustIntervalMicros = loopAdjustIntervalSec * 1000 * 1000;
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval " + e.toString());
                        }
                        long destPositionStart = appState.getLoopStart(); // 미세조절 포지션
                        long destPositionEnd = appState.getLoopEnd();

                        destPositionStart -= loopAdjustIntervalMicros;
                        if (destPositionStart > 0L) {
                            // ok
                        } else if (destPositionStart <= 0L) { // 0 sec. 이전으로 나가면 안됨
                            destPositionStart = 0L;
                        }
                        // 기준이 되는 현재 play 시간
                        long timeNow = appState.getPosition(); // in microsec.
                        if (appState.isPlaying()) {
                            // In both branches A is written first. The seek to it comes only when
                            // playback sits before the new A. Only the isPlaying() branch then calls
                            // play().
                            appState.setLoopStart(destPositionStart);
                            if (timeNow < destPositionStart) {
                                appState.seekTo(destPositionStart);
                            }
                            appState.play();
                        } else {
                            appState.setLoopStart(destPositionStart);
                            if (timeNow < destPositionStart) {
                                appState.seekTo(destPositionStart);
                            }
                        }
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            } else if (view.getId() == R.id.loop_a_adjust_right_imgbtn) {
                try {
                    if (appState != null && appState.isLooping()) {
                        Logger.logInfo(TAG2, "mAudioService.isLooping()");
                        try {
                            String tempPrefStr = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval : " + tempPrefStr);
                            loopAdjustIntervalSec = Integer.parseInt(tempPrefStr);
                            loopAdjustIntervalMicros = loopAdjustIntervalSec * 1000 * 1000;
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval " + e.toString());
                        }
                        long destPositionStart = appState.getLoopStart(); // 미세조절 포지션
                        long destPositionEnd = appState.getLoopEnd();
                        destPositionStart += loopAdjustIntervalMicros;
                        // duration limit은 적용 안함
                        if (destPositionStart < destPositionEnd) {
                            // ok
                        } else if (destPositionStart >= destPositionEnd) {
                            // Example: A 9,000,000, B 10,000,000, step 3,000,000. The new A of
                            // 12,000,000 reaches B, so A is set to 9,000,000 and stays where it
                            // was.
                            destPositionStart = destPositionEnd - 1 * 1000 * 1000;
                        }

                        // 기준이 되는 현재 play 시간
                        long timeNow = appState.getPosition(); // in microsec.
                        if (appState.isPlaying()) {
                            appState.setLoopStart(destPositionStart);
                            if (timeNow < destPositionStart) {
                                appState.seekTo(destPositionStart);
                            }
                            appState.play();
                        } else {
                            appState.setLoopStart(destPositionStart);
                            if (timeNow < destPositionStart) {
                                appState.seekTo(destPositionStart);
                            }
                        }
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            } else if (view.getId() == R.id.loop_b_adjust_left_imgbtn) {
                try {
                    if (appState != null && appState.isLooping()) {
                        Logger.logInfo(TAG2, "mAudioService.isLooping()");
                        try {
                            String tempPrefStr = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval : " + tempPrefStr);
                            loopAdjustIntervalSec = Integer.parseInt(tempPrefStr);
                            loopAdjustIntervalMicros = loopAdjustIntervalSec * 1000 * 1000;
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval " + e.toString());
                        }
                        long destPositionStart = appState.getLoopStart();
                        long destPositionEnd = appState.getLoopEnd(); // 미세조절 포지션

                        destPositionEnd -= loopAdjustIntervalMicros;
                        // duration limit은 적용 안함
                        if (destPositionEnd > destPositionStart) {
                        } else if (destPositionEnd <= destPositionStart) {
                            // Example: A 5,000,000, B 7,000,000, step 3,000,000. The new B of
                            // 4,000,000 is not after A, so B becomes 6,000,000.
                            destPositionEnd = destPositionStart + 1 * 1000 * 1000;
                        }

                        // Only B is written here. play() follows only while isPlaying() is
                        // true.
                        if (appState.isPlaying()) {
                            appState.setLoopEnd(destPositionEnd);
                            appState.play();
                        } else {
                            appState.setLoopEnd(destPositionEnd);
                        }
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            } else if (view.getId() == R.id.loop_b_adjust_right_imgbtn) {
                try {
                    if (appState != null && appState.isLooping()) {
                        Logger.logInfo(TAG2, "mAudioService.isLooping()");
                        try {
                            String tempPrefStr = prefs.getString("prefkey_setting_loop_adjust_interval", "3");
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval : " + tempPrefStr);
                            loopAdjustIntervalSec = Integer.parseInt(tempPrefStr);
                            loopAdjustIntervalMicros = loopAdjustIntervalSec * 1000 * 1000;
                        } catch (Exception e) {
                            Logger.logDebug(TAG2, "prefkey_setting_loop_adjust_interval " + e.toString());
                        }
                        long destPositionStart = appState.getLoopStart();
                        long destPositionEnd = appState.getLoopEnd(); // 미세조절 포지션
                        destPositionEnd += loopAdjustIntervalMicros;
                        long songDuration = appState.getDuration();
                        // Example: length 60,000,000, B 58,500,000, step 3,000,000. The new B of
                        // 61,500,000 passes the end, so B becomes 59,000,000.
                        if (destPositionEnd < songDuration) {
                            // ok
                        } else if (destPositionEnd >= songDuration) {
                            // 마지막 1초는 제외
                            destPositionEnd = songDuration - 1 * 1000 * 1000;
                        }

                        // Moving B never seeks, unlike moving A.
                        if (appState.isPlaying()) {
                            appState.setLoopEnd(destPositionEnd);
                            appState.play();
                        } else {
                            appState.setLoopEnd(destPositionEnd);
                        }
                        sendBroadcast(new Intent()
                                .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                } catch (Exception e) {
                    Logger.logDebug(getString(R.string.app_name), e.getMessage());
                }
            }
        }
    };

    /**
     * Every tag button first clears the track's tag. Buttons 1 to 4 then store their number, and
     * button 5 leaves the tag cleared. The refresh that follows redraws the tag icon from the
     * database.
     */
    View.OnClickListener favorTagClickListener = new View.OnClickListener()
    {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v)
        {
            removeFavorTag(currentSong);
            switch(v.getId()){
                case R.id.player_favor_tag_1:
                    addFavorTag(currentSong, 1L);
                    break;
                case R.id.player_favor_tag_2:
                    addFavorTag(currentSong, 2L);
                    break;
                case R.id.player_favor_tag_3:
                    addFavorTag(currentSong, 3L);
                    break;
                case R.id.player_favor_tag_4:
                    addFavorTag(currentSong, 4L);
                    break;
                case R.id.player_favor_tag_5:
                    removeFavorTag(currentSong);
                    break;
                default:
                    break;
            }
            favorTagLayout.setVisibility(View.GONE);
            sendBroadcast(new Intent()
                    .setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
        }
    };

    int addFavorTag(Track song, long tagNum) {
        // Stores tagNum for the song's path, updating the row if the path is found and inserting
        // one otherwise. Returns -1 when the update changes no row or the insert fails. An
        // exception shows a toast and still returns 0.
        try {
            song.setFavoriteTag(tagNum);
            // 이미 있을 경우 Tag를 갱신, 없을 경우 추가해 준다
            FavoriteDatabase favoriteDatabase = new FavoriteDatabase(activityContext);
            ArrayList<Track> tracks = favoriteDatabase.selectByColumn("path", song.getFileFullPath());
            if (tracks != null && tracks.size() > 0) {
                int ret = new FavoriteDatabase(activityContext).updateTagNo(song);
                if (ret < 1) {
                    Logger.logDebug(TAG2, "DB Update Failed.");
                    return -1;
                }
            } else {
                long retL = new FavoriteDatabase(activityContext).insert(song);
                if (retL < 0) {
                    Logger.logDebug(TAG2, "DB Insert Failed.");
                    return -1;
                }
            }
            Logger.logInfo(TAG2, "add tag tried : " + getString(R.string.success_to_add_favor_list));
        } catch (Exception e) {
            Logger.logDebug(TAG2, "add tag Exception : " + e.toString());
            Toast.makeText(activityContext, getString(R.string.fail_to_add_favor_list), Toast.LENGTH_SHORT).show();
        }

        return 0;
    }

    int removeFavorTag(Track song) {
        // Clears the tag on the track object and deletes the row for the track's path. Returns 0
        // on success, and -1 with a toast on failure.
        try {
            try {
                song.setFavoriteTag(0L); // remove tag
                new FavoriteDatabase(activityContext).removeByPath(song);
                Logger.logInfo(TAG2, getString(R.string.remove_done_from_favorites));
                return 0;
            } catch (Exception e) {
                Logger.logDebug(TAG2, "remove tag Exception : " + e.toString());
                Toast.makeText(activityContext, getString(R.string.fail_to_remove_from_favorites), Toast.LENGTH_SHORT).show();
                return -1;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    void backToPlaylist() {
        // Stops the poller before leaving, so no tick runs against the closing screen.
        Logger.logInfo(TAG2, "backToAudioListActivity()");
        playbackHandler.removeMessages(1);
        onBackPressed();
    }

    void showToast(String message) {
        // Reuses one static Toast and swaps in a new view for each message, so every message goes
        // through that one object instead of a new one per call.
        if (sharedToast == null) {
            sharedToast = makeToast(activityContext, message);
        } else {
            sharedToast.setView(inflateToastView(message));
        }
        sharedToast.show();
    }

    /**
     * Replaces the platform options menu with OptionMenuDialog, whose choices come back through
     * OptionMenuHandler.
     */
    @Override
    public void openOptionsMenu() {
        OptionMenuDialog optionMenuDialog = new OptionMenuDialog(AudioPlayerActivity.this, AudioPlayerActivity.this.getResources(), new OptionMenuHandler());
        optionMenuDialog.show();
    }

    /**
     * Order matters. The layout is set before any lookup, and activityContext before anything that
     * uses it. The list, adapter and gesture detector come before bindViews() and
     * setupListeners(), and the receivers are registered before the service is bound so its first
     * refresh is heard. uiHandler is created last, on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logInfo(TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        // The banner ad loads only if the layout contains its view.
        adView = (AdView) findViewById(R.id.player_ad_view);
        if(adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // hasStoragePermission() relies on activityContext being this activity when it casts to
        // Activity.
        activityContext = this;

        launchIntent = getIntent();
        fromWhere = launchIntent.getStringExtra("com.zendera.tcaudio.intent.from.where");
        Logger.logInfo(TAG2, "onCreate from : " + fromWhere);
        // Without mounted external storage, a toast is shown and forcedFinish() is called.
        if (!StorageUtil.isExternalStorageMounted()) {
            Toast.makeText(activityContext, "SD Card not found", Toast.LENGTH_LONG).show();
            forcedFinish();
        }
        playList = new ArrayList<Track>();
        playListAdapter = new PlaylistAdapter(this, playList);
        gestureDetector = new GestureDetector(activityContext, swipeListener);

        bindViews();
        setupListeners();

        // for receiving updates from the playback service and media state changes
        {
            IntentFilter mPlaybackFilter = new IntentFilter();
            mPlaybackFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService");
            mPlaybackFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.trackend");
            mPlaybackFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.repeattype.changed");
            mPlaybackFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.shuffle.changed");
            mPlaybackFilter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed");

            // From API 33 the receivers are registered as not exported, so other apps cannot
            // deliver these actions to them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(playbackReceiver, mPlaybackFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(playbackReceiver, mPlaybackFilter);
            }

            IntentFilter fileListFilter = new IntentFilter();
            fileListFilter.addAction("com.zendera.tcaudio.intent.action.refresh.filelist");
            // The storage actions carry a file:// URI, so they need a filter with that scheme.
            IntentFilter storageFilter = new IntentFilter();
            storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            storageFilter.addDataScheme("file");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mediaReceiver, fileListFilter, Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(mediaReceiver, storageFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mediaReceiver, fileListFilter);
                registerReceiver(mediaReceiver, storageFilter);
            }
        }

        // The service is started, then bound with BIND_AUTO_CREATE. A null ComponentName from the
        // start call skips binding. A failed bind shows a toast and closes the screen. The binder
        // itself arrives later, in serviceConnection.
        Intent intent = new Intent(getApplicationContext(), AudioService.class);
        intent.setAction("com.zendera.tcaudio.service.action.audioservice");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (startForegroundService(intent) != null) {
                Logger.logInfo(TAG2, "Call bindService() for getting binder object.");
                // bind
                if (bindService(intent, serviceConnection, BIND_AUTO_CREATE) == false) {
                    Logger.logDebug(TAG2, "Fail to get binder object..");
                    Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            if (startService(intent) != null) {
                Logger.logInfo(TAG2, "Call bindService() for getting binder object.");
                // bind
                if (bindService(intent, serviceConnection, BIND_AUTO_CREATE) == false) {
                    Logger.logDebug(TAG2, "Fail to get binder object..");
                    Toast.makeText(getApplicationContext(), getString(R.string.cant_play_alert),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

        // A fresh screen has no open file and no worker.
        progressDialog = null;
        prepareThread = null;
        saveThread = null;
        audioSaver = null;
        uiHandler = new Handler();
    }
    /**
     * keepPreparing is cleared first so an open in progress can stop at its next progress report.
     * Both workers are then joined on the main thread, before the dialog is dismissed, the banner
     * destroyed, the service unbound and both receivers unregistered. The receiver fields are set
     * to null so a second pass skips them.
     */
    @Override
    protected void onDestroy() {
        Logger.logInfo(TAG2, "onDestroy()");

        keepPreparing = false;
        joinThread(prepareThread);
        joinThread(saveThread);
        prepareThread = null;
        saveThread = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        audioSaver = null;

        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        Logger.logInfo(TAG2, "unbindService()");
        unbindService(serviceConnection);
        // ready is cleared here too, because unbinding does not call onServiceDisconnected().
        ready = false;
        Logger.logInfo(TAG2, "unregisterReceiver()");
        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }
    /**
     * Volume keys change the music stream by one step with no system panel and move the bar to
     * match. Back goes to the default handling. Any other key is left unhandled by returning
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                break;
            default:
                return false;
        }
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(currentVolume);
        return true;
    }
    /**
     * Takes the new launch marker, so the next song-changed refresh, such as the one from
     * onResume(), can start a new play.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logInfo(TAG2, "onNewIntent()");
        super.onNewIntent(intent);
        launchIntent = intent;
        fromWhere = launchIntent.getStringExtra("com.zendera.tcaudio.intent.from.where");
        Logger.logInfo(TAG2, "onNewIntent from : " + fromWhere);
    }

    /**
     * Clearing fromWhere drops a new play that has not run yet, and removing code 1 ends position
     * updates while the screen is hidden.
     */
    @Override
    protected void onPause() {
        Logger.logInfo(TAG2, "onPause()");

        fromWhere = null;
        playbackHandler.removeMessages(1); // stop updating media player

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Only request code 2 is handled. A refusal shows a dialog whose OK only closes it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 2 : {
                // Code 2 is the storage request from hasStoragePermission(). A grant goes on to the
                // ad as the save handler does: it is loaded, and shown once it has loaded.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureNetworkAndAd();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.app_permission));
                    alertDialog.setMessage(getString(R.string.app_permission_approval_restart_message));
                    alertDialog.setPositiveButton(getString(R.string.ok_btn_name),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
                break;
            }
        }
    }

    /**
     * Rereads the volume and the skip labels, then asks for a full redraw. The redraw also
     * restarts the poller if the service is playing. If the binder has not arrived yet,
     * onServiceConnected() sends the same broadcast later.
     */
    @Override
    protected void onResume() {
        Logger.logInfo(TAG2, "onResume()");
        initVolumeControl();
        refreshSkipButtonLabels();
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
    }

    // Shows artist and album of the current song when available
    public void showSongInfo() {
        // The caller hid both lines; each is shown only when its value is non-empty. getArtist()
        // fills the artist line and getAlbum() the album line.
        if (currentSong.getArtist() != null) {
            if (currentSong.getArtist().length() > 0) {
                artistText.setText(currentSong.getArtist());
                artistText.setVisibility(View.VISIBLE);
            }

        }
        if (currentSong.getAlbum() != null) {
            if (currentSong.getAlbum().length() > 0) {
                albumText.setText(currentSong.getAlbum());
                albumText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the loop range the same way saveLoopToFile() does. Instead of cutting here, it sends
     * the loop bounds in microseconds, the source path and the folder type to FileSaveService. An
     * invalid range posts the loop-position error.
     */
    void startLoopFileSave() {
        long loopStartTimeL;
        long loopEndTimeL;

        try {
            loopStartTimeL = appState.getLoopStart();
            loopEndTimeL = appState.getLoopEnd();
            if (loopEndTimeL <= 0L) { // no loop end set : save the whole track
                loopEndTimeL = appState.getDuration();
                loopStartTimeL = 0L;
            }
        } catch (RemoteException e) {
            Logger.logDebug(TAG2, e.toString());
            audioSaver = null;
            final CharSequence temp = e.toString();
            final Exception finalE = e;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    showResultDialog(finalE, temp);
                }
            };
            uiHandler.post(runnable);
            return;
        }
        if (loopEndTimeL > 0L && loopStartTimeL < loopEndTimeL) {
            Intent intent = new Intent(getApplicationContext(), FileSaveService.class);
            intent.setAction("com.zendera.tcaudio.service.action.filesaveservice");
            intent.putExtra("com.zendera.tcaudio.intent.key.title.charsequence", saveTitle);
            intent.putExtra("com.zendera.tcaudio.intent.key.tempo.float", currentTempo);
            intent.putExtra("com.zendera.tcaudio.intent.key.pitch.float", currentPitch);
            intent.putExtra("com.zendera.tcaudio.intent.key.loop.start.microsec.long", loopStartTimeL);
            intent.putExtra("com.zendera.tcaudio.intent.key.loop.end.microsec.long", loopEndTimeL);
            intent.putExtra("com.zendera.tcaudio.intent.key.src.filepath.string", sourceFilePath);
            intent.putExtra("com.zendera.tcaudio.intent.key.media.type.int", saveDirectoryType);
            startService(intent);
            return;
        }
        Logger.logDebug(TAG2, "loop_position_error");
        audioSaver = null;
        final CharSequence temp = getString(R.string.loop_position_error);
        final Exception finalE = new Exception("Loop Position Error");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showResultDialog(finalE, temp);
            }
        };
        uiHandler.post(runnable);
    }

    /**
     * List adapter over playList, the same object that playbackReceiver clears and refills on each
     * song change.
     */
    class PlaylistAdapter extends BaseAdapter
    {
        private final String logTag = PlaylistAdapter.class.getSimpleName();

        private List<Track> songs;
        private Context context;
        LayoutInflater inflater;

        public PlaylistAdapter(Context ctx, List<Track> songs)
        {
            context = ctx;
            this.songs = songs;

            // The inflater comes from the context passed in, which here is the activity.
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return songs.size();
        }

        /**
         * Returns the position itself, not the Track at that position.
         */
        @Override
        public Object getItem(int i)
        {
            return i;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Reuses a recycled row when one is given. The playing marker is set by asking the service
         * for the current index on each row. Any failure is logged, and the row is returned as far
         * as it was filled.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.listitemlayout_type2, viewGroup, false);
            }
            ImageView thumbImageView = view.findViewById(R.id.listitemlayout_type2_thumb_img);
            TextView titleTextView = view.findViewById(R.id.listitemlayout_type2_title_txt);
            TextView itemSubTextView = view.findViewById(R.id.listitemlayout_type2_subtitle_txt);
            ImageView playingImageView = view.findViewById(R.id.listitemlayout_type2_playing_img);

            thumbImageView.setAdjustViewBounds(false);
            thumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            try {
                titleTextView.setText(songs.get(position).toString());
                // The subtitle line is hidden when the subtitle is null or empty.
                if (songs.get(position).getSubtitle() != null && (!songs.get(position).getSubtitle().toString().equalsIgnoreCase(""))) {
                    itemSubTextView.setText(songs.get(position).getSubtitle().toString());
                    itemSubTextView.setVisibility(View.VISIBLE);
                } else {
                    itemSubTextView.setVisibility(View.GONE);
                }

                if (position == appState.getQueueIndex()) {
                    playingImageView.setVisibility(View.VISIBLE);
                } else {
                    playingImageView.setVisibility(View.GONE);
                }
                // ImageLoader loads the artwork into the row's thumbnail, which the FIT_XY scale
                // type set above stretches to fill.
                ImageLoader.loadSongArtworkFallback(songs.get(position), thumbImageView, context);
            } catch (Exception e) {
                Logger.logDebug(logTag, "getView() Exception : " + e.toString());
            }

            return view;
        }
    }
}
