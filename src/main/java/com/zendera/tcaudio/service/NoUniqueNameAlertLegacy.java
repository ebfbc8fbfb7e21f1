/*
 * Runnable posted before API 29 when no output music path is built; shows the no-unique-filename
 * failure notification.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class NoUniqueNameAlertLegacy implements Runnable {
    final SaveWorker worker;

    NoUniqueNameAlertLegacy(SaveWorker worker) {
        this.worker = worker;
    }

    public void run() {
        worker.owner.showErrorResId(new Exception(), R.string.no_unique_filename);
    }
}
