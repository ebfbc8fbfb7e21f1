/*
 * Runnable that WriterCallback posts when the writer reports an exception; shows the write-error
 * failure notification, and the writer's message stays only in the exception.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class WriterExceptionReport implements Runnable {
    final WriterCallback callback;
    final Exception e;

    WriterExceptionReport(WriterCallback callback, Exception e) {
        this.callback = callback;
        this.e = e;
    }

    public void run() {
        callback.worker.owner.showResultNotification(e,
                callback.worker.owner.getResources().getText(R.string.write_error));
    }
}
