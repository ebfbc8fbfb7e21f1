package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

/**
 * Reports that afterSavingAudio rejected the saved file, using the write-error text.
 */
class SaveFailedReport implements Runnable {
    final WriterCallback callback;

    SaveFailedReport(WriterCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.worker.owner.showResultNotification(new Exception("Finish failed"),
                callback.worker.owner.getResources().getText(R.string.write_error));
    }
}
