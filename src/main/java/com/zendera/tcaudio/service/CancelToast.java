/*
 * Runnable that SaveWorker posts to the service handler to show a short cancel toast, using the
 * owning service as context.
 */
package com.zendera.tcaudio.service;

import android.widget.Toast;

import com.zendera.tcaudio.R;

class CancelToast implements Runnable {
    final SaveWorker worker;

    CancelToast(SaveWorker worker) {
        this.worker = worker;
    }

    public void run() {
        Toast.makeText(worker.owner, R.string.save_cancel_message, Toast.LENGTH_SHORT).show();
    }
}
