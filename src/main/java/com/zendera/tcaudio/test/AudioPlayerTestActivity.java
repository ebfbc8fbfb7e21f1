/*
 * Test player screen that controls an audio service through its IAudioService binder and shows the
 * service's state. Each control calls the service and then sends the refresh broadcast.
 * playerReceiver answers by re-reading position, duration, repeat, shuffle, bass boost, loop
 * points, queue and favorite tag, and redraws the whole screen. While the service reports playing,
 * progressHandler message 1 moves the seek bar every 200 ms, and message 2 repeats the rewind or
 * fast-forward step while those buttons are held. onCreate registers the receiver and starts and
 * binds the service, and onDestroy releases both.
 */
package com.zendera.tcaudio.test;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendera.tcaudio.IAudioService;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.activity.BaseActivity;
import com.zendera.tcaudio.customview.MySectionSeekBar;
import com.zendera.tcaudio.database.FavoriteDatabase;
import com.zendera.tcaudio.model.Track;
import com.zendera.tcaudio.service.AudioService;
import com.zendera.tcaudio.util.AlbumArtUtil;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;
import com.zendera.tcaudio.util.StorageUtil;
import com.zendera.tcaudio.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayerTestActivity extends BaseActivity {

	private static String TAG = AudioPlayerTestActivity.class.getSimpleName();
	/**
	 * Holds the service's repeat mode, where 0, 1 and 2 are drawn as REPEAT OFF, ALL and ONE. It
	 * is read back from the service after each repeat press and on every full redraw, and the
	 * repeat-changed broadcast only redraws from this copy.
	 */
	private int repeatType = 0;

	/**
	 * The adapter is given this same list instance, so the receiver clears and refills it in place
	 * and then calls notifyDataSetChanged; replacing the list object would leave the adapter on
	 * the old one.
	 */
	private ArrayList<Track> audioItems;
	/**
	 * The queue entry at the service's current index, picked on each full redraw. The favorite tag
	 * buttons write their tag to this track, so it is null until the first redraw after the
	 * service connects.
	 */
	private Track currentItem;

	private Button backButton;
	private Button playlistButton;
	private ListView playlistView;

	private Context context;
	private Intent intent;

	private PlaylistAdapter listAdapter;
	/**
	 * Step in microseconds: 3000000 us is 3 s per step. The touch listeners read
	 * this field directly, so changing it at runtime changes their single-tap step.
	 */
	public static int SEEK_STEP_MICROS = 3000000;

	/**
	 * Marker taken from the launching intent. The receiver acts on it at most once, because it
	 * always nulls the field after the check. onPause also clears it, so returning to the screen
	 * does not restart the track.
	 */
	private String fromWhere;

	/**
	 * The touch listeners set these flags, and message 2 reads them. An ACTION_DOWN on one button
	 * clears the other flag, and ACTION_UP or ACTION_CANCEL clears the button's own flag, which
	 * ends the repeat chain.
	 */
	boolean rewinding;
	boolean fastForwarding;

	/**
	 * A new 0-to-1 alpha animation is built each time a panel opens, with 250 ms for the playlist
	 * and 200 ms for the tag list.
	 */
	public Animation fadeAnimation;

	//Toast
	public static Toast sharedToast = null;

	//UI Components
	private MySectionSeekBar playbackSeekBar;

	private ToggleButton shuffleToggle;
	private Button repeatButton;

	private Button prevButton;
	private Button nextButton;
	private Button playPauseButton;
	private Button stopButton;

	private Button rewButton;
	private Button ffButton;
	private Button loopButton;

	private Button speedDownButton;
	private Button speedUpButton;
	private ToggleButton bassBoostToggle;

	private TextView titleText;
	private ImageView albumArtView;
	private ImageButton favorButton;
	private LinearLayout favorListLayout;
	private Button favorCancelButton;
	private ImageButton[] favorTagButtons = new ImageButton[5];

	private TextView durationText;
	private TextView playedDurationText;

	//Volume
	private AudioManager audioManager;
	private SeekBar volumeSeekBar;
	private int maxVolume;
	private int currentVolume;

	// seek
	private boolean seekTracking = false;
	/**
	 * Copied from SEEK_STEP_MICROS when the activity is built. Changing the static field later does
	 * not affect the repeating step in message 2.
	 */
	public final int seekStepMicros = SEEK_STEP_MICROS;

	/**
	 * On connect, the binder is wrapped as the service proxy and a refresh is broadcast, so the
	 * first full redraw happens as soon as calls can reach the service. On disconnect, the proxy
	 * is dropped and the ready flag cleared so that the receiver stops calling it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.logInfo(TAG, "onServiceConnected() with " + name.getShortClassName());
			appState = IAudioService.Stub.asInterface(service);
			ready = true;
			sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logInfo(TAG, "onServiceDisconnected() with " + name.getShortClassName());
			appState = null;
			ready = false;
		}
	};

	/**
	 * Builds a short toast centred on screen with a custom inflated view instead of the default
	 * text toast.
	 */
	public Toast makeToast(Context context, String toastText){

		Toast toast = new Toast(context);

		toast.setGravity(Gravity.CENTER, 0, 0);

		toast.setDuration(Toast.LENGTH_SHORT);

		toast.setView(inflateToastView(toastText));

		return toast;
	}

	/**
	 * Must run after setContentView, because findViewById needs the inflated layout. Must also run
	 * before setListeners, which dereferences every field assigned here.
	 */
	void bindViews() {
		backButton = (Button)findViewById(R.id.back_btn);
		playlistButton = (Button)findViewById(R.id.playlist_btn);
		actionButton = (ImageButton)findViewById(R.id.player_option_menu_btn);

		playlistView = (ListView)findViewById(R.id.playing_file_listview);
		titleText = (TextView)findViewById(R.id.player_title_txt);
		// Selected state lets a marquee title scroll.
		titleText.setSelected(true);
		albumArtView = (ImageView)findViewById(R.id.player_album_art_img);
		favorButton = (ImageButton)findViewById(R.id.player_favor_tag_imgbtn);
		favorListLayout = (LinearLayout)findViewById(R.id.player_favor_tag_list_linear);
		favorCancelButton = (Button)findViewById(R.id.player_favor_tag_list_cancel_btn);
		favorTagButtons[0] = (ImageButton)findViewById(R.id.player_favor_tag_1);
		favorTagButtons[1] = (ImageButton)findViewById(R.id.player_favor_tag_2);
		favorTagButtons[2] = (ImageButton)findViewById(R.id.player_favor_tag_3);
		favorTagButtons[3] = (ImageButton)findViewById(R.id.player_favor_tag_4);
		favorTagButtons[4] = (ImageButton)findViewById(R.id.player_favor_tag_5);
		shuffleToggle = (ToggleButton)findViewById(R.id.shuffle_toggle);
		repeatButton = (Button)findViewById(R.id.repeat_type_btn);
		durationText = (TextView)findViewById(R.id.duration_time_txt);
		playedDurationText = (TextView)findViewById(R.id.played_duration_time_txt);
		playbackSeekBar = (MySectionSeekBar)findViewById(R.id.playback_sectionseekbar_black);

		speedDownButton = (Button)findViewById(R.id.speeddown_btn);
		speedUpButton = (Button)findViewById(R.id.speedup_btn);
		loopButton = (Button)findViewById(R.id.loop_btn);

		rewButton = (Button)findViewById(R.id.rew_btn);
		ffButton = (Button)findViewById(R.id.ff_btn);
		prevButton = (Button)findViewById(R.id.prev_btn);
		nextButton = (Button)findViewById(R.id.next_btn);
		playPauseButton = (Button)findViewById(R.id.play_pause_btn);
		stopButton = (Button)findViewById(R.id.stop_btn);
		bassBoostToggle = (ToggleButton)findViewById(R.id.bass_boost_toggle);
		volumeSeekBar = (SeekBar)findViewById(R.id.volume_seekbar);
	}

	//여기서는 오디오서비스에만 시간정보를 얻어오도록한다.
	//프로그레스바에 해당 시간정보를 뿌려주는 역할을 책임진다.
	private final Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// what 1 is the progress tick and what 2 is the held-button seek repeat. Any other
			// value goes to the default Handler handling.
			switch (msg.what) {
				case 1:

					try {
						// Both values come from the service in the same units as the seek bar, so
						// the seek bar's max and progress can take them directly.
						int duration = (int)appState.getDuration();
						int playedDuration = (int)appState.getPosition();


						// While isPlaying() reports true, the tick re-posts itself every 200 ms.
						// Otherwise it stops re-posting and asks the receiver for one full redraw.
						if(appState.isPlaying()) {

							// While the user drags, the tick leaves the bar alone and shows only
							// the dragged position. Writing the service position would otherwise
							// snap the thumb back under the finger.
							if(seekTracking) {
								// Progress is in microseconds, and the formatter takes ms. For example,
								// 83500000 us becomes 83500.
								playedDurationText.setText(TimeFormatter.format(playbackSeekBar.getProgress() / 1000, true));
							}else {
								playbackSeekBar.setProgress(playedDuration);
								playedDurationText.setText(TimeFormatter.format(playedDuration / 1000, true));
							}

							// With a loop start set but no end yet, the section's end follows
							// playback, so the A~ region grows as the track plays.
							if(!appState.isLooping()){
								if(appState.getLoopStart() > 0 && appState.getLoopEnd() <= 0) {
									playbackSeekBar.setSectionStart((int)appState.getLoopStart());
									playbackSeekBar.setSectionEnd(playedDuration);
								}

							}
							sendEmptyMessageDelayed(1, 200);
						}
						else {
							// The tick has stopped re-posting. If the position has reached the
							// duration, the service is stopped and any pending tick is removed
							// before the redraw.
							if(playedDuration >= duration)
							{
								appState.stop();
								removeMessages(1);
								Logger.showToast(context, "playedDuration >= duration", Toast.LENGTH_SHORT );
							}
							// The receiver redraws the play button and bar. It starts a new tick
							// only if the service says it is playing again.
							sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));

						}
					} catch (RemoteException e) {
						Logger.logDebug(TAG, e.toString());
						e.printStackTrace();
					}

					break;

				case 2:

					try {
						// Repeats every 300 ms while the button is held. The step is handed to the
						// service only when isPlaying() is true.
						if(rewinding) {
							// Unlike the single tap, no loop-start limit is applied here. For
							// example, position 9000000 minus the 3000000 step asks for 6000000.
							long destPosition = appState.getPosition() - seekStepMicros;
							Logger.logInfo(getString(R.string.app_name), "rew destPosition(" + String.valueOf(destPosition) + ")");

							if(appState.isPlaying()) {
								appState.seekTo(destPosition);
								appState.play();
							}

							// The chain keeps re-posting itself every 300 ms until a release
							// clears the flag and removes pending message 2. With both flags false
							// nothing is posted, so the chain ends.
							Message newMsg = obtainMessage(2);
							sendMessageDelayed(newMsg, 300);
						}else if(fastForwarding) {
							long destPosition = appState.getPosition() + seekStepMicros;
							Logger.logInfo(getString(R.string.app_name), "ff destPosition(" + String.valueOf(destPosition) + ")");

							if(appState.isPlaying()) {
								appState.seekTo(destPosition);
								appState.play();
							}

							Message newMsg = obtainMessage(2);
							sendMessageDelayed(newMsg, 300);
						}

					} catch (RemoteException e) {
						Logger.logDebug(TAG, e.getMessage());
						e.printStackTrace();
					}

					break;

				default :
					super.handleMessage(msg);
					break;
			}
		}
	};

	/**
	 * Inflates a fresh toast layout with the given text. Both makeToast and showToast use it, so
	 * each shown message has its own view.
	 */
	public View inflateToastView(String toastText) {
		View view = getLayoutInflater().inflate(R.layout.toast_layout_1, null);
		TextView text = (TextView) view.findViewById(R.id.toast_layout_1_text);
		text.setText(toastText);

		return view;
	}

	void showToast(String toastText) {
		// One static toast is shared. New text swaps in a fresh view, so quick taps replace the
		// message instead of queueing toasts. The toast keeps the context of the activity that
		// first created it, so onDestroy drops it.
		if(sharedToast == null) {
			sharedToast = makeToast(context, toastText);
		}
		else {
			sharedToast.setView(inflateToastView(toastText));
		}
		sharedToast.show();
	}

	/**
	 * Order matters here: the content view comes before bindViews, and the adapter is created
	 * before setListeners attaches it to the playlist view.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player_test);

		context = this;
		intent = getIntent();
		fromWhere = intent.getStringExtra("com.zendera.tcaudio.intent.from.where");
		Logger.logInfo(TAG, "onCreate from : " + fromWhere);

		// Execution continues after forcedFinish, so the receiver is still registered and the
		// service still started in this case.
		if(!StorageUtil.isExternalStorageMounted()) {
			Toast.makeText(context, "SD Card not found", Toast.LENGTH_LONG).show();

			forcedFinish();
		}

		audioItems = new ArrayList<Track>();
		listAdapter = new PlaylistAdapter(this, audioItems);

		bindViews();
		setListeners();


		//PlayerReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService");
		filter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.trackend");
		filter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.repeattype.changed");
		filter.addAction("com.zendera.tcaudio.intent.action.refreshByAudioService.shuffle.changed");
		// The three-argument overload with RECEIVER_NOT_EXPORTED exists from API 33. With it, only
		// broadcasts from this app reach the receiver, and this activity's own sendBroadcast calls
		// still arrive.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(playerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(playerReceiver, filter);
		}

		//Service Control
		Intent serviceIntent = new Intent(getApplicationContext(), AudioService.class);
		serviceIntent.setAction("com.zendera.tcaudio.service.action.audioservice");

		// The service is bound only when startService returns a component. Because it is both
		// started and bound, it stays alive after onDestroy unbinds it.
		if(startService(serviceIntent)!=null) {
			Logger.logInfo(TAG, "bindService()");
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Volume is read again on every resume, because the level may have changed while the screen
	 * was away. This also assigns audioManager, which onKeyDown and the volume bar use.
	 */
	protected void onResume() {
		Logger.logInfo(TAG, "onResume()");

		initVolumeControls();

		super.onResume();

		// Forces a full redraw on return. Before the service connects, the receiver's work is held
		// back by isServiceReady(), and the connect callback sends its own refresh.
		sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
	}

	protected void onPause() {
		Logger.logInfo(TAG, "onPause()");
		fromWhere = null;
		// Only the progress tick is cancelled. A held seek chain still ends through its button's
		// release.
		progressHandler.removeMessages(1); // stop updating the progress
		super.onPause();
	}

	protected void onNewIntent(Intent intent) {
		Logger.logInfo(TAG, "onNewIntent()");
		super.onNewIntent(intent);
		this.intent = intent;
		// Replaces the launch marker, so the next refresh, such as the one from onResume, can
		// start a new play.
		fromWhere = intent.getStringExtra("com.zendera.tcaudio.intent.from.where");
		Logger.logInfo(TAG, "onNewIntent from : " + fromWhere);
	}

	@Override
	protected void onDestroy() {
		Logger.logInfo(TAG, "onDestroy()");

		Logger.logInfo(TAG, "unbindService()");
		// Unbinding does not stop the service, because onCreate also started it.
		unbindService(serviceConnection);
		ready = false;

		Logger.logInfo(TAG, "unregisterReceiver()");
		unregisterReceiver(playerReceiver);
		// A refresh after onPause may have started the tick again.
		progressHandler.removeMessages(1);
		// The static toast holds this activity's context. Clearing it stops a destroyed activity
		// from being kept alive and lets the next instance build its own toast.
		sharedToast = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0 );
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				volumeSeekBar.setProgress(currentVolume);
				result = true;
			}
			break;

			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
				currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				volumeSeekBar.setProgress(currentVolume);

				result = true;
			}
			break;

			case KeyEvent.KEYCODE_BACK: {
				result = super.onKeyDown(keyCode, event);
				break;
			}
		}

		return result;
	}

	/**
	 * Main redraw path. Every control ends by broadcasting one of the refresh actions, and this
	 * method rebuilds the screen from service state instead of trusting what each listener
	 * changed.
	 */
	BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(context == null || intent == null) {
				return;
			}

			String action = intent.getAction();

			// The repeat-changed action draws the repeat label and toast from the repeatType field
			// that the repeat listener already refreshed, then returns without a full redraw.
			if("com.zendera.tcaudio.intent.action.refreshByAudioService.repeattype.changed".equals(intent.getAction())) {
				switch(repeatType) {
					case 0:
						repeatButton.setText("REPEAT OFF");
						Logger.showToast(AudioPlayerTestActivity.this.context, "REPEAT OFF",  Toast.LENGTH_SHORT );
						break;
					case 1:
						repeatButton.setText("REPEAT ALL");
						Logger.showToast(AudioPlayerTestActivity.this.context, "REPEAT ALL",  Toast.LENGTH_SHORT );
						break;
					case 2:
						repeatButton.setText("REPEAT ONE");
						Logger.showToast(AudioPlayerTestActivity.this.context, "REPEAT ONE",  Toast.LENGTH_SHORT );
						break;
				}
				return;
			}

			// The shuffle-changed action shows a toast and then falls through to the full redraw
			// below.
			if("com.zendera.tcaudio.intent.action.refreshByAudioService.shuffle.changed".equals(intent.getAction())) {
				Logger.showToast(AudioPlayerTestActivity.this.context, "SHUFFLE_CHANGED",  Toast.LENGTH_SHORT );
				if(shuffleToggle.isChecked()) {

				}
			}

			if(isServiceReady()) {
				try {
					Logger.showToast(AudioPlayerTestActivity.this.context, "getPlayIndex() : " + appState.getQueueIndex(), Toast.LENGTH_SHORT );
					Logger.logInfo(TAG, "getPlayIndex() : " + appState.getQueueIndex());

					// Arriving from the list with a new-play marker prepares the track at the
					// service's current queue index and plays only if preparing succeeded.
					if(fromWhere != null && fromWhere.equalsIgnoreCase("com.zendera.tcaudio.intent.from.AudioListActivity.newplay")) {
						//AudioListActivity 에서 전환해왔을 때
						if(appState.prepareTrack(appState.getQueueIndex())) {
							Logger.logInfo(TAG, "mAudioService.play() call");
							appState.play();
						}
					}
					fromWhere = null;

					// Removing any pending tick first means that, at most, one tick chain runs
					// after the restart below. Two chains would double the update rate.
					progressHandler.removeMessages(1); //예전 핸들러가 유지되고 있었따면 갱신

					int duration = (int)appState.getDuration();
					int playedDuration = (int)appState.getPosition();

					//프로그레스바 관련정보 처리
					playbackSeekBar.setMax(duration);
					playbackSeekBar.setProgress(playedDuration);
					durationText.setText(TimeFormatter.format(duration / 1000, true));
					playedDurationText.setText(TimeFormatter.format(playedDuration / 1000, true));

					if(appState.isPlaying()) {
						playPauseButton.setText("pause");
						progressHandler.sendEmptyMessage(1); //곧바로 progressHandler 호출
					}
					else {
						playPauseButton.setText("play");
					}

					//repeatTypeButton 관련정보 처리
					repeatType = appState.getRepeatMode();
					switch(repeatType) {
						case 0:
							repeatButton.setText("REPEAT OFF");
							break;
						case 1:
							repeatButton.setText("REPEAT ALL");
							break;
						case 2:
							repeatButton.setText("REPEAT ONE");
							break;
					}

					//ShuffleToggle 관련정보 처리
					if(appState.isRandomMode()) {
						shuffleToggle.setChecked(true);
					}
					else {
						shuffleToggle.setChecked(false);
					}

					//bassBoostToggle 관련정보 처리
					if(appState.isBassBoostEnabled()) {
						bassBoostToggle.setChecked(true);
					}
					else {
						bassBoostToggle.setChecked(false);
					}


					// Loop drawing has three cases. With a loop active, both ends are drawn with
					// an orange A~B label. With only a start, the end follows the position with an
					// orange A~ label. With neither, the section is cleared and a black A label is
					// shown.
					if(appState.isLooping()) {
						playbackSeekBar.setSectionStart((int)appState.getLoopStart());
						playbackSeekBar.setSectionEnd((int)appState.getLoopEnd());
						loopButton.setTextColor(getResources().getColor(R.color.DarkOrange));
						loopButton.setText("A~B");
					}
					else {
						if(appState.getLoopStart() > 0) {
							playbackSeekBar.setSectionStart((int)appState.getLoopStart());
							playbackSeekBar.setSectionEnd(playedDuration);
							loopButton.setTextColor(getResources().getColor(R.color.DarkOrange));
							loopButton.setText("A~");
						}
						else {
							playbackSeekBar.setSectionStart(0);
							playbackSeekBar.setSectionEnd(0);
							loopButton.setTextColor(getResources().getColor(R.color.Black));
							loopButton.setText("A");
						}
					}

					// The queue is copied into the list the adapter shares. An empty or null queue
					// leaves the list empty, which then fails the index check below.
					audioItems.clear();
					if(appState.getQueue() != null && appState.getQueue().size() > 0) {
						audioItems.addAll(appState.getQueue());
					}
					listAdapter.notifyDataSetChanged();
					int playingIndex = appState.getQueueIndex();
					// An emptied queue, or an index outside it, leaves this screen as the main
					// player does.
					if(playingIndex < 0 || playingIndex >= audioItems.size()) {
						backToAudioList();
						return;
					}
					currentItem = audioItems.get(playingIndex);
					titleText.setText(currentItem.getFileName());
					String albumArtPath;
					// An album art path is looked up by album id only when the track has none, and
					// the result is stored on the track so later redraws reuse it.
					if(currentItem.getAlbumArtPath()!=null && currentItem.getAlbumArtPath().length()>0) {
						albumArtPath = currentItem.getAlbumArtPath();
					}
					else {
						albumArtPath = AlbumArtUtil.getAlbumArtPath(currentItem.getAlbumId(), (Activity)AudioPlayerTestActivity.this.context);
						currentItem.setAlbumArtPath(albumArtPath);
					}
					ImageLoader.loadPathArtwork(albumArtPath, albumArtView, context);

					//Favor Tag 관련정보 처리
					ArrayList<Track> results;
					try{
						// Looks up the favorite row by the track's full path and uses the first
						// match's tag. No row, or any exception, resets the tag to 0, which draws
						// the white background.
						results = FavoriteDatabase.getInstance(AudioPlayerTestActivity.this.context).selectByColumn("path", currentItem.getFileFullPath());
						if(results != null && results.size() > 0) {
							long tagNo = results.get(0).getFavoriteTag();

							currentItem.setFavoriteTag(tagNo);
							refreshTagImage((int)tagNo);
						}
						else {
							currentItem.setFavoriteTag(0);
							refreshTagImage(0);
						}

					}
					catch (Exception e) {
						Logger.logDebug(TAG, "Tag Setting Exception : " + e.toString());
						currentItem.setFavoriteTag(0);
						refreshTagImage(0);
					}

					// Every redraw closes the tag picker, including the one sent after choosing a
					// tag.
					favorListLayout.setVisibility(View.GONE);

				} catch(DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
				catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		}
	};

	/**
	 * Needs every view field from bindViews. It also attaches listAdapter to the playlist view, so
	 * it must run after the adapter is created.
	 */
	void setListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backToAudioList();
			}
		});

		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		// Toggles the playlist panel and fades it in over 250 ms when opening.
		playlistButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(playlistView.getVisibility() == View.VISIBLE) {
					playlistView.setVisibility(View.GONE);
				}
				else {
					fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeAnimation.setDuration(250);
					playlistView.setVisibility(View.VISIBLE);
					playlistView.setAnimation(fadeAnimation);
				}
			}
		});

		playlistView.setAdapter(listAdapter);
		playlistView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View v, int i, long id) {
				try {
					if (appState.prepareTrack(i)) {
						Logger.logInfo(TAG, "mAudioService.play() call");
						appState.play();
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
				}
				catch(RemoteException e){
					e.printStackTrace();
				}
			}
		});

		albumArtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				favorListLayout.setVisibility(View.GONE);
			}
		});

		favorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(favorListLayout.getVisibility() == View.VISIBLE) {
					favorListLayout.setVisibility(View.GONE);
				}
				else {
					fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeAnimation.setDuration(200);
					favorListLayout.setVisibility(View.VISIBLE);
					favorListLayout.setAnimation(fadeAnimation);
				}
			}
		});

		favorCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				favorListLayout.setVisibility(View.GONE);
			}

		});

		// All five tag buttons share one listener, which tells them apart by view id.
		for(int i = 0; i<5; i++) {
			favorTagButtons[i].setOnClickListener(favorClickListener);
		}

		shuffleToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Logger.logInfo(TAG, "mOnShuffleClkLsnr()");
					Logger.logInfo(TAG, "Shuffle : " + appState.isRandomMode());

					if(appState.isRandomMode()) {
						//이벤트 발생시점에서의 버튼상태(on -> off)
						appState.setRandomMode(false);
						shuffleToggle.setChecked(false);
					}
					else {
						//이벤트 발생시점에서의 버튼상태(off -> on)
						appState.setRandomMode(true);
						shuffleToggle.setChecked(true);
					}

					// This action makes the receiver show its toast and then redraw fully, which
					// re-reads shuffle from the service.
					sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.shuffle.changed"));
				}
				catch(RemoteException e) {
					e.printStackTrace();
				}
			}
		});

		repeatButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Asks for the current mode plus one and then reads the mode back, so any
					// wrapping or limiting the service applies is what gets drawn. For example, a
					// request for 3 after 2 shows whatever the service reports.
					int state = appState.getRepeatMode();
					appState.setRepeatMode(state + 1);

					repeatType = appState.getRepeatMode();
					sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService.repeattype.changed"));
				}
				catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
				catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		playbackSeekBar.setOnMySectionSeekBarChangeListener(new MySectionSeekBar.OnSectionSeekListener() {
			@Override
			public void onProgressChanged(MySectionSeekBar seekBar, int progress, boolean fromUser) {
				Log.d(TAG, "onProgressChanged - progress : " + String.valueOf(progress) + ", " + String.valueOf(seekBar.getProgress()));
				// Only drags by the user seek, so progress set by the tick or a redraw never feeds
				// back into the service.
				if(fromUser) {
					try {
						// A target before the loop start is raised to it. For example, with the
						// loop start at 10000000, a drag to 4000000 seeks to 10000000.
						if(appState.getLoopStart() > 0 && progress < appState.getLoopStart()) {
							progress = (int)appState.getLoopStart();
						}

						// While playing, play() follows the seek. When paused, the service only
						// moves the position.
						if(appState.isPlaying()) {
							appState.seekTo(progress);
							appState.play();
						}
						else {
							appState.seekTo(progress);
						}
					}
					catch(RemoteException e) {
						e.printStackTrace();
						Logger.logDebug(TAG, "onProgressChanged() -> " + e.toString());
					}
				}
			}

			@Override
			public void onStartTrackingTouch(MySectionSeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch");
				// While this is true, the progress tick leaves the bar's thumb alone.
				seekTracking = true;
			}

			@Override
			public void onStopTrackingTouch(MySectionSeekBar seekBar) {
				Log.d(TAG, "onStopTrackingTouch");
				seekTracking = false;
			}
		});

		speedDownButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					appState.tempoDown();
					// The tempo is shown with one decimal through the shared toast, so repeated
					// taps replace the message.
					showToast(String.format("x %.1f", appState.getTempo()));
				} catch(DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		speedUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					appState.tempoUp();
					showToast(String.format("x %.1f", appState.getTempo()));
				} catch (DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
				catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		// The view id check always passes here, because this listener is attached only to the loop
		// button.
		loopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.loop_btn) {
					try {
						// Each press moves one step through the states drawn by the receiver: set
						// a start, then set an end at the current position, then reset the loop.
						if (appState.isLooping()) {
							Logger.logInfo(TAG, "mAudioService.isLooping()");
							appState.resetLoop();
						} else {
							if (appState.getLoopStart() > 0) {
								Logger.logInfo(TAG, "mAudioService.getLoopStart() > 0");
								// The loop end is taken at the current playback position, which
								// completes the A~B pair.
								appState.setLoopEnd(appState.getPosition());
							}

							else {
								Logger.logInfo(TAG, "mAudioService.setLoopStart(mAudioService.getPlayedDuration())");
								appState.setLoopStart(appState.getPosition());
							}
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
					} catch(DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				}
			}
		});

		rewButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press applies one step at once. Holding for 1200 ms starts message 2 repeats
				// every 300 ms, and release or a cancelled touch stops them.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						//한번 tap하였을 때
						long playedDuration = appState.getPosition();
						// The single tap reads the static step at press time. A target before the
						// loop start is raised to it. For example, with position 12000000 and loop
						// start 10000000, 12000000 minus 3000000 is 9000000, which becomes
						// 10000000.
						long destPosition = appState.getPosition() - SEEK_STEP_MICROS;

						if (appState.getLoopStart() > 0 && destPosition < appState.getLoopStart()) {
							destPosition = (int) appState.getLoopStart();
						}

						if (appState.isPlaying()) {
							appState.seekTo(destPosition);
							appState.play();
						} else {
							appState.seekTo(destPosition);
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
					} catch(DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					// The flags are set and the delayed repeat queued even when the service call
					// above failed.
					rewinding = true;
					fastForwarding = false;

					//한번 tap하고서 일정시간 이상 지났을 때 event발생
					progressHandler.sendMessageDelayed(progressHandler.obtainMessage(2), 1200);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					rewinding = false;
					progressHandler.removeMessages(2); //중복처리 방지
				}
				// Returning false lets the button keep its normal pressed-state and click
				// handling.
				return false;
			}
		});

		ffButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						appState.getPosition();
						// Fast-forward uses the same static step as rewind but applies no loop-end
						// limit.
						long destPosition = appState.getPosition() + SEEK_STEP_MICROS;
						if (appState.isPlaying()) {
							appState.seekTo(destPosition);
							appState.play();
						} else {
							appState.seekTo(destPosition);
						}
						sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
					} catch(DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (Exception e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}

					// Mirrors rewind: this sets the forward flag and clears the rewind flag, so
					// message 2 steps forward.
					fastForwarding = true;
					rewinding = false;

					//한 번 tap하고서 일정시간 이상 지났을 때 event발생
					progressHandler.sendMessageDelayed(progressHandler.obtainMessage(2), 1200);
				}

				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					fastForwarding = false;
					progressHandler.removeMessages(2); //중복처리 방지
				}

				return false;
			}
		});

		prevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.prev_btn) {
					try {
						Logger.logInfo(TAG, "mPrevSongBtn");

						// While a loop is active, previous jumps back to the loop start instead of
						// changing track.
						if (appState.isLooping()) {
							appState.seekTo(appState.getLoopStart());
							appState.play();
						} else {
							appState.skipToPrevious();
						}

						sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
					} catch(DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				}
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.next_btn) {
					try {
						Logger.logInfo(TAG, "mNextSongBtn");
						// The loop is reset after the skip so that loop points from the old track
						// do not apply to the new one.
						appState.skipToNext();
						appState.resetLoop();
						sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
					} catch(DeadObjectException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					} catch (RemoteException e) {
						Logger.logDebug(getString(R.string.app_name), e.getMessage());
					}
				}
			}
		});

		playPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The action is chosen from the service's playing state, and the receiver
					// redraws the play/pause label.
					if(appState.isPlaying()){
						appState.pause();
					}else{
						appState.play();
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
				} catch(DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Stopping also clears any A-B loop, so the next play starts with no section
					// drawn.
					appState.stop();
					appState.resetLoop();
					sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
				} catch(DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		bassBoostToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Flips bass boost from the service's current value. The toggle's checked
					// state is then set by the receiver's redraw.
					if(appState.isBassBoostEnabled()) {
						appState.setBassBoostEnabled(false);
					}
					else {
						appState.setBassBoostEnabled(true);
					}

					sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
				} catch(DeadObjectException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (RemoteException e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				} catch (Exception e) {
					Logger.logDebug(getString(R.string.app_name), e.getMessage());
				}
			}
		});

		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs on every progress change, including setProgress from onKeyDown and
				// initVolumeControls. Those calls write back the level just read, and flag 0 shows
				// no system UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	/**
	 * Buttons 1 to 4 store that tag number for the current track, and button 5 removes the track
	 * from favorites. Afterwards the picker closes and a refresh makes the receiver read the tag
	 * back from the database and recolor the button.
	 */
	OnClickListener favorClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.player_favor_tag_1: {
					addFavoriteTag(currentItem, 1);
					break;
				}
				case R.id.player_favor_tag_2: {
					addFavoriteTag(currentItem, 2);
					break;
				}
				case R.id.player_favor_tag_3: {
					addFavoriteTag(currentItem, 3);
					break;
				}
				case R.id.player_favor_tag_4: {
					addFavoriteTag(currentItem, 4);
					break;
				}
				case R.id.player_favor_tag_5: {
					removeFavoriteTag(currentItem);
					break;
				}
			}

			favorListLayout.setVisibility(View.GONE);
			sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refreshByAudioService"));
		}
	};

	/**
	 * Leaves through the normal back handling, so the receiver's bad-index case and the back
	 * button behave the same way.
	 */
	void backToAudioList() {
		Logger.logInfo(TAG, "backToAudioListActivity()");
		onBackPressed();
	}

	/**
	 * Tags 1 to 4 get their own colors with alpha 0xaa, and every other value, including 0, gets
	 * the white default.
	 */
	public void refreshTagImage(int tagNo) {
		Logger.logInfo(TAG, "refreshTagImg() : " + tagNo);
		switch(tagNo) {
			case 1:
				favorButton.setBackgroundColor(Color.parseColor("#aaff0000"));  //red
				break;
			case 2:
				favorButton.setBackgroundColor(Color.parseColor("#aa00ff00"));  //green
				break;
			case 3:
				favorButton.setBackgroundColor(Color.parseColor("#aa0000ff"));  //blue
				break;
			case 4:
				favorButton.setBackgroundColor(Color.parseColor("#aaffff00"));  //yellow
				break;
			default:
				favorButton.setBackgroundColor(Color.parseColor("#aaffffff")); //white
				break;
		}

		favorButton.invalidate();
	}

	/**
	 * The in-memory tag is cleared before the database call, so the track shows 0 even if removal
	 * fails. Returns 0 after a removal without exceptions, and returns -1 with a failure toast
	 * when an exception occurs.
	 */
	int removeFavoriteTag(Track item) {
		try {
			try {
				item.setFavoriteTag(0);
				FavoriteDatabase.getInstance(context).removeByPath(item);
				Logger.logInfo(TAG, getString(R.string.remove_done_from_favorites));
				return 0;
			}catch (Exception e) {
				Logger.logDebug(TAG, "remove tag Exception : " + e.toString());
				Toast.makeText(context, getString(R.string.fail_to_remove_from_favorites), Toast.LENGTH_SHORT).show();
				return -1;
			}
		}
		catch (Throwable t) {
			// any other throwable is swallowed
		}
		return -1;
	}

	/**
	 * Sets the tag on the track, then updates the row if the path already exists or inserts a new
	 * one. It returns -1 when the update changes no row or the insert returns a negative id.
	 */
	int addFavoriteTag(Track item, long tagNo) {
		try {
			item.setFavoriteTag(tagNo);
			ArrayList<Track> results = FavoriteDatabase.getInstance(context).selectByColumn("path", item.getFileFullPath());
			if(results != null && results.size() > 0) {
				int result = FavoriteDatabase.getInstance(context).updateTagNo(item);
				if(result < 1) {
					Logger.logDebug(TAG, "DB Update Failed.");
					return -1;
				}
			}
			else {
				long result = FavoriteDatabase.getInstance(context).insert(item);
				if(result < 0) {
					Logger.logDebug(TAG, "DB Insert Failed.");
					return -1;
				}
			}

			Logger.logInfo(TAG, "add tag tried : " + getString(R.string.success_to_add_favor_list));
		}catch (Exception e) {
			Logger.logDebug(TAG, "add tag Exception : " + e.toString());
			Toast.makeText(context, getString(R.string.fail_to_add_favor_list), Toast.LENGTH_SHORT).show();
		}

		return 0;
	}

	/**
	 * Sets the bar's max before its progress, so a saved level above the old max is not clipped.
	 * setProgress also fires the volume listener, which writes the same level back.
	 */
	void initVolumeControls() {
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);
	}

	/**
	 * Shows the activity's queue list by reference. It reads the current queue index from the
	 * service for each row, which needs the service proxy to be present when rows are drawn.
	 */
	class PlaylistAdapter extends BaseAdapter {
		private String TAG = PlaylistAdapter.class.getSimpleName();

		private List<Track> items;
		private Context context;

		LayoutInflater inflater;

		public PlaylistAdapter(Context context, List<Track> items) {
			this.context = context;
			this.items = items;
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;

			// A recycled row view is reused as is, so each branch below sets visibility explicitly
			// to clear the previous row's state.
			if(convertView == null) {
				v = inflater.inflate(R.layout.listitemlayout_type2, parent, false);
			}
			else {
				v = convertView;
			}

			ImageView thumbImg = (ImageView)v.findViewById(R.id.listitemlayout_type2_thumb_img);
			TextView titleTxt = (TextView)v.findViewById(R.id.listitemlayout_type2_title_txt);
			TextView subTitleTxt = (TextView)v.findViewById(R.id.listitemlayout_type2_subtitle_txt);
			ImageView statImg = (ImageView)v.findViewById(R.id.listitemlayout_type2_playing_img);

			thumbImg.setAdjustViewBounds(false);
			thumbImg.setScaleType(ScaleType.FIT_XY);

			try {
				titleTxt.setText(items.get(position).toString());

				// A null or empty subtitle hides the subtitle line, and any other value shows it.
				if(items.get(position).getSubtitle() != null && !items.get(position).getSubtitle().toString().equalsIgnoreCase("")) {
					subTitleTxt.setText(items.get(position).getSubtitle().toString());
					subTitleTxt.setVisibility(View.VISIBLE);
				}
				else {
					subTitleTxt.setVisibility(View.GONE);
				}

				// Only the row at the service's current index shows the playing mark.
				if(position == appState.getQueueIndex()) {
					statImg.setVisibility(View.VISIBLE);
				}
				else {
					statImg.setVisibility(View.GONE);
				}

				//albumArtPath
				if(items.get(position).getAlbumArtPath()!=null
						&& items.get(position).getAlbumArtPath().length()>0) {

				}
				else {
					// A missing album art path is looked up once by album id and stored on the
					// track. The activity's redraw reads that same field and skips its own lookup.
					String albumArtPath = AlbumArtUtil.getAlbumArtPath(items.get(position).getAlbumId(), (Activity)context);
					items.get(position).setAlbumArtPath(albumArtPath);
				}
			}catch (Exception e) {
				// Any failure while filling a row is logged, and the partly filled view is still
				// returned.
				Logger.logDebug(TAG, "리스트뷰 생성 에러 : " + e.toString());
			}

			return v;
		}
	}

}
