/*
 * Runnable that SaveWorker posts when opening the source throws an unexpected exception; shows the
 * read-error failure notification with that exception.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class GenericReadErrorReport implements Runnable {
    final SaveWorker worker;
    final Exception excep;

    GenericReadErrorReport(SaveWorker worker, Exception excep) {
        this.worker = worker;
        this.excep = excep;
    }

    public void run() {
        worker.owner.showResultNotification(excep,
                worker.owner.getResources().getText(R.string.read_error));
    }
}
