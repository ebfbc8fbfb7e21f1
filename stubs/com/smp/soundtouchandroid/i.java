/*
 * Stand-in for the SoundTouch audio library (com.smp.soundtouchandroid), which no registry serves:
 * the listener of the player j and the writer l. Both post every call on the main thread.
 */
package com.smp.soundtouchandroid;

public interface i {
    /** Decoding, playing or encoding failed; message says why. */
    void b(String message);

    /** The player reached the end of the file and paused. */
    void c(int trackId);

    /** Progress: fraction 0..1 of the work, position in microseconds. */
    void d(int trackId, double fraction, long positionUs);
}
