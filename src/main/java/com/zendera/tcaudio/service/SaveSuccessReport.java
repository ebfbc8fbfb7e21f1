/*
 * Runnable posted after afterSavingAudio succeeds; shows the success notification with the
 * request's title as its text.
 */
package com.zendera.tcaudio.service;

class SaveSuccessReport implements Runnable {
    final WriterCallback callback;

    SaveSuccessReport(WriterCallback callback) {
        this.callback = callback;
    }

    public void run() {
        callback.worker.owner.showResultNotification(null, callback.worker.title);
    }
}
