/*
 * Runnable that WriterCallback posts when the writer finishes unsuccessfully; a fresh exception
 * selects the failure layout with the write-error text.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class FinishFailedReport implements Runnable {
    final WriterCallback callback;

    FinishFailedReport(WriterCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.worker.owner.showResultNotification(new Exception("Finish failed"),
                callback.worker.owner.getResources().getText(R.string.write_error)
        );

    }
}
