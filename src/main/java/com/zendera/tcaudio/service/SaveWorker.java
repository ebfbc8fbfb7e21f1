/*
 * Worker thread that does the slow part of a save off the main thread. It opens the source with
 * AudioCutter, checks the loop range, cuts the range into a cache WAV and prepares the MP3 output.
 * On each failure it sets the service's flags, may delete outputs, posts a report Runnable to the
 * service handler and returns, and some of these paths also stop the service. On success it stores
 * a WriterCallback in the service and posts StartWriteTask, so encoding starts on the main thread.
 * All state goes through the owning FileSaveService's fields.
 */
package com.zendera.tcaudio.service;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.zendera.tcaudio.R;
import com.zendera.tcaudio.util.AlbumArtUtil;
import com.zendera.tcaudio.util.AudioCutter;
import com.zendera.tcaudio.util.FilePathUtil;
import com.zendera.tcaudio.util.ImageLoader;
import com.zendera.tcaudio.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

class SaveWorker extends Thread {
    final FileSaveService owner;
    /**
     * Loop end and start in microseconds, as read from the start intent.
     */
    final long loopEnd;
    final long loopStart;
    /**
     * Used to build the cache and output names and shown as the success notification's text.
     */
    final CharSequence title;

    SaveWorker(FileSaveService owner, long loopEnd, long loopStart, CharSequence title) {
        super();
        this.owner = owner;
        this.loopEnd = loopEnd;
        this.loopStart = loopStart;
        this.title = title;
    }

