/*
 * Runnable posted when opening the source runs out of memory; shows the out-of-memory failure with
 * the error wrapped as an exception.
 */
package com.zendera.tcaudio.service;

import com.zendera.tcaudio.R;

class OutOfMemoryAlert implements Runnable {
    final SaveWorker worker;
    final Exception excep;

    OutOfMemoryAlert(SaveWorker worker, Exception excep) {
        this.worker = worker;
        this.excep = excep;
    }

    public void run() {
        worker.owner.showErrorResId(excep, R.string.out_of_memory_error);
    }
}
