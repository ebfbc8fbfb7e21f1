/*
 * Runnable that shows the write-error failure notification for an exception caught during
 * WriterCallback's cleanup after an unsuccessful finish.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class FinishWriteErrorReport implements Runnable {
    final WriterCallback callback;
    final Exception e;

    FinishWriteErrorReport(WriterCallback callback, Exception e) {
        this.callback = callback;
        this.e = e;
    }

    public void run() {
        callback.worker.owner.showResultNotification(e, callback.worker.owner.getResources().getText(R.string.write_error));
    }
}
