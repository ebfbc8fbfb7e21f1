/*
 * Listener for the SoundStreamFileWriter that encodes the cache WAV; it drives the second half of
 * the progress bar and ends the save. On success it works out the saved duration and calls
 * afterSavingAudio, then either deletes the WAV and posts the success report or cleans up and
 * posts a failure report. Every ending clears s_isRunning. Reports go through the service handler
 * because the writer runs in its own thread.
 */
package com.zendera.tcaudio.service;

import android.os.Build;

import com.smp.soundtouchandroid.SoundStreamAudioPlayer;
import com.smp.soundtouchandroid.SoundStreamFileWriter;
import com.zendera.tcaudio.R;
import com.zendera.tcaudio.util.Logger;

import java.io.File;

class WriterCallback implements SoundStreamFileWriter.FileWritingListener {
    final SaveWorker worker;
    /**
     * Range length in milliseconds plus 500, as computed by SaveWorker.
     */
    final long durationMs;
    final File wavFile;

    WriterCallback(SaveWorker worker, long durationMs, File wavFile) {
        this.worker = worker;
        this.durationMs = durationMs;
        this.wavFile = wavFile;
    }

    public void onFinishedWriting(boolean success) {
        Logger.logInfo(FileSaveService.TAG, "onFinishedWriting -> " + String.valueOf(success));

        // The try only guards cleanup and posting, and cleanupOutputFiles also cancels the
        // progress notification.
        if (!success) {
            try {
                worker.owner.cleanupOutputFiles();
                worker.owner.mHandler.post(new FinishFailedReport(this));
                FileSaveService.s_isRunning = false;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Logger.logDebug(FileSaveService.TAG, e.toString());
                Exception excep = new Exception(e.toString());
                worker.owner.cleanupOutputFiles();
                worker.owner.mHandler.post(new OutOfMemoryReport(this, excep));
                FileSaveService.s_isRunning = false;
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.logDebug(FileSaveService.TAG, exception.toString());
                worker.owner.cleanupOutputFiles();
                worker.owner.mHandler.post(new FinishWriteErrorReport(this, exception));
                FileSaveService.s_isRunning = false;
            }
            return;
        }
        // success == true
        FileSaveService.s_progressNotification.setContentTitle(worker.owner.getString(R.string.save_finishing_message));

        // From API 29 the computed range duration is stored as it is.
        long originalDurationMs = durationMs;
        // Before API 29 the written file is opened and its duration divided by 1000 replaces the
        // computed value; if opening fails, the computed value is kept.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                SoundStreamAudioPlayer outputPlayer = new SoundStreamAudioPlayer(3
                        , worker.owner.mOutFilePath
                        , worker.owner.mTempo
                        , worker.owner.mPitch
                );
                originalDurationMs = outputPlayer.getDuration() / 1000;

            } catch (Exception e) {
                Logger.logDebug(FileSaveService.TAG, "testAudioPlayer -> " + e.toString());
            }
        }

        final Runnable runnable;
        // Before API 29, false means the file was 512 bytes or less and has already been deleted.
        if (worker.owner.afterSavingAudio(worker.title, worker.owner.mOutFilePath, originalDurationMs)) {
            if (wavFile.exists()) {
                wavFile.delete();
            }

            // Leaves only the result notification that is posted next.
            FileSaveService.s_notificationManager.cancel(1003);

            runnable = new SaveSuccessReport(this);
        } else {
            worker.owner.cleanupOutputFiles();

            runnable = new SaveFailedReport(this);
        }

        worker.owner.mHandler.post(runnable);
        FileSaveService.s_isRunning = false;
        worker.owner.mProgressThread = null;
    }

    /**
     * On a writer error the outputs are removed. The writer's message is only logged and kept in
     * the exception, while the notification shows the write-error text.
     */
    public void onExceptionThrown(String message) {
        Logger.logDebug(FileSaveService.TAG, "onExceptionThrown -> " + message);
        Exception e = new Exception(message);
        worker.owner.cleanupOutputFiles();

        worker.owner.mHandler.post(new WriterExceptionReport(this, e));
        FileSaveService.s_isRunning = false;
    }

    public void onTrackEnd(int trackId) {
        Logger.logInfo(FileSaveService.TAG, "onTrackEnd - " + String.format("%d", trackId));
    }

    /**
     * With fraction from 0 to 1 this fills the upper half of the bar, e.g. 0.4 gives 70.
     */
    public void onProgressChanged(int trackId, double fraction, long positionUs) {
        Logger.logInfo(FileSaveService.TAG, "onProgressChanged - " + fraction);
        // The 50 to 100 range continues from the cut's 0 to 50.
        worker.owner.mProgress = fraction * 50.0 + 50.0;
    }
}
