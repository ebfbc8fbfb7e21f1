/*
 * Stand-in for the SoundTouch audio library (com.smp.soundtouchandroid), which no registry serves:
 * the listener of the player SoundStreamAudioPlayer and the writer SoundStreamFileWriter. Both post
 * every call on the main thread.
 */
package com.smp.soundtouchandroid;

public interface OnProgressChangedListener {
    /** Decoding, playing or encoding failed; message says why. */
    void onExceptionThrown(String message);

    /** The player reached the end of the file and paused. */
    void onTrackEnd(int trackId);

    /** Progress: fraction 0..1 of the work, position in microseconds. */
    void onProgressChanged(int trackId, double fraction, long positionUs);
}
