/*
 * Runnable posted when the cut fails. With the null exception that SaveWorker passes for a full
 * disk, showResultNotification takes its success branch with the no-space text.
 */
package com.zendera.tcaudio.service;

class SaveErrorReport implements Runnable {
    final SaveWorker worker;
    final Exception exception;
    final CharSequence errorMsg;

    SaveErrorReport(SaveWorker worker, Exception exception, CharSequence errorMsg) {
        this.worker = worker;
        this.exception = exception;
        this.errorMsg = errorMsg;
    }

    public void run() {
        worker.owner.showResultNotification(exception, errorMsg);
    }
}
