/*
 * Cut-progress listener that maps the cut's 0 to 1 fraction onto the first half of mProgress, at
 * most once per 100 ms; 0.6 gives 30 and 0.59 truncates to 29. It hands mIsSaving back, so
 * clearing that flag stops the cut.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.util.AudioCutter;
import com.zendera.tcaudio.util.ImageLoader;

class ProgressReporter implements AudioCutter.CutProgressListener {
    final SaveWorker worker;

    ProgressReporter(SaveWorker worker) {
        this.worker = worker;
    }

    public boolean onProgress(double proportionComplete) {
        long now = ImageLoader.getCurrentMillis();
        if (now - worker.owner.mLastProgressTime > 100) {
            worker.owner.mProgress = (int) (proportionComplete * 50.0);
            worker.owner.mLastProgressTime = now;
        }
        return worker.owner.mIsSaving; // Return false if we want to cancel
    }
}