    @Override
    public void run() {
        owner.mHandler.post(new Runnable() {
            public void run() {
            }
        });


        owner.mSrcFile = new File(owner.mFilename);
        // Starts the 100 ms throttle window now, so the first cut progress update waits at least
        // that long.
        owner.mLastProgressTime = ImageLoader.getCurrentMillis();
        // Must be set before the cut, since ProgressReporter returns it and false cancels the cut.
        owner.mIsSaving = true;
        AudioCutter.CutProgressListener mProgressListener = new ProgressReporter(this);

        try {
            // A null return means AudioCutter could not open the file, and the file's extension
            // then picks the message.
            owner.mAudioCutter = AudioCutter.open(owner.mSrcFile.getAbsolutePath(), mProgressListener);
            if (owner.mAudioCutter == null) {
                owner.mIsSaving = false;
                // "Song.FLAC" becomes "song.flac" and splits into [song, flac], so the message
                // ends in "flac"; "song" alone has no extension and gets the no-extension text.
                String lowerName = owner.mSrcFile.getName().toLowerCase();
                String[] components = lowerName.split("\\.");
                String err;
                if (components.length < 2) {
                    err = owner.getResources().getString(
                            R.string.no_extension_error);
                } else {
                    err = owner.getResources().getString(
                            R.string.bad_extension_error) + " " + components[components.length - 1];
                }
                owner.mHandler.post(new ErrorStringReport(this, err));
            }
        } catch (final FileNotFoundException e) {
            // Each catch clears mIsSaving, so the check below ends the run.
            owner.mIsSaving = false;
            owner.mAudioCutter = null;
            e.printStackTrace();
            owner.mLastError = "FileNotFoundException -> " + e.toString();
            Logger.logDebug(FileSaveService.TAG, owner.mLastError);
            owner.mHandler.post(new ReadErrorReport(this, e));
        } catch (final Exception e) {
            owner.mIsSaving = false;
            owner.mAudioCutter = null;
            e.printStackTrace();
            owner.mLastError = e.toString();
            Logger.logDebug(FileSaveService.TAG, owner.mLastError);
            owner.mHandler.post(new GenericReadErrorReport(this, e));
        } catch (final OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch, and it is
            // wrapped to fit the report's type.
            owner.mIsSaving = false;
            owner.mAudioCutter = null;
            e.printStackTrace();
            owner.mLastError = "OutOfMemoryError -> " + e.toString();
            Exception excep = new Exception(e.toString());
            Logger.logDebug(FileSaveService.TAG, owner.mLastError);
            owner.mHandler.post(new OutOfMemoryAlert(this, excep));
        }

        // Reached after any open failure or a cancel from the notification receiver, so an open
        // failure posts both its report and this toast.
        if (!owner.mIsSaving) {
            owner.mAudioCutter = null;
            owner.mHandler.post(new CancelToast(this));
            FileSaveService.s_isRunning = false;
            return;
        }

        owner.mHandler.post(new Runnable() {
            public void run() {
            }
        });

        if (owner.mAudioCutter == null) {
            owner.cleanupOutputFiles();
            owner.stopSelf();
            return;
        }

        // The progress thread picks this title up on its next rebuild.
        FileSaveService.s_progressNotification.setContentTitle(owner.getString(R.string.progress_dialog_saving));

        // Rejects a missing or empty range, for example loopEnd 0, or loopStart 5,000,000 with
        // loopEnd 5,000,000.
        if (loopEnd <= 0 || loopStart >= loopEnd) {
            Logger.logDebug(FileSaveService.TAG, "");
            owner.mAudioCutter = null;
            String message = owner.getString(R.string.loop_position_error);
            Exception excep = new Exception("Loop Position Error");
            owner.mHandler.post(new SaveErrorDetailReport(this, excep, message));
            owner.cleanupOutputFiles();
            owner.stopSelf(FileSaveService.s_lastStartId);
            return;
        }

        // Microseconds to seconds, keeping the fraction
        float startTime = loopStart / 1000000f;
        float endTime = loopEnd / 1000000f;
        // e.g. loopStart 1,500,000 and loopEnd 4,900,000 give startTime 1.5, endTime 4.9 and
        // duration 3.4.
        double duration = endTime - startTime;

        // Range length in milliseconds plus 500, so 3,400,000 us gives 3900. WriterCallback stores
        // it as the duration from API 29, and before API 29 when reading the output's length
        // fails.
        long durationL = (loopEnd - loopStart) / 1000 + 500;

        Logger.logInfo(FileSaveService.TAG,
                "duration(sec) : " + String.valueOf((int) (duration + 0.5)) + ", startTime : "
                        + String.valueOf(startTime) + ", endTime : "
                        + String.valueOf(endTime));
        Logger.logInfo(FileSaveService.TAG,
                "durationL : " + String.valueOf(durationL) + ", loopStartTimeL : "
                        + String.valueOf(loopStart) + ", loopEndTimeL : "
                        + String.valueOf(loopEnd));

        // Cache WAV path built from the title; a null result is reported with the
        // no-unique-filename message.
        owner.mSrcWavFilePath = FilePathUtil.buildCachePath(owner.getApplicationContext(), title, ".wav");

        Logger.logInfo(FileSaveService.TAG, "mSrcWavFilePath :" + owner.mSrcWavFilePath);
        // cleanupOutputFiles here and on the range error also clears s_isRunning and cancels the
        // progress notification.
        if (owner.mSrcWavFilePath == null) {
            owner.mAudioCutter = null;
            owner.cleanupOutputFiles();
            owner.mHandler.post(new NoUniqueNameAlert(this));
            owner.stopSelf(FileSaveService.s_lastStartId);
            return;
        }

        File wavFile = new File(owner.mSrcWavFilePath);

        try {
            // Writes the span from startTime to endTime seconds into wavFile, reporting through
            // ProgressReporter.
            owner.mAudioCutter.cut(wavFile, startTime, endTime);
        } catch (java.lang.Exception exception) {
            owner.mAudioCutter = null;
            owner.cleanupOutputFiles();
            if (wavFile.exists()) {
                wavFile.delete();
            }
            owner.mLastError = exception.toString();
            Logger.logDebug(FileSaveService.TAG, owner.mLastError);
            CharSequence errorMsg;
            // A full disk is recognised only by this exact message text; its exception is then
            // dropped before the report is posted.
            if (exception.getMessage() != null && exception.getMessage().equals("No space left on device")) {
                errorMsg = owner.getResources().getText(R.string.no_space_error);
                exception = null;
            } else {
                errorMsg = owner.getResources().getText(R.string.write_error);
            }
            owner.mHandler.post(new SaveErrorReport(this, exception, errorMsg));
            FileSaveService.s_isRunning = false;
            owner.stopSelf(FileSaveService.s_lastStartId);
            return;
        }

        // The cutter is not needed once the WAV exists.
        owner.mAudioCutter = null;

        // From API 29 the output is a MediaStore entry under Music/tc.audio, inserted with
        // IS_PENDING 1 so it stays hidden until afterSavingAudio publishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Unique display name built from the title with the .mp3 extension.
            String outFileName = FilePathUtil.buildUniqueFileName(owner.getApplicationContext(), title, ".mp3");

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, outFileName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, outFileName);
            String artistName = "" + owner.getResources().getText(R.string.artist_name);
            values.put(MediaStore.MediaColumns.ALBUM, "tc.audio");
            values.put(MediaStore.MediaColumns.ARTIST, artistName);
            // DATE_ADDED is in seconds, hence the division of the millisecond clock.
            values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/tc.audio");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            owner.mPendingValues = values;

