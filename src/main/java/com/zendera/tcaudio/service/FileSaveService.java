/*
 * Background service that turns a source audio file, a loop range, a tempo and a pitch into a
 * saved MP3 and reports through notifications. onStartCommand reads the request extras and sets
 * the static running flag. It then starts a thread that redraws progress notification 1003 every
 * 500 ms from mProgress, and starts a SaveWorker thread. The worker cuts the range into a cache
 * WAV and prepares the output, a pending MediaStore entry from API 29 or a file path before it,
 * then posts startSaving to mHandler. startSaving runs a SoundStreamFileWriter whose
 * WriterCallback calls afterSavingAudio and posts the result. The worker, the callback and the
 * report Runnables share state through this service's package-private fields, and s_isRunning both
 * blocks a second request and ends the progress loop.
 */
package com.zendera.tcaudio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.smp.soundtouchandroid.SoundStreamFileWriter;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.activity.MainActivity;
import com.zendera.tcaudio.util.AlbumArtUtil;
import com.zendera.tcaudio.util.AudioCutter;
import com.zendera.tcaudio.util.Logger;

import java.io.File;
import java.io.IOException;

public class FileSaveService extends Service {
	public static String TAG = FileSaveService.class.getSimpleName();
	/**
	 * Static so isRunning() can answer without an instance; set in onStartCommand and cleared on
	 * the failure and finish paths and when the progress notification is dismissed.
	 */
	static boolean s_isRunning = false;
	
	private Thread mWorkThread;
	Thread mProgressThread;
	/**
	 * Created fresh in each onStartCommand and shared with SaveWorker and WriterCallback, which
	 * change its title while the progress thread keeps rebuilding it.
	 */
	static NotificationCompat.Builder s_progressNotification;
	static NotificationManagerCompat s_notificationManager;
	/**
	 * Start id of the latest request, used by SaveWorker's stopSelf(int) calls; a rejected
	 * duplicate request also overwrites it, because it is stored before the running check.
	 */
	static int s_lastStartId;
	
	String mFilename;
	File mSrcFile;
	File mOutfile;
	File mWavFile;
	/**
	 * Scale of 0 to 100: the cut fills 0 to 50 through ProgressReporter, the encoder fills 50 to
	 * 100 through WriterCallback, and the progress thread reads it.
	 */
	double mProgress;
	/**
	 * ProgressReporter compares against this time so it applies at most one cut update per 100 ms.
	 */
	long mLastProgressTime;
	String mLastError;
	Handler mHandler;
	/**
	 * True while the cut runs; ProgressReporter returns it, so clearing it cancels the cut, and it
	 * also ends the progress loop.
	 */
	boolean mIsSaving;
	AudioCutter mAudioCutter;
	SoundStreamFileWriter.FileWritingListener mWriterCallback;
	/**
	 * Cache WAV written by the cut and read by the writer.
	 */
	String mSrcWavFilePath;
	/**
	 * Before API 29 this is the output file path. From API 29 it holds the media URI path first,
	 * then the DATA path that afterSavingAudio reads back.
	 */
	String mOutFilePath;
	/**
	 * Write descriptor for the pending media entry, handed to the writer from API 29 instead of a
	 * path.
	 */
	ParcelFileDescriptor mFdOut;
	/**
	 * Values SaveWorker inserted the pending entry with; afterSavingAudio clears this same object
	 * and reuses it for the publishing update.
	 */
	ContentValues mPendingValues;
	Uri mAudioUri;
	
	/**
	 * Tempo and pitch come from the start intent and default to 0 when the extras are missing.
	 */
	float mTempo = 0;
	float mPitch = 0;
	private String mTitle;
	/**
	 * Value 0 is music, 1 alarm, 2 notification and 3 ringtone, as mapped to the IS_ flags in
	 * afterSavingAudio.
	 */
	private int mMediaType = 0;
	
	@Override
    public IBinder onBind(Intent arg0) {
        // The service is used only in started mode; returning null refuses binds.
        return null;
    }
	
	/**
	 * Receives the progress notification's delete intent. Clearing both flags cancels a running
	 * cut through ProgressReporter and ends the progress thread's loop.
	 */
	BroadcastReceiver mNotiEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(TAG, "mNotiEventReceiver -> onReceive : ");
			if (context == null || intent == null)
				return;

