/*
 * Runnable that shows a failure notification with a message supplied by the caller; SaveWorker
 * uses it for an invalid loop range.
 */
package com.zendera.tcaudio.service;

class SaveErrorDetailReport implements Runnable {
    final SaveWorker worker;
    final Exception excep;
    final CharSequence message;

    SaveErrorDetailReport(SaveWorker worker, Exception excep, CharSequence message) {
        this.worker = worker;
        this.excep = excep;
        this.message = message;
    }

    public void run() {
        worker.owner.showResultNotification(excep, message);
    }
}