            Uri pathUri = AlbumArtUtil.getPrimaryAudioContentUri();
            owner.mAudioUri = owner.getContentResolver().insert(pathUri, values);
            // Holds the URI path until afterSavingAudio replaces it with the file path from DATA.
            owner.mOutFilePath = owner.mAudioUri.getPath();
            Logger.logInfo(FileSaveService.TAG, "Build.VERSION_CODES.Q > mAudioUri(string): " + owner.mAudioUri.toString());
            Logger.logInfo(FileSaveService.TAG, "Build.VERSION_CODES.Q > mAudioUri(path): " + owner.mAudioUri.getPath());

            try {
                // A failed open is caught below and logged, and the null check after it ends the
                // run.
                owner.mFdOut = owner.getContentResolver().openFileDescriptor(owner.mAudioUri, "w");
                Logger.logInfo(FileSaveService.TAG, "Build.VERSION_CODES.Q > mFdOut(string): " + owner.mFdOut.toString());
                Logger.logInfo(FileSaveService.TAG, "Build.VERSION_CODES.Q > mFdOut(fd.string): " + owner.mFdOut.getFileDescriptor().toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.logDebug(FileSaveService.TAG, "ParcelFileDescriptor 생성 에러 : " + e.toString());
            }

            if (owner.mFdOut == null) { // 저장할 file open error로 stop service
                Logger.logDebug(FileSaveService.TAG, "ParcelFileDescriptor 생성 에러 : null");
                if (wavFile.exists()) {
                    wavFile.delete();
                }
                // The pending entry inserted above is removed with the output it was for.
                owner.getContentResolver().delete(owner.mAudioUri, null, null);
                // Cancelled directly, because this path does not call cleanupOutputFiles.
                FileSaveService.s_notificationManager.cancel(1003);
                owner.mHandler.post(new ParcelFdErrorReport(this));
                FileSaveService.s_isRunning = false;
                owner.stopSelf();
                return;
            }
        } else {
            // Before API 29 the output is a plain file path built from the title; a null result is
            // reported as no unique name.
            owner.mOutFilePath = FilePathUtil.buildMusicPath(owner.getApplicationContext(), title, ".mp3");

            Logger.logInfo(FileSaveService.TAG, "mOutFilePath :" + owner.mOutFilePath);
            if (owner.mOutFilePath == null) {
                if (wavFile.exists()) {
                    wavFile.delete();
                }
                FileSaveService.s_notificationManager.cancel(1003);
                owner.mHandler.post(new NoUniqueNameAlertLegacy(this));
                FileSaveService.s_isRunning = false;
                owner.stopSelf();
                return;
            }
            // Stored so that cleanupOutputFiles can delete a partial file after a failed write.
            owner.mOutfile = new File(owner.mOutFilePath);
        }
        // The callback carries the duration for the media entry and the WAV so it can delete the
        // WAV after a successful save.
        owner.mWriterCallback = new WriterCallback(this, durationL, wavFile);
        // startSaving creates and starts the writer on the main thread.
        owner.mHandler.post(new StartWriteTask(this));
    }
}
