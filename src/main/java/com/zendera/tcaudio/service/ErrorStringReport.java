/*
 * Runnable that SaveWorker posts when AudioCutter cannot open the source; the blank exception
 * gives the failure layout with the prepared extension message.
 */
package com.zendera.tcaudio.service;

class ErrorStringReport implements Runnable {
    final SaveWorker worker;
    final String mErr;

    ErrorStringReport(SaveWorker worker, String mErr) {
        this.worker = worker;
        this.mErr = mErr;
    }

    public void run() {
        worker.owner.showResultNotification(new Exception(), mErr);
    }
}