			Logger.logInfo(TAG, "onReceive : " + intent.getAction());

			if ("com.zendera.tcaudio.intent.action.filesaveservice.noti.removed".equals(intent.getAction())) {
				Logger.logInfo(TAG, "File Save Notification removed by user");
				mIsSaving = false;
				s_isRunning = false;
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created on the main thread in onCreate, so the Runnables that worker threads post here
		// run on the main thread.
		mHandler = new Handler();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zendera.tcaudio.intent.action.filesaveservice.noti.removed");
		// From API 33 both receivers are registered as not exported, so only broadcasts from this
		// app reach them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mNotiEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mNotiEventReceiver, intentFilter);
		}

		IntentFilter shareFilter = new IntentFilter();
		shareFilter.addAction("com.zendera.tcaudio.intent.action.filesaveservice.noti.sharefile");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mFileShareReceiver, shareFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mFileShareReceiver, shareFilter);
		}
	}
	
	@Override
	public void onDestroy() {
		mWorkThread = null;
		mProgressThread = null;
		mAudioCutter = null;
		// Each receiver registered in onCreate is unregistered here, pairing every registration.
		unregisterReceiver(mNotiEventReceiver);
		unregisterReceiver(mFileShareReceiver);
		super.onDestroy();
	}
	
	/**
	* Deletes the output files left by a failed save and cancels the progress notification.
	*/
	final void cleanupOutputFiles() {
		// mOutfile is only assigned before API 29, so the null checks let this run on any failure
		// path.
		if (mWavFile != null) {
			if (mWavFile.exists()) {
				mWavFile.delete();
			}
		}
		if (mOutfile != null) {
			if (mOutfile.exists()) {
				mOutfile.delete();
			}
		}
		s_isRunning = false;
		
		// Relies on onStartCommand having created s_notificationManager before any caller runs.
		s_notificationManager.cancel(1003);
	}
	
	private void createSaveChannel() {
		// Channels exist only from API 26; creating an existing channel id again does not
		// duplicate it, so both notification paths call this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel saveReminderChannel = new NotificationChannel("channel_save_reminder_1", "Save Reminder", NotificationManager.IMPORTANCE_DEFAULT);
			saveReminderChannel.setDescription("Save Reminder Notifications");
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(saveReminderChannel);
		}
	}
	
	public static boolean isRunning(){
		return s_isRunning;
	}

	/**
	 * Starts the writer that encodes the cut WAV file into the output file.
	 */
	final void startSaving() {
		// Runs on the main thread through StartWriteTask, after SaveWorker has set mWriterCallback
		// and either mFdOut or mOutFilePath.
		try {
			SoundStreamFileWriter mp3Writer = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				mp3Writer = new SoundStreamFileWriter(1, mSrcWavFilePath, mFdOut.getFileDescriptor(), mTempo, mPitch);
			} else {
				mp3Writer = new SoundStreamFileWriter(1, mSrcWavFilePath, mOutFilePath, mTempo, mPitch);
            }

			mp3Writer.setFileWritingListener(mWriterCallback);
			
			new Thread(mp3Writer).start();
			mp3Writer.start();
			
		} catch (final IOException e) {
			// An IOException from creating the writer deletes the partial outputs, queues a
			// write-error notification and clears the running flag.
			Logger.logDebug(TAG, "SoundStreamFileWriter -> " + e.toString());
			e.printStackTrace();
			cleanupOutputFiles();
			Runnable runnable = new Runnable() {
				public void run() {
					showResultNotification(e, getResources().getText(R.string.write_error));
                }
            };
            mHandler.post(runnable); 
            s_isRunning = false;
		}
	}
	
	final void showErrorResId(Exception e, int stringId) {
		// Resolves the string resource and hands the text to showResultNotification.
		showResultNotification(e, getResources().getText(stringId));
	}
	/**
	 * Posts the result: id 1001 for success, 1002 for failure, both apart from progress id 1003.
	 * message is the text itself, not a resource id.
	 */
	final void showResultNotification(Exception e, CharSequence message) {
		// Id of a success notification, switched to the failure id when e is non-null, so a later
		// result replaces an earlier one of the same kind.
		int notiId = 1001;
		
		createSaveChannel();
		
		// Tapping a success notification opens MainActivity with the source marker and the saved
		// path as extras.
		Intent m_onOutSave = new Intent(this, MainActivity.class);
		m_onOutSave.putExtra("com.zendera.tcaudio.intent.from.where", "com.zendera.tcaudio.intent.from.FileSaveService");
		m_onOutSave.putExtra("com.zendera.tcaudio.intent.key.saved.filepath.string", mOutFilePath);
		Logger.logInfo(TAG, "INTENT_VALUE_FROM_FILESAVESERVICE mOutFilePath -> " + mOutFilePath);
		m_onOutSave.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// From API 31 a PendingIntent must declare its mutability, so IMMUTABLE is added there.
		int intentMutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent pi = PendingIntent.getActivity(FileSaveService.this, 200, m_onOutSave, intentMutability);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_save_reminder_1");
		builder.setSmallIcon(R.drawable.ic_stat_tcaudio_trans_logo);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		builder.setWhen(System.currentTimeMillis());

		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
		// A non-null e marks a failure, which cancels itself when tapped and has no tap target and
		// no actions.
		if (e != null) {
			notiId = 1002;
			Logger.logDebug(TAG, "Error: " + message);
			CharSequence errorMessage = getResources().getText(R.string.alert_title_failure);
			builder.setTicker(errorMessage);
			builder.setContentTitle(errorMessage);
			builder.setContentText(message);
			builder.setAutoCancel(true);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
		} else {
			// A success stays until dismissed and carries a tap target plus two actions.
			Logger.logInfo(TAG, "Success: " + message);
			CharSequence successMessage = getResources().getText(R.string.alert_title_success);
			builder.setTicker(successMessage);
			builder.setContentTitle(successMessage);
			builder.setContentText(message);
			builder.setContentIntent(pi);
			builder.setAutoCancel(false);
			builder.setPriority(NotificationCompat.PRIORITY_MAX);

			// The share action sends a broadcast with the output path back to mFileShareReceiver.
			Intent m_onFileSharing = new Intent("com.zendera.tcaudio.intent.action.filesaveservice.noti.sharefile");
			m_onFileSharing.putExtra("file_path", mOutFilePath);

			PendingIntent fileSharePi;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				fileSharePi = PendingIntent.getBroadcast(this, 0, m_onFileSharing, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				fileSharePi = PendingIntent.getBroadcast(this, 0, m_onFileSharing, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			builder.addAction(R.drawable.ic_share_white_24dp, getString(R.string.file_share_txt_name), fileSharePi);

			String extraSubject = getResources().getString(R.string.app_share_txt_name);
			// The second action shares fixed text about the app, not the saved file.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
			intent.putExtra(Intent.EXTRA_TEXT, "http://app-site.example/p/tcaudio.html");
			
			PendingIntent piShare;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				piShare = PendingIntent.getActivity(this, 202, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				piShare = PendingIntent.getActivity(this, 202, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			builder.addAction(R.drawable.ic_thumb_up_white_24dp, getString(R.string.app_share_txt_name), piShare);
		}
		
		Notification notification = builder.build();
		
		mNotificationManager.notify(notiId, notification);
	}

	/**
	 * Publishes the saved audio to the media store and notifies the file lists.
	 * Returns false when the file is too small.
	 */
	final boolean afterSavingAudio(CharSequence title, String outPath, long duration) {
		Logger.logInfo(TAG, "afterSavingAudio() -> " + title + " , " + outPath + " , " + duration);
		// From API 29 the entry SaveWorker inserted with IS_PENDING 1 is published by setting it
		// to 0, with the type flags as below, then the real file path is read back from DATA to
		// replace the URI path held in mOutFilePath.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// clear drops the insert-time columns, so the update only sets the pending flag and
			// the type flags.
			mPendingValues.clear();
			mPendingValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
			mPendingValues.put(MediaStore.Audio.Media.IS_RINGTONE, mMediaType == 3);
			mPendingValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, mMediaType == 2);
			mPendingValues.put(MediaStore.Audio.Media.IS_ALARM, mMediaType == 1);
			mPendingValues.put(MediaStore.Audio.Media.IS_MUSIC, mMediaType == 0);
			getContentResolver().update(mAudioUri, mPendingValues, null, null);
			Cursor cursor = getContentResolver().query(mAudioUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			// If no row comes back, mOutFilePath keeps the URI path.
			if (cursor.moveToNext()) {
				mOutFilePath = cursor.getString(dataColumn);
			}
			cursor.close();
		} else {
			// Before API 29 the file is checked and registered by its path; the size check runs
			// only on this branch.
			File outFile = new File(outPath);
			long fileSize = outFile.length();
			// A file of 512 bytes or less counts as a failed encode; it is deleted, and false
			// makes WriterCallback clean up and report failure.
			if (fileSize <= 512) {
				outFile.delete();
				// A service has no window for a dialog, so the message goes out as a toast.
				Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_LONG).show();
				return false;
			}
			// The MIME type is picked from the extension: "a.m4a" gives audio/mp4a-latm, and an
			// unknown extension falls back to audio/mpeg.
			String mimeType = outPath.endsWith(".mp3") ? "audio/mp3"
					: outPath.endsWith(".m4a") ? "audio/mp4a-latm"
					: outPath.endsWith(".wav") ? "audio/wav" : "audio/mpeg";
			String artistName = "" + getResources().getText(R.string.artist_name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, outPath);
			values.put(MediaStore.MediaColumns.TITLE, title.toString());
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, title.toString());
			values.put(MediaStore.MediaColumns.SIZE, fileSize);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.Audio.Media.ALBUM, "tc.audio");
			values.put(MediaStore.Audio.Media.ARTIST, artistName);
			values.put(MediaStore.Audio.Media.DURATION, duration);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, mMediaType == 3);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, mMediaType == 2);
			values.put(MediaStore.Audio.Media.IS_ALARM, mMediaType == 1);
			values.put(MediaStore.Audio.Media.IS_MUSIC, mMediaType == 0);
			// getContentUriForPath chooses the audio table that matches the path's storage volume.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(outPath);
			getContentResolver().insert(contentUri, values);
		}

		// Only music and alarm saves show the toast and refresh the lists; notification and
		// ringtone saves end here, still as a success.
		if (mMediaType != 0 && mMediaType != 1) {
			return true;
		}
		Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
		// Notifies observers of the primary audio URI so that lists backed by the media store
		// reload.
		getApplicationContext().getContentResolver().notifyChange(AlbumArtUtil.getPrimaryAudioContentUri(), null);
		sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refresh.filelist"));
		sendBroadcast(new Intent().setAction("com.zendera.tcaudio.intent.action.refresh.favorlist"));
		return true;
	}

	/**
	 * Handles the success notification's share action by opening a chooser for the saved file.
	 */
	BroadcastReceiver mFileShareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(TAG, "mFileShareReceiver -> onReceive : ");
			if (context == null || intent == null)
				return;

			if ("com.zendera.tcaudio.intent.action.filesaveservice.noti.sharefile".equals(intent.getAction())) {
				try {
					// A missing extra gives a null path, and new File then throws; the catch below
					// logs that instead of crashing the receiver.
					String filePath = intent.getStringExtra("file_path");
					File sendFile = new File(filePath);
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("audio/*");
					// A missing file still opens the chooser, only without the stream extra.
					if (sendFile.exists()) {
						// Above API 23 a FileProvider content URI is used, since file URIs exposed
						// to other apps throw from API 24.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
							Uri fileUri = FileProvider.getUriForFile(context, "com.zendera.tcaudio.fileprovider", sendFile);
							shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
						} else {
							Uri tempFile = Uri.fromFile(sendFile);
							shareIntent.putExtra(Intent.EXTRA_STREAM, tempFile);
						}
					}
					// NEW_TASK is needed to start an activity from a receiver's context.
					context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_txt_name)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
					// Closes the notification shade so the chooser can be seen.
					Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					context.sendBroadcast(it);
				} catch (Exception e) {
					Logger.logDebug(TAG, "mFileShareReceiver Exception -> " + e.toString());
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logInfo(TAG, "onStartCommand(startId: " + startId + ")");
		s_lastStartId = startId;
		
		// Only one save runs at a time; a request that arrives while s_isRunning is set only gets
		// a toast.
		if (s_isRunning) {
			Logger.logDebug(TAG, "Already Running : s_isRunning -> " + s_isRunning);
			Toast.makeText(this, R.string.work_in_progress_msg, Toast.LENGTH_SHORT).show();
			return START_NOT_STICKY;
		}
		
		s_isRunning = true;
		
		// Normally created in onCreate; it is created here only if missing.
		if (mHandler == null){
			mHandler = new Handler();
		}
		
        // The title and source path extras are required, because both are dereferenced below.
        CharSequence title = intent.getCharSequenceExtra("com.zendera.tcaudio.intent.key.title.charsequence");
        Logger.logInfo(TAG, "title :" + title);
        mTempo = intent.getFloatExtra("com.zendera.tcaudio.intent.key.tempo.float", 0);
        mPitch = intent.getFloatExtra("com.zendera.tcaudio.intent.key.pitch.float", 0);
        mFilename = intent.getStringExtra("com.zendera.tcaudio.intent.key.src.filepath.string");
        mMediaType = intent.getIntExtra("com.zendera.tcaudio.intent.key.media.type.int", 0);
        // Turns encoded spaces back into spaces, so "my%20song.mp3" becomes "my song.mp3"; other
        // escapes are left as they are.
        mFilename = mFilename.replaceAll("%20", " ");
        Logger.logInfo(TAG, "tempo :" + mTempo);
        Logger.logInfo(TAG, "pitch :" + mPitch);
        Logger.logInfo(TAG, "mFilename :" + mFilename);
		
		// Loop bounds are in microseconds; with the 0 defaults SaveWorker rejects the request as a
		// loop position error.
		long loopStartTimeL = intent.getLongExtra("com.zendera.tcaudio.intent.key.loop.start.microsec.long", 0);
		long loopEndTimeL = intent.getLongExtra("com.zendera.tcaudio.intent.key.loop.end.microsec.long", 0);
		
		mTitle = title.toString();
		createSaveChannel();

		s_notificationManager = NotificationManagerCompat.from(this);
		// A new builder is made for each request, and SaveWorker and WriterCallback later change
		// its title through this static.
		s_progressNotification = new NotificationCompat.Builder(this, "channel_save_reminder_1");

        // This delete intent reaches mNotiEventReceiver when the progress notification is
        // dismissed.
        Intent on_noti = new Intent();
        on_noti.setAction("com.zendera.tcaudio.intent.action.filesaveservice.noti.removed");
		int intentMutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent notiDeleteIntent = PendingIntent.getBroadcast(this, 203, on_noti, intentMutability);
		NotificationCompat.Builder builder = s_progressNotification;
		builder.setContentTitle(getString(R.string.progress_dialog_preparing));
		builder.setContentText(mTitle);
		builder.setSmallIcon(R.drawable.ic_stat_tcaudio_trans_logo);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		builder.setTicker(getString(R.string.save_start_message));
		// Indeterminate until the progress thread's first update.
		builder.setProgress(0, 0, true);
		builder.setOngoing(true);
		builder.setDeleteIntent(notiDeleteIntent);
		
		// Redraws id 1003 every 500 ms from mProgress; the cast truncates, so mProgress 37.8 shows
		// as 37 of 100.
		mProgressThread = new Thread() {
			@Override
			public void run() {
				mProgress = 0;
				while (mProgress <= 100.0) {
					s_progressNotification.setProgress(100, (int)mProgress, false);
					s_notificationManager.notify(1003, s_progressNotification.build());

					try {
						Thread.sleep(500);
						Logger.logInfo(TAG, "update notification progress");
					} catch (InterruptedException e) {
						Logger.logDebug(TAG, "sleep failure");
					}

					// Checked after the sleep, so the loop stops within about 500 ms of either
					// flag being cleared.
					if (!s_isRunning || !mIsSaving)
						break;
				}
				
				// One last update with the completion title, then the notification is cancelled at
				// once.
				NotificationCompat.Builder builder = s_progressNotification;
				builder.setContentTitle(getString(R.string.save_complete_message));
				builder.setProgress(0, 0, false);
				s_notificationManager.notify(1003, s_progressNotification.build());
				s_notificationManager.cancel(1003);
			}
		};
		mProgressThread.start();
		
		// The constructor takes the loop end before the loop start.
		mWorkThread = new SaveWorker(FileSaveService.this
				, loopEndTimeL
				, loopStartTimeL
				, title
		);
		mWorkThread.start();			
		
		return START_NOT_STICKY;
	}
}
