/*
 * Runnable that SaveWorker posts so startSaving creates and starts the writer on the main thread.
 */
package com.zendera.tcaudio.service;

class StartWriteTask implements Runnable {
    final SaveWorker worker;

    StartWriteTask(SaveWorker worker) {
        this.worker = worker;
    }

    public void run() {
        worker.owner.startSaving();
    }
}
