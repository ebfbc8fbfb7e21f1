/*
 * Plays a queue of audio files through a SoundTouch stream player whose tempo and pitch can be
 * changed, and keeps the service in the foreground with a custom notification. Clients that bind
 * with the audioservice action get an IAudioService stub, and most of its methods forward to
 * service methods. Those methods share audioFiles, playIndex, player, repeatMode and randomOrder.
 * The broadcast receivers registered in onCreate route notification buttons, phone state, headset
 * unplugging, media removal and settings changes into the same methods, and the player's track-end
 * callback applies the repeat and shuffle rules. Most playback paths read
 * audioFiles.get(playIndex), so a queue must be added and an index chosen before those calls.
 * onDestroy unregisters every receiver and stops the player.
 */
package com.zendera.tcaudio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.audiofx.BassBoost;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.smp.soundtouchandroid.OnProgressChangedListener;
import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.activity.MainActivity;
import com.zendera.tcaudio.activity.SettingActivity;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;
import com.zendera.tcaudio.util.TimeFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AudioService extends Service {
    private static String TAG = AudioService.class.getSimpleName();

    /**
     * Fraction added or subtracted by tempoUp and tempoDown. It is recomputed from tempoInterval
     * on each call, so "5" gives 0.05 and "10" gives 0.10.
     */
    public static float tempoStep = 0.05f;
    // 5, 10 % 지원
    public static String tempoInterval = "5";
    /**
     * When true, each newly created player starts from the static pitch value instead of 0.0
     * semitones.
     */
    public static boolean keepPitch = true;
    /**
     * When true, each newly created player starts from the static tempo value instead of 1.0.
     */
    public static boolean keepTempo = true;
    /**
     * Last pitch in semitones that setPitch accepted, clamped to [-36, 36]. It is stored only
     * while a player exists.
     */
    public static float pitch = 0.0f;
    /**
     * Last tempo that setTempo accepted, clamped to [0.1, 3.0]. It is stored only while a player
     * exists.
     */
    public static float tempo = 1.0f;
    /**
     * When true, headsetReceiver pauses active playback on a headset unplug event.
     */
    public static boolean smartPause = true;
    // 재생중인 오디오 인덱스
    private int playIndex;
    /**
     * Read only in onCreate; later setting changes arrive through settingReceiver broadcasts
     * instead.
     */
    private SharedPreferences prefs;

    /**
     * The queue that playIndex indexes into. A refresh removes missing files from it and shifts
     * playIndex to follow.
     */
    private ArrayList<Track> audioFiles; // 재생할 오디오 파일 리스트
    /**
     * Null until prepareTrack or play creates one. Each track change builds a new instance, which
     * runs on its own Thread and is bound to its own audio session.
     */
    com.smp.soundtouchandroid.SoundStreamAudioPlayer player;
    /**
     * cycleRepeatMode and setRepeatMode reduce the value modulo REPEAT_MODES.length, so
     * non-negative inputs land in 0..3.
     */
    private int repeatMode = 0; // 반복 모드 (0: No, 1: All, 2: One, 3: OneTime)
    /**
     * Static, so the shuffle flag outlives a single service instance within the process.
     */
    private static boolean randomMode = false;
    /**
     * Permutation of queue indices built by setRandomMode. playNext and playPrevious look up
     * playIndex's position in it to find the neighbouring track.
     */
    private ArrayList<Integer> randomOrder;
    /**
     * Besides phone state, this receiver also handles the app-kill action that both notification
     * layouts send.
     */
    protected PhoneStateReceiver phoneStateReceiver;
    /**
     * Display names indexed by repeatMode. Its length, 4, is the modulus used when cycling or
     * setting the mode.
     */
    public static final String[] REPEAT_MODES = {"No", "All", "One", "OneTime"};
    /**
     * Bass effect attached to the most recently created player's session. Its enabled flag is
     * copied onto the effect made for the next player.
     */
    private BassBoost mBass;

    @Override
    public void onCreate() {
        // Registers five receivers, each unregistered in onDestroy, and then loads the saved
        // settings into the static fields.
        Logger.logInfo(TAG, "onCreate()");

        // An empty queue makes onStartCommand show the standby notification until addToQueue fills
        // it.
        audioFiles = new ArrayList<>();

        // Broadcast Receiver 등록
        IntentFilter filter = new IntentFilter();
        // The app-kill action shares the phone-state receiver, which shuts the process down when
        // it arrives.
        filter.addAction("com.zendera.tcaudio.intent.action.appAllKill");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phoneStateReceiver = new PhoneStateReceiver();

        // API 33 이상에서는 수신기의 외부 노출 여부를 플래그로 지정한다. Before 33 a signature
        // permission that only this app holds keeps other apps' app-kill broadcasts out; the system
        // sends the phone state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(phoneStateReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(phoneStateReceiver, filter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Notification Action
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.zendera.tcaudio.intent.from.noti.play");
        notificationFilter.addAction("com.zendera.tcaudio.intent.from.noti.prev");
        notificationFilter.addAction("com.zendera.tcaudio.intent.from.noti.next");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The prev, play and next buttons built in showNotification send these actions through
            // PendingIntents.
            registerReceiver(notificationReceiver, notificationFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationReceiver, notificationFilter);
        }

        // Refresh, MediaMount
        IntentFilter mediaFilter = new IntentFilter();
        // Kept in its own filter without a data scheme, because a filter that names a scheme does
        // not match an intent that carries no data.
        mediaFilter.addAction("com.zendera.tcaudio.intent.action.refresh.filelist");
        // The media actions carry a file:// URI, so they need a filter with that data scheme.
        IntentFilter mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mountFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mountFilter.addDataScheme("file");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // One receiver is registered under two filters, and the single unregisterReceiver call
            // in onDestroy removes both registrations.
            registerReceiver(mediaReceiver, mediaFilter, RECEIVER_NOT_EXPORTED);
            registerReceiver(mediaReceiver, mountFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mediaReceiver, mediaFilter);
            registerReceiver(mediaReceiver, mountFilter);
        }

        // Setting
        IntentFilter settingFilter = new IntentFilter();
        // Each of these actions is handled in settingReceiver; the screen-on action is accepted
        // there but changes nothing.
        settingFilter.addAction("com.zendera.tcaudio.intent.from.setting.tempo.interval");
        settingFilter.addAction("com.zendera.tcaudio.intent.from.setting.pitch.keeping");
        settingFilter.addAction("com.zendera.tcaudio.intent.from.setting.tempo.keeping");
        settingFilter.addAction("com.zendera.tcaudio.intent.from.setting.smartpause.checking");
        settingFilter.addAction("com.zendera.tcaudio.intent.from.setting.screenon.checking");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(settingReceiver, settingFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(settingReceiver, settingFilter, "com.zendera.tcaudio.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Headset
        IntentFilter headsetFilter = new IntentFilter();
        // Handled by headsetReceiver, which acts only when smartPause is on.
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(headsetReceiver, headsetFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(headsetReceiver, headsetFilter);
        }

        // Tempo/Pitch
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The defaults match the field initializers, so missing preferences leave the initial
        // values. pitch and tempo themselves are not loaded here.
        tempoInterval = prefs.getString("prefkey_setting_tempo_interval", "5");
        keepPitch = prefs.getBoolean("prefkey_setting_keep_pitch_setup", true);
        keepTempo = prefs.getBoolean("prefkey_setting_keep_tempo_setup", true);
        smartPause = prefs.getBoolean("prefkey_setting_check_smartpause", true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logInfo(TAG, "onBind()");
        // Only an intent with this action receives the stub; any other action gets null, so such a
        // client receives no interface.
        if (intent.getAction().equalsIgnoreCase("com.zendera.tcaudio.service.action.audioservice")){
            return binder;
        }
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.showToast(this,"AudioService onRebind",Toast.LENGTH_LONG);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.showToast(this,"AudioService onUnbind",Toast.LENGTH_LONG);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo(TAG, "onStartCommand()");

        // API 레벨 26 (Oreo, Android 8.0)부터는 포그라운드 서비스가 필요합니다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the started service must call startForeground. An empty queue gives
            // the standby notification, which has only the launch and app-kill actions; otherwise
            // the full controls are shown with the current track's title. Below Android 8 no
            // notification is posted here.
            if(audioFiles == null || audioFiles.size() <=0) {
                standbySetupAsForeground("No Song");
            }else{
                showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
            }

        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        Logger.showToast(this, "AudioService onLowMemory", Toast.LENGTH_LONG);
        super.onLowMemory();
    }
    @Override
    public void onTrimMemory (int level) {
        Logger.showToast(this, "AudioService onTrimMemory", Toast.LENGTH_LONG);
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.showToast(this, "AudioService onConfigurationChanged", Toast.LENGTH_LONG);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // stopPlayback only rewinds the current player to 0. The foreground notification is then
        // removed before the task goes.
        stopPlayback();
        stopForeground(true);
        Logger.showToast(this, "AudioService onTaskRemoved", Toast.LENGTH_LONG);
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        Logger.showToast(this, "AudioService onDestroy", Toast.LENGTH_LONG);
        stopForeground(true);
        Logger.logInfo(TAG, "unregisterReceiver()");
        // Each receiver is unregistered once and its field nulled, so the null checks skip it on
        // any later pass.
        if(phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
        if(notificationReceiver != null){
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
        if(mediaReceiver != null){
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if(settingReceiver != null){
            unregisterReceiver(settingReceiver);
            settingReceiver = null;
        }
        if(headsetReceiver != null){
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        // The player's thread and the bass boost effect end with the service.
        if(player != null){
            // stop ends the player that prepareTrack or play started on its own thread. The bass
            // effect is released next, because it belongs to that player's session.
            player.stop();
            player = null;
        }
        releaseBassBoost();
        super.onDestroy();
    }

    // 재생 엔진의 이벤트 콜백
    OnProgressChangedListener playerListener = new OnProgressChangedListener() {
        @Override
        public void onExceptionThrown(String message) {
            // Engine errors are only logged; playback state and the notification are left
            // unchanged.
            Logger.logDebug(TAG, "onExceptionThrown() : " + message);
        }

        @Override
        public void onTrackEnd(int track) {
            // Called when the engine reaches the end of a track, and applies repeatMode to decide
            // what plays next.
            Logger.logInfo(TAG, "onTrackEnd() : " + String.valueOf(track));
            // When isLoopActive() holds, playback jumps to the loop start and resumes. The return
            // skips the repeat mode and the song-changed broadcast.
            if (isLoopActive()) {
                seekTo(getLoopStart());
                playCurrent();
                return;
            }
            // Mode 2 (One) rewinds the same player and starts it again, with no new player and no
            // index change.
            if (repeatMode == 2) {
                seekTo(0);
                player.start();
            } else if (repeatMode == 0) {
                // Mode 0 (No) stops after the last track in play order. For example, with 3 tracks
                // at index 2, playNext(false) wraps to index 0 and prepares it without starting.
                boolean isLastTrack;
                if (randomMode) {
                    // In shuffle, "last" means playIndex sits at the final position of
                    // randomOrder, not at the end of the list.
                    isLastTrack = randomOrder.indexOf(playIndex) >= randomOrder.size() - 1;
                } else {
                    isLastTrack = playIndex >= audioFiles.size() - 1;
                }
                // 마지막 곡이면 다음 곡을 준비만 하고 재생하지 않는다.
                if (isLastTrack) {
                    playNext(false);
                } else {
                    playNext(true);
                }
            } else if (repeatMode == 1) {
                // Mode 1 (All) always advances and keeps playing, wrapping from the last track to
                // the first.
                playNext(true);
            } else if (repeatMode == 3) {
                // Mode 3 (OneTime) rewinds the current track and refreshes the notification;
                // nothing here restarts playback.
                seekTo(0);
                showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
            }
            // Sent after every repeat mode so listeners reload the current track and its state.
            sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
        }

        @Override
        public void onProgressChanged(int track, double percentage, long position) {
            // Progress callbacks are only logged; position is read on demand through getPosition.
            Logger.logInfo(TAG, "onProgressChanged()");
        }
    };

    /** An object used by the Activity to bind to the service */
    private final IAudioService.Stub binder = new IAudioService.Stub() {
        @Override
        public void skipToPrevious() {
            // The new track starts only if one was playing, so a paused player stays paused after
            // skipping.
            playPrevious(AudioService.this.isPlaying());
        }
        @Override
        public void tempoUp() {
            // tempoInterval is read on each call so that a settings change takes effect. If
            // parsing fails, the previous tempoStep is kept.
            if(player != null){
                try {
                    Logger.logInfo(TAG, "prefkey_setting_tempo_interval : " + tempoInterval);
                    tempoStep = Float.valueOf(tempoInterval) / 100.0f;
                }catch(Exception e){
                    Logger.logDebug(TAG,"prefkey_setting_tempo_interval " + e.toString());
                }
                // The current tempo is rounded to two decimals before stepping. Locale.US makes
                // the decimal separator a dot, which Float.valueOf requires. For example, 1.0 with
                // "5" gives 1.05, and 2.98 gives 3.03, which setTempo clamps to 3.0.
                float original=Float.valueOf(String.format(Locale.US, "%.2f", player.getTempo()));
                float value = original + tempoStep;
                setTempo(value);
            }
        }
        @Override
        public void skipToNext() {
            playNext(AudioService.this.isPlaying());
        }
        @Override
        public void play(int id, long start, boolean isPlaying, float tempo, double pitch, String str){
        }
        @Override
        public void clearQueue() {
            Logger.logInfo(TAG, "clearPlaylist()");
            // Only the list is emptied; playIndex, randomOrder and the current player are left as
            // they were.
            audioFiles.clear();
        }
        @Override
        public boolean isPaused() {
            // Delegates to isIdle, so a player that is paused but not finished reports false here.
            return isIdle();
        }
        @Override
        public void stop() {
            // stopPlayback only rewinds to the start; the player is neither released nor paused by
            // it.
            stopPlayback();
        }
        @Override
        public void resume() {
        }
        @Override
        public void setLoopStart(long startMs) {
            AudioService.this.setLoopStart(startMs);
        }
        // Lowers the tempo by one tempoStep, with the same parsing and rounding as tempoUp.
        @Override
        public void tempoDown() {
            if(player != null){
                try {
                    Logger.logInfo(TAG, "prefkey_setting_tempo_interval : " + tempoInterval);
                    tempoStep = Float.valueOf(tempoInterval) / 100.0f;
                }catch(Exception e){
                    Logger.logDebug(TAG,"prefkey_setting_tempo_interval " + e.toString());
                }
                // For example, 0.12 minus 0.05 gives 0.07, which setTempo raises to the 0.1 floor.
                float original=Float.valueOf(String.format(Locale.US, "%.2f", player.getTempo()));
                float value = original - tempoStep;
                setTempo(value);
            }
        }
        @Override
        public void pitchUp() {
            if(player != null){
                // The pitch is rounded to one decimal before adding a semitone. For example, 35.6
                // becomes 36.6, and setPitch clamps that to 36.
                float original=Float.valueOf(String.format(Locale.US, "%.1f", player.getPitchSemi()));
                float value = original + 1.0f;
                setPitch(value);
            }
        }
        // Lowers pitch by 1.0 with the same rounding as pitchUp.
        @Override
        public void pitchDown() {
            if(player != null){
                float original=Float.valueOf(String.format(Locale.US, "%.1f", player.getPitchSemi()));
                float value = original - 1.0f;
                setPitch(value);
            }
        }
        @Override
        public void cycleRepeatMode() {
            AudioService.this.cycleRepeatMode();
        }
        @Override
        public boolean isRandomMode(){
            return randomMode;
        }
        @Override
        public void setRandomMode(boolean enabled) {
            // Enabling rebuilds randomOrder around the current playIndex; disabling only clears
            // the flag.
            AudioService.this.setRandomMode(enabled);
        }
        // Returns player.getSessionId(), the audio session id passed to setBassBoost. Needs a
        // player.
        @Override
        public int getAudioSessionId() {
            return player.getSessionId();
        }
        @Override
        public int getRepeatMode(){
            return repeatMode;
        }
        @Override
        public void setRepeatMode(int value) {
            // The value is reduced modulo 4, so for example 5 is stored as 1.
            AudioService.this.setRepeatMode(value);
        }
        @Override
        public void setBassBoostEnabled(boolean boosted){
            // Replaces the effect with a new one on the current player's session, which needs a
            // player to exist.
            setBassBoost(player.getSessionId(),boosted);
        }
        @Override
        public boolean isBassBoostEnabled(){
            // With no effect created yet, reports false instead of querying one.
            if(mBass == null){
                return false;
            }else{
                return mBass.getEnabled();
            }
        }
        @Override
        public List<Track> getQueue() {
            Logger.logInfo(TAG, "getAudioFileList()");
            // Returns the audioFiles field itself, not a copy.
            return audioFiles;
        }
        @Override
        public void addToQueue(List<Track> pathList) {
            Logger.logInfo(TAG, "addAudioFileList()");
            // Appends after any existing entries and logs the whole list. randomOrder is not
            // rebuilt here; setPlayIndex or setRandomMode does that.
            audioFiles.addAll(pathList);
            for(int i =0; i < audioFiles.size(); i++){
                Logger.logInfo(TAG, audioFiles.get(i).getFileFullPath());
            }
        }
        @Override
        public int getQueueIndex() {
            Logger.logInfo(TAG, "getPlayIndex()");
            return playIndex;
        }
        @Override
        public void setQueueIndex(int index){
            // playPath returns true in every case, so index is always stored.
            if(playPath(audioFiles.get(index).getFileFullPath(), true)) {
                playIndex = index;
            }
        }
        @Override
        public boolean prepareTrack(int index){
            // The index is stored only when preparing succeeds. In both cases prepareTrack has
            // already stopped the old player.
            if(AudioService.this.prepareTrack(index)){
                playIndex = index;
                return true;
            }else{
                return false;
            }

        }
        // Calls playCurrent, so this starts or resumes playback and refreshes the
        // notification.
        @Override
        public boolean play(){
            return playCurrent();
        }
        @Override
        public boolean isLooping(){
            // True while the engine reports loop points active, which makes track end and the prev
            // button jump to the loop start.
            return isLoopActive();
        }
        @Override
        public float getTempo(){
            return AudioService.this.getTempo();
        }
        @Override
        public float getPitch(){
            return AudioService.this.getPitch();
        }
        @Override
        public long getDuration(){
            return AudioService.this.getDuration();
        }
        @Override
        public long getPosition(){
            return AudioService.this.getPosition();
        }
        // Returns loop start A.
        @Override
        public long getLoopStart(){
            return AudioService.this.getLoopStart();
        }
        // Returns loop end B.
        @Override
        public long getLoopEnd(){
            return AudioService.this.getLoopEnd();
        }
        @Override
        public void pause(){
            pausePlayback();
        }
        @Override
        public void setLoopEnd(long endMs){
            AudioService.this.setLoopEnd(endMs);
        }
        @Override
        public void seekTo(long startMs){
            // Positions that are negative or at or beyond the duration are ignored.
            AudioService.this.seekTo(startMs);
        }
        @Override
        public void setPitch(float pitch){
            // The service clamps the value to [-36, 36] semitones.
            AudioService.this.setPitch(pitch);
        }
        @Override
        public void setTempo(float tempo){
            // The service clamps the value to [0.1, 3.0].
            AudioService.this.setTempo(tempo);
        }
        @Override
        public void setLoopRange(long start, long end){
            // Sets both loop points on the current player in one call; without a player nothing
            // happens.
            AudioService.this.setLoopRange(start,end);
        }

        // Sets playIndex without preparing a track. With shuffle on, the order is built again
        // from it, since the queue set before it may be another list.
        @Override
        public void setPlayIndex(int index) {
            Logger.logInfo(TAG, "setPlayIndex()");
            playIndex = index;
            setRandomMode(randomMode);
        }
        @Override
        public void resetLoop(){
            // Clears both loop points, so later track ends follow repeatMode again.
            AudioService.this.resetLoop();
        }
        @Override
        public boolean isPlaying(){
            return AudioService.this.isPlaying();
        }

    };

    private boolean playPath(String path, boolean isReader) {
        // Resumes a paused player or creates one through play(), then titles the notification from
        // path. It returns true even when play() fails.
        play();
        showNotification(TimeFormatter.getTitle(path));

        return true;
    }

    // player
    private void createNotificationChannel() {
        // The channel id here must match the one both notification methods pass to
        // NotificationCompat.Builder, or the notification has no channel on Android 8 and later.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(
                "com.zendera.tcaudio.notification",
                "tc.audio player",
                NotificationManager.IMPORTANCE_LOW
        );

        // IMPORTANCE_LOW keeps the notification silent, so track changes do not make a sound.
        notificationChannel.setDescription("notificaiton from tc.audio foreground service");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setShowBadge(false);
        if(notificationManager != null){
            // Called before every notification. Repeating the call with the same id reuses the
            // existing channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Builds the notification used while the queue is empty. It has no prev, play or next buttons,
     * only the launch action on the image and title and the app-kill button.
     */
    void standbySetupAsForeground(String title) {
        Logger.logInfo(TAG, "title -> standbySetupAsForeground : " + title);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // MainActivity can read this extra to tell that it was opened from the service's
        // notification.
        notificationIntent.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioService");
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new copy on
        // top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Android 12 이상에서는 PendingIntent 에 FLAG_IMMUTABLE 또는 FLAG_MUTABLE 을 지정해야 한다.
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 100 and the FLAG_UPDATE_CURRENT flag match showNotification, so both
            // methods update one shared launch PendingIntent.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // PhoneStateReceiver handles this action, so tapping the button kills the whole process.
        Intent allKillToService = new Intent("com.zendera.tcaudio.intent.action.appAllKill");
        PendingIntent allKillBtnAction;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            allKillBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 104, allKillToService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            allKillBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 104, allKillToService, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_layout_remoteview);
        remoteViews.setImageViewResource(R.id.noti_layout_thumb_img, R.drawable.ic_launcher);

        // click -> notification launch activity
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_thumb_img, pendingIntent);
        remoteViews.setTextViewText(R.id.noti_layout_title_txt, title);
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_title_txt, pendingIntent);

        remoteViews.setOnClickPendingIntent(R.id.noti_layout_allkill_imgbtn, allKillBtnAction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.zendera.tcaudio.notification");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContent(remoteViews);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.ic_stat_tcaudio_trans_logo);
        builder.setAutoCancel(true);
        // Uses the same id, 2046, as showNotification, so the full notification later replaces
        // this one in place.
        startForeground(2046, builder.build());
    }

    /**
     * Rebuilds the whole notification on each call, because its contents are fixed when it is
     * built. Callers change the playback state first and then call this to show it.
     */
    void showNotification(String title) {
        Logger.logInfo(TAG, "title -> setUpAsForeground : " + title);

        Intent appLaunchIntent = new Intent(getApplicationContext(), MainActivity.class);
        appLaunchIntent.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.AudioService");
        appLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent preBtnIntent = new Intent("com.zendera.tcaudio.intent.from.noti.prev");
        Intent playBtnIntent = new Intent("com.zendera.tcaudio.intent.from.noti.play");
        Intent nextBtnIntent = new Intent("com.zendera.tcaudio.intent.from.noti.next");
        Intent allKillToService = new Intent("com.zendera.tcaudio.intent.action.appAllKill");

        // Android 12 이상에서는 PendingIntent 에 FLAG_IMMUTABLE 또는 FLAG_MUTABLE 을 지정해야 한다.
        PendingIntent appLaunchBtnAction;
        PendingIntent preBtnAction;
        PendingIntent playBtnAction;
        PendingIntent nextBtnAction;
        PendingIntent allKillBtnAction;
        // Each button has its own request code (100 to 104), so FLAG_UPDATE_CURRENT updates that
        // button's PendingIntent and leaves the others alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appLaunchBtnAction = PendingIntent.getActivity(getApplicationContext(), 100, appLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            preBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 101, preBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            playBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 103, playBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nextBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 102, nextBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            allKillBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 104, allKillToService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            appLaunchBtnAction = PendingIntent.getActivity(getApplicationContext(), 100, appLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            preBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 101, preBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            playBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 103, playBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nextBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 102, nextBtnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            allKillBtnAction = PendingIntent.getBroadcast(getApplicationContext(), 104, allKillToService, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_layout_remoteview);
        remoteViews.setImageViewResource(R.id.noti_layout_thumb_img, R.drawable.ic_launcher);

        // click -> notification launch activity
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_thumb_img, appLaunchBtnAction);
        remoteViews.setTextViewText(R.id.noti_layout_title_txt, title);
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_title_txt, appLaunchBtnAction);

        remoteViews.setImageViewResource(R.id.noti_layout_prev_imgbtn, R.drawable.ic_skipprev_black_24dp);
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_prev_imgbtn, preBtnAction);
        // The icon reflects isPlaying at the moment of building, so a pause shows the play icon
        // and playback shows the pause icon.
        remoteViews.setImageViewResource(R.id.noti_layout_play_pause_imgbtn, isPlaying() ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_play_pause_imgbtn, playBtnAction);
        remoteViews.setImageViewResource(R.id.noti_layout_next_imgbtn, R.drawable.ic_skipnext_black_24dp);
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_next_imgbtn, nextBtnAction);
        remoteViews.setOnClickPendingIntent(R.id.noti_layout_allkill_imgbtn, allKillBtnAction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.zendera.tcaudio.notification");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContent(remoteViews);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.drawable.ic_stat_tcaudio_trans_logo);
        builder.setAutoCancel(true);
        // Posting with id 2046 again replaces the previous notification rather than adding
        // another.
        startForeground(2046, builder.build());
    }

    /**
     * Broadcast Receiver to get the Android phone state. If the phone starts
     * ringing the player pauses, and resumes once the phone is idle again.
     * Also shuts the app down on the app-kill action.
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    class PhoneStateReceiver extends BroadcastReceiver {
        /**
         * Set only when ringing interrupts active playback, so IDLE resumes only in that case.
         * OFFHOOK leaves the flag alone: RINGING while playing pauses, OFFHOOK does nothing, and
         * IDLE after the call resumes. A call that rings while paused sets nothing, so IDLE does
         * not start playback.
         */
        boolean wasRinging = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(TAG, "onReceive : " + intent.getAction());
            if (context != null && intent != null) {
                if("com.zendera.tcaudio.intent.action.appAllKill".equals(intent.getAction())){
                    // shutdown stops the service and kills the process, so nothing after it in
                    // this receiver runs.
                    shutdown();
                }else {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    intent.getExtras();
                    Logger.logInfo(TAG, "onReceive : " + state);
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        if (!isPlaying()) {
                            return;
                        }
                        wasRinging = true;
                        pausePlayback();
                        // Tells listeners that the playback state changed so they can update their
                        // controls.
                        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // A call was answered so do nothing
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        // No longer ringing. Start the player again.
                        if (!wasRinging) {
                            return;
                        }
                        wasRinging = false;
                        // playCurrent resumes the paused player and refreshes the notification
                        // icon.
                        playCurrent();
                        sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                    }
                }
            }
        }
    }// PhoneStateReceiver Class End

    /**
     * Handles the three notification buttons. Each branch ends with a broadcast so other listeners
     * reload their state.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(TAG, "onReceive : " + intent.getAction());
            if(context != null && intent != null) {
                // Toggles playback: a playing player pauses, and anything else goes through
                // playCurrent, which resumes a paused player or creates one.
                if ("com.zendera.tcaudio.intent.from.noti.play".equals(intent.getAction())) {
                    /**
                     * Play Trigger from Notification Control
                     */
                    if (isPlaying()) {
                        pausePlayback();
                    } else {
                        playCurrent();
                    }
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                } else if ("com.zendera.tcaudio.intent.from.noti.prev".equals(intent.getAction())) {
                    // When isLoopActive() holds, prev jumps to the loop start and plays instead
                    // of changing track.
                    if (isLoopActive()) {
                        seekTo(getLoopStart());
                        playCurrent();
                    } else {
                        playPrevious(isPlaying());
                    }
                    // Sent even when prev only jumped within the loop and the track did not
                    // change.
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                } else if ("com.zendera.tcaudio.intent.from.noti.next".equals(intent.getAction())) {
                    // The next track starts only if one was playing. resetLoop runs after
                    // playNext, so it acts on the newly prepared player.
                    playNext(isPlaying());
                    resetLoop();
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                }
            }
        }
    };

    // refresh action /sdcard data mount/umount actions
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context != null && intent != null) {
                Logger.logInfo(TAG, "onReceive : " + intent.getAction());
                // Removes queue entries whose files no longer exist, keeps playIndex on a valid
                // entry and then refreshes the notification.
                if ("com.zendera.tcaudio.intent.action.refresh.filelist".equals(intent.getAction())) {
                    Logger.logInfo(TAG, "refresh by user");
                    boolean currentRemoved = false;
                    for (int i = 0; i < audioFiles.size(); i++) {
                        try {
                            Track track = audioFiles.get(i);
                            // 파일이 더 이상 없으면 리스트에서 지운다.
                            if (!ImageLoader.fileExists(track.getFileFullPath())) {
                                Logger.logDebug(TAG, "no file : " + track.getFileFullPath());
                                // Removing shifts the later items left by one, which is why
                                // playIndex and i are adjusted below.
                                audioFiles.remove(track);
                                // Keeps playIndex on the same track after a removal. For example,
                                // playIndex 3 with item 1 removed becomes 2. If the current item
                                // goes, playIndex moves to the one before it, and that track is
                                // prepared below. At playIndex 0 the index stays, and the track
                                // that moves into slot 0 is prepared.
                                if (playIndex > i) {
                                    playIndex = playIndex - 1;
                                } else if (playIndex == i) {
                                    // 현재 선곡된 곡이 삭제되었다.
                                    if (playIndex > 0) {
                                        playIndex = playIndex - 1;
                                    }
                                    currentRemoved = true;
                                }
                                // Steps i back so that the next pass checks the item that moved
                                // into slot i. For example, with [a, b, c], playIndex 1 and b
                                // missing, playIndex becomes 0 and i goes back to 0, so c is
                                // checked next at i = 1.
                                i--;
                                // With shuffle on, the order is built again for the shorter list.
                                setRandomMode(randomMode);
                            }
                        } catch (Exception e) {
                            // An error on one entry is logged and the loop continues with the
                            // next.
                            Logger.logDebug(TAG, "refresh Exception : " + e.toString());
                        }
                    }
                    if (audioFiles != null && audioFiles.size() > 0) {
                        if(currentRemoved) {
                            // prepareTrack does not start playback, so a removed current track
                            // leaves a new, stopped player on the replacement.
                            prepareTrack(playIndex);
                        }
                        showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
                    } else {
                        // With nothing left, the player is rewound and the foreground notification
                        // removed; the service itself keeps running.
                        stopPlayback();
                        stopForeground(true);
                    }
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.song.changed"));
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                    // Each media removal action sends the app-kill broadcast and then kills this
                    // process straight away.
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill"));
                    shutdown();
                } else if (Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill"));
                    shutdown();
                } else if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill"));
                    shutdown();
                } else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                    sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.appAllKill"));
                    shutdown();
                }
            }
        }
    };

    BroadcastReceiver settingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context != null && intent != null) {
                Logger.logInfo(TAG, "onReceive : " + intent.getAction());
                if ("com.zendera.tcaudio.intent.from.setting.tempo.interval".equals(intent.getAction())) {
                    tempoInterval = intent.getStringExtra("com.zendera.tcaudio.intent.key.tempo.interval");
                    if(tempoInterval == null || !(tempoInterval.equalsIgnoreCase("5") || tempoInterval.equalsIgnoreCase("10"))){
                        // Any missing or unexpected value falls back to "5", so tempoUp and
                        // tempoDown always parse a 5 or 10 percent step.
                        tempoInterval = "5";
                    }
                    Logger.logInfo(TAG, "tempo interval changed to " + tempoInterval + " %");
                    // Update Tempo
                    setTempo(1.0f);
                } else if ("com.zendera.tcaudio.intent.from.setting.pitch.keeping".equals(intent.getAction())) {
                    String pitchKeep = intent.getStringExtra("com.zendera.tcaudio.intent.key.pitch.keeping");
                    // keepPitch is true only when the extra matches SettingActivity.pitchKeepingOnValue,
                    // ignoring case. A missing extra turns it off.
                    if(pitchKeep != null && pitchKeep.equalsIgnoreCase(SettingActivity.pitchKeepingOnValue)){
                        keepPitch = true;
                    }else{
                        keepPitch = false;
                    }
                    Logger.logInfo(TAG, "pitch keep : " + keepPitch);
                } else if ("com.zendera.tcaudio.intent.from.setting.tempo.keeping".equals(intent.getAction())) {
                    String tempoKeep = intent.getStringExtra("com.zendera.tcaudio.intent.key.tempo.keeping");
                    // keepTempo follows the same rule with SettingActivity.tempoKeepingOnValue.
                    if(tempoKeep != null && tempoKeep.equalsIgnoreCase(SettingActivity.tempoKeepingOnValue)){
                        keepTempo = true;
                    }else{
                        keepTempo = false;
                    }
                    Logger.logInfo(TAG, "tempo keep : " + keepTempo);
                } else if ("com.zendera.tcaudio.intent.from.setting.smartpause.checking".equals(intent.getAction())) {
                    // A missing extra counts as on, which matches the preference default.
                    smartPause = intent.getBooleanExtra("com.zendera.tcaudio.intent.key.smartpause.checking", true);
                    Logger.logInfo(TAG, "smart pause check: " + smartPause);
                } else if ("com.zendera.tcaudio.intent.from.setting.screenon.checking".equals(intent.getAction())) {
                    // nothing to do here
                }
            }
        }
    };

    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(context != null && intent != null) {
                Logger.logInfo(TAG, "onReceive : " + intent.getAction());
                // ACTION_HEADSET_PLUG is a sticky broadcast, so this also fires right after
                // registration with the current state. Only unplugging (state 0) pauses when
                // smartPause is on.
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
                    try {
                        // getIntExtra defaults to 0, so a plug intent without a state extra is
                        // treated as an unplug.
                        if (smartPause && intent.getIntExtra("state", 0) == 0) {
                            if (isPlaying()) {
                                pausePlayback();
                                // Sent only when a pause actually happened, so listeners can show
                                // the paused state.
                                sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
                            }
                        }
                    } catch (Exception e) {
                        Logger.logDebug(TAG, "prefkey_setting_check_smartpause " + e.toString());
                    }
                }
            }
        }
    };

    /**
     * True with no player or a finished one; a paused track still counts as not idle.
     */
    public boolean isIdle() {
        if (player == null) {
            return true;
        }
        return player.isFinished();
    }
    /**
     * Without a player, no loop is active, so track end and prev fall back to their normal
     * behaviour.
     */
    public boolean isLoopActive() {
        if(player != null) {
            return player.isLooping();
        }else{
            return false;
        }
    }
    /**
     * Playing means a player exists that is neither paused nor finished.
     */
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        if(player.isPaused()) {
            return false;
        }else{
            return !player.isFinished();
        }
    }

    /**
     * Replaces the player for index: it rewinds and stops the old one, then builds a new one with
     * the kept tempo and pitch, the listener and a bass effect for the new session, and runs it on
     * a new thread. It never calls player.start, so callers that want sound call it afterwards, as
     * playNext does. It returns false if the file could not be opened.
     */
    private boolean prepareTrack(int index){
        if(player != null){
            // Rewinds before stopping. The old player is dropped right away, so later calls act
            // only on the new one.
            seekTo(0);
            player.stop();
            player = null;
        }
        float tempoKeep;
        float pitchKeep;

        try {
            // Prepares a Looper only if the calling thread has none, since preparing twice throws.
            // Any failure is logged and creation goes on.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            Logger.logDebug(TAG, "Looper.prepare() -> " + e.toString());
        }

        // If keepTempo is off the new track starts at 1.0; if keepPitch is off it starts at 0.0,
        // while the static fields keep their last values.
        if(keepTempo) {
            tempoKeep = tempo;
        }else{
            tempoKeep = 1.0f;
        }
        if(keepPitch) {
            pitchKeep = pitch;
        }else{
            pitchKeep = 0.0f;
        }
        try {
            player = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0, audioFiles.get(index).getFileFullPath(), tempoKeep, pitchKeep);
            player.setOnProgressChangedListener(playerListener);
            // An effect is bound to one audio session, so a new effect is made for this player
            // with the previous enabled state, or disabled if none existed.
            if(mBass != null){
                setBassBoost(player.getSessionId(), mBass.getEnabled());
            }else{
                setBassBoost(player.getSessionId(), false);
            }
            // The player's run loop works on its own thread and must be running before
            // player.start can produce sound.
            new Thread(player).start();
            return true;
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            Logger.logDebug(TAG, "readyForNewPlay() : file format error -> " + iae.toString() + "(지원하지 않는 형식입니다)");
            // On any failure player stays null, so later calls that need a player skip their work.
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Logger.logDebug(TAG, "readyForNewPlay() -> " + ioe.toString());
            return false;
        } catch (Exception defEx) {
            Logger.logDebug(TAG, "readyForNewPlay() -> " + defEx.toString());
            return false;
        }
    }
    private void releaseBassBoost() {
        // Releases the effect's native resources before the reference is dropped.
        if(mBass != null){
            mBass.release();
            mBass = null;
        }
    }
    /**
     * Always replaces the previous effect. If creating the new one throws, the old one is already
     * released and mBass stays null, so isBassBoostEnabled reports false.
     */
    public void setBassBoost(int audioSessionID, boolean enabled){
        try {
            Logger.logInfo(TAG, "audioSessionId : " + audioSessionID);
            releaseBassBoost();
            // Priority 0 with the player's session id attaches the effect to that player's output
            // only.
            mBass = new BassBoost(0, audioSessionID);
            if(mBass != null){
                if(enabled) {
                    mBass.setEnabled(true);
                    BassBoost.Settings bassValue = mBass.getProperties();
                    // Copies the current settings through their string form, then changes only the
                    // strength. 1000 is the top of BassBoost's 0 to 1000 strength range.
                    BassBoost.Settings bassSetting = new BassBoost.Settings(bassValue.toString());
                    bassSetting.strength = 1000;
                    mBass.setProperties(bassSetting);
                }else{
                    BassBoost.Settings bassValue = mBass.getProperties();
                    BassBoost.Settings bassSetting = new BassBoost.Settings(bassValue.toString());
                    // Disabling first sets the strength to 0 and then turns the effect off.
                    bassSetting.strength = 0;
                    mBass.setProperties(bassSetting);
                    mBass.setEnabled(false);
                }
                Logger.logInfo(TAG, "BassBoost.getEnabled() : " + ((mBass.getEnabled())? "TRUE" : "FALSE"));
                // The strength is read only for the log, and only when the device supports setting
                // it.
                if(mBass.getStrengthSupported()) {
                    short strength = mBass.getRoundedStrength();
                    Logger.logInfo(TAG, "bass boost strength : " + strength);
                }

            }else{
                Logger.logDebug(TAG, "BassBoost is null");
            }
        }catch(Exception e){
            Logger.logDebug(TAG, "setBassBoost() : " + e.toString());
        }
    }
    public void setLoopStart(long value){
        if (player != null) {
            // Without a player the value is dropped; loop points live only in the player.
            player.setLoopStart(value);
        }
    }
    public void resetLoop(){
        if(player != null) {
            player.clearLoopPoints();
        }
    }
    /**
     * Clamps to three octaves each way; for example, 40 becomes 36 and -50 becomes -36. The stored
     * value is what the next player starts from while keepPitch is on.
     */
    public void setPitch(float pitch_) {
        if(player != null) {
            // MAX +/-3 Oct
            if(pitch_ <= -36.0f){
                pitch = -36.0f;
            }else if(pitch_ >= 36.0f){
                pitch = 36.0f;
            }else{
                pitch = pitch_;
            }
            player.setPitchSemi(pitch);
        }
    }
    /**
     * Clamps to [0.1, 3.0]; for example, 3.2 becomes 3.0 and 0.05 becomes 0.1. The stored value is
     * what the next player starts from while keepTempo is on.
     */
    public void setTempo(float tempo_) {
        if(player != null) {
            if(tempo_ <= 0.1f){
                tempo = 0.1f;
            }else if(tempo_ >= 3.0f){
                tempo = 3.0f;
            }else{
                tempo = tempo_;
            }
            player.setTempo(tempo);
        }
    }
    /**
     * Without a player, reports the neutral 1.0 rather than the last stored tempo.
     */
    public float getTempo(){
        if(player != null) {
            return player.getTempo();
        }else{
            return 1.0f;
        }
    }
    /**
     * Without a player, reports 0.0 semitones rather than the last stored pitch.
     */
    public float getPitch(){
        if(player != null) {
            return player.getPitchSemi();
        }else{
            return 0.0f;
        }
    }
    /**
     * Without a player, reports 0 for both position and duration.
     */
    public long getPosition(){
        if(player != null){
            return player.getPlayedDuration();
        }else{
            return 0;
        }
    }
    public long getDuration(){
        if(player != null){
            return player.getDuration();
        }else{
            return 0;
        }
    }
    public long getLoopEnd(){
        if (player != null) {
            return player.getLoopEnd();
        } else {
            // Long.MIN_VALUE without a player. seekTo rejects negatives, so seekTo(getLoopStart())
            // does nothing then.
            return Long.MIN_VALUE;
        }
    }
    public long getLoopStart(){
        if (player != null) {
            return player.getLoopStart();
        } else {
            // Returns the same Long.MIN_VALUE as getLoopEnd when there is no player.
            return Long.MIN_VALUE;
        }
    }
    public void seekToStart(){
        if(player != null){
            // Seeks straight to 0 without the duration check that seekTo applies.
            player.seekTo(0,true);
        }
    }
    public void seekTo(long positionUs){
        if(player != null){
            // Only positions in [0, duration) are applied. With a duration of 0, even position 0
            // is ignored.
            if(positionUs >= 0 && positionUs < getDuration()){
                player.seekTo(positionUs, true);
            }
        }
    }
    public void setLoopRange(long start, long end){
        if (player != null) {
            player.setLoopStart(start);
            // The start is set before the end on the same player, with no ordering check between
            // the two values.
            player.setLoopEnd(end);
        }
    }
    public void setLoopEnd(long value){
        if (player != null) {
            player.setLoopEnd(value);
        }
    }
    /**
     * Advances in list order or in randomOrder, wrapping round. With 5 tracks, index 4 goes to 0.
     * With randomOrder [2,0,3,1] and playIndex 1, the next is 2. Returns true and refreshes the
     * notification, even if preparing failed; an empty list returns false and keeps the player.
     */
    public boolean playNext(boolean start) {
        if(audioFiles.isEmpty()){
            return false;
        }
        if(randomMode){
            // If playIndex is not in randomOrder, indexOf gives -1, which becomes 0, so the first
            // shuffled entry plays next.
            int rdmTail = randomOrder.indexOf(playIndex);
            rdmTail = rdmTail + 1;
            if(rdmTail >= randomOrder.size()){
                rdmTail = 0;
            }
            playIndex = randomOrder.get(rdmTail);
        }else {
            playIndex = playIndex + 1;
            if (playIndex >= audioFiles.size()) {
                playIndex = 0;
            }
        }
        boolean result = prepareTrack(playIndex);
        // Starts only when asked and when preparing succeeded; a failed prepare leaves no player
        // to start.
        if (result && start) {
            try {
                player.start();
            } catch (Exception e) {
                Logger.logDebug(TAG, "mPlayer.start() -> " + e.toString());
            }
        }
        // The title always comes from the new playIndex, even if that track could not be prepared.
        showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
        return true;
    }
    /**
     * Steps back one entry with wraparound, so index 0 of 5 goes to 4. At a position of 3000000 or
     * more, the index is kept and the current track is prepared again. An empty list returns false
     * and keeps the player.
     */
    public boolean playPrevious(boolean start) {
        if(audioFiles.isEmpty()){
            return false;
        }
        if(randomMode){
            int rdmTail = randomOrder.indexOf(playIndex);
            // 재생이 많이 진행되었으면 이전 곡이 아니라 현재 곡을 처음부터 다시 준비한다.
            if(getPosition() < 3000000L){
                rdmTail = rdmTail - 1;
                if(rdmTail < 0){
                    rdmTail = randomOrder.size() - 1;
                }
            }
            playIndex = randomOrder.get(rdmTail);
        }else {
            // At position 3000000 or more, the index is kept and only the current track is
            // prepared again from its start.
            if(getPosition() < 3000000L){
                playIndex = playIndex - 1;
                if (playIndex <= -1) {
                    playIndex = audioFiles.size() - 1;
                }
            }
        }
        boolean result = prepareTrack(playIndex);
        // Starts only when asked and when preparing succeeded, which matches playNext.
        if (result && start) {
            try {
                player.start();
            } catch (Exception e) {
                Logger.logDebug(TAG, "mPlayer.start() -> " + e.toString());
            }
        }
        showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
        return true;
    }
    /**
     * Needs a non-empty queue, because the notification title reads audioFiles.get(playIndex).
     */
    public void pausePlayback() {
        pausePlayer();
        showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
    }
    /**
     * Returns play()'s result; the notification is refreshed either way so that the button icon
     * matches the state.
     */
    public boolean playCurrent() {
        boolean state = play();
        showNotification(TimeFormatter.getTitle(audioFiles.get(playIndex).getFileFullPath()));
        return state;
    }
    public void stopPlayback() {
        // Only rewinds; the player is not paused or released, and stays in whatever state it was.
        seekToStart();
    }
    public void shutdown(){
        Logger.logInfo(TAG, "shutdown()");
        // killProcess ends the whole process, so every component of the app running in it ends
        // along with this service.
        stopSelf();
        Process.killProcess(Process.myPid());
    }
    public void pausePlayer() {
        if (player != null) {
            player.pause();
        }
    }
    /**
     * A paused player is resumed. A player that is playing or finished is left as it is, and true
     * is still returned. With no player, one is built as in prepareTrack and started. Any
     * exception returns false.
     */
    public boolean play() {
        try {
            Logger.logInfo(TAG, "nPlay() -> " + audioFiles.get(playIndex).getFileFullPath());
            if(player != null){
                if(player.isPaused()) {
                    Logger.logInfo(TAG, "nPlay() -> isPaused()");
                    player.start();
                }else{
                    Logger.logInfo(TAG, "nPlay() -> !isPaused()");
                }
            }else{
                Logger.logInfo(TAG, "nPlay() -> mPlayer == null");
                try {
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                } catch (Exception e) {
                    Logger.logDebug(TAG, "nPlay() -> Looper.prepare() -> " + e.toString());
                }
                float tempoKeep;
                float pitchKeep;
                // Applies the same keep rules as prepareTrack, so both creation paths start a
                // track with the same tempo and pitch.
                if(keepTempo) {
                    tempoKeep = tempo;
                }else{
                    tempoKeep = 1.0f;
                }
                if(keepPitch) {
                    pitchKeep = pitch;
                }else{
                    pitchKeep = 0.0f;
                }
                player = new com.smp.soundtouchandroid.SoundStreamAudioPlayer(0, audioFiles.get(playIndex).getFileFullPath(), tempoKeep, pitchKeep);
                if(mBass != null){
                    setBassBoost(player.getSessionId(), mBass.getEnabled());
                }else{
                    setBassBoost(player.getSessionId(), false);
                }
                player.setOnProgressChangedListener(playerListener);
                new Thread(player).start();
                // Unlike prepareTrack, this path starts playback immediately after the thread
                // starts.
                player.start();
            }

            return true;
        } catch (Exception e) {
            Logger.logDebug(TAG, "nPlay() -> " + e.toString());
            return false;
        }
    }

    /**
     * Cycles 0 to 3 and back to 0; for example, 3 becomes 4 % 4 = 0.
     */
    public void cycleRepeatMode(){
        repeatMode++;
        repeatMode = repeatMode % REPEAT_MODES.length;
    }
    public void setRepeatMode(int state) {
        repeatMode = state;
        repeatMode = repeatMode % REPEAT_MODES.length;
    }
    /**
     * When enabled with a non-empty list, rebuilds randomOrder as a permutation of every list
     * index with the current track first. For example, playIndex 2 of 4 tracks gives [2, x, y, z],
     * where x, y, z are 0, 1, 3 shuffled. Disabling, or enabling with an empty list, only sets the
     * flag and leaves randomOrder as it was.
     */
    public void setRandomMode(boolean state){
        // The flag is set first, so disabling takes effect even though randomOrder is left as it
        // was.
        randomMode = state;

        if(state == true && audioFiles.size() > 0){
            ArrayList<Integer> tmpTable = new ArrayList<>();
            // 1. create table
            for(int i=0; i < audioFiles.size(); i++){
                tmpTable.add(i);
            }
            // 현재 곡을 맨 앞에 두고 나머지를 섞는다.
            randomOrder = new ArrayList<>();
            randomOrder.add(playIndex);
            // playIndex is an int, so this removes by position, not by value. Since tmpTable[i] ==
            // i, the position equals the track index, and the current track leaves the pool.
            tmpTable.remove(playIndex);
            // Seeded from the current time, so each rebuild gives a different order.
            Random rand = new Random(System.currentTimeMillis());
            int tblsize = tmpTable.size();
            while(tblsize > 0){
                // nextInt(tblsize--) draws from [0, tblsize) before shrinking the count, and the
                // pick is removed from the pool, so no index repeats. For example, pool [0, 1, 3]
                // with a draw of 1 adds 1 and leaves [0, 3] for a draw from [0, 2). nextInt with a
                // bound is never negative, so Math.abs leaves the value unchanged.
                int index = Math.abs(rand.nextInt(tblsize --));
                randomOrder.add(tmpTable.get(index));
                tmpTable.remove(index);
            }
            // Logs the finished order, one entry per queue index.
            for(int i=0; i < randomOrder.size(); i++){
                Logger.logInfo(TAG, "mRandomTable[" + String.valueOf(i) + "] : " + String.valueOf(randomOrder.get(i)));
            }
        }
    }

}
