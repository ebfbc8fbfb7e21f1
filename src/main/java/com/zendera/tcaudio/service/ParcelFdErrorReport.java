/*
 * Runnable posted when the pending media entry yields no write descriptor; shows the write-error
 * failure notification.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class ParcelFdErrorReport implements Runnable {
    final SaveWorker worker;

    ParcelFdErrorReport(SaveWorker worker) {
        this.worker = worker;
    }

    public void run() {
        worker.owner.showErrorResId(new Exception(), R.string.write_error);
    }
}
