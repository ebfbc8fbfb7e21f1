/*
 * Runnable that WriterCallback posts when its failure cleanup runs out of memory; shows the
 * out-of-memory failure notification with the wrapped error.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class OutOfMemoryReport implements Runnable {
    final WriterCallback callback;
    final Exception exception;

    OutOfMemoryReport(WriterCallback callback, Exception exception) {
        this.callback = callback;
        this.exception = exception;
    }

    public void run() {
        callback.worker.owner.showErrorResId(exception, R.string.out_of_memory_error);
    }
}
