/*
 * Runnable posted when SaveWorker gets no cache WAV path; shows the no-unique-filename failure
 * notification.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class NoUniqueNameAlert implements Runnable {
    final SaveWorker worker;

    NoUniqueNameAlert(SaveWorker worker) {
        this.worker = worker;
    }

    public void run() {
        worker.owner.showErrorResId(new Exception(), R.string.no_unique_filename);
    }
}
