/*
 * Runnable that SaveWorker posts when the source file cannot be opened; shows the read-error
 * failure notification carrying the FileNotFoundException.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

import java.io.FileNotFoundException;

class ReadErrorReport implements Runnable {
    final SaveWorker worker;
    final FileNotFoundException exception;

    ReadErrorReport(SaveWorker worker, FileNotFoundException exception) {
        this.worker = worker;
        this.exception = exception;
    }

    public void run() {
        worker.owner.showResultNotification(exception,
                worker.owner.getResources().getText(R.string.read_error));
    }
}
