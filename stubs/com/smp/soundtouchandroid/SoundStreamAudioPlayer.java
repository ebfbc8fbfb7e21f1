/*
 * Stand-in for the SoundTouch audio library (com.smp.soundtouchandroid), which no registry serves:
 * the player. It opens a .wav or .mp3 file (Source), changes its tempo and pitch (Stretch) and
 * writes it to an AudioTrack at the file's rate, from run() on its own thread. It paces itself by
 * the wall clock, keeping at most 100 ms written ahead of what has been heard, so the position
 * moves as a listener hears it: tempo microseconds of the file per microsecond of real time.
 * Positions, the duration and loop points are microseconds of the file. It starts paused; the
 * end of the file pauses it; listener calls are posted on the main looper.
 */
package com.smp.soundtouchandroid;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class SoundStreamAudioPlayer implements Runnable {
    private static final long UNSET = Long.MIN_VALUE;

    private final int id;
    private final Source src;
    private final Stretch stretch;
    private final AudioTrack track;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile OnProgressChangedListener listener;
    private volatile float tempo;
    private volatile float pitch;
    private volatile long loopA = UNSET;
    private volatile long loopB = UNSET;
    // Guarded by this.
    private long position;
    private long pendingSeek = -1;
    private boolean paused = true;
    private boolean stopped;
    private boolean finished;

    /** Opens the file at path; tempo is a ratio, pitch in semitones. Throws for an unsupported format. */
    public SoundStreamAudioPlayer(int id, String path, float tempo, float pitchSemi) throws IOException {
        this.id = id;
        this.tempo = tempo;
        this.pitch = pitchSemi;
        src = new Source(path);
        stretch = new Stretch(src.channels, src.rate);
        int mask = src.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = Math.max(AudioTrack.getMinBufferSize(src.rate, mask, AudioFormat.ENCODING_PCM_16BIT),
                src.rate / 5 * 2 * src.channels);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(src.rate).setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(size)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    /** Sets the listener. */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /** Starts or resumes playback. */
    public synchronized void start() {
        paused = false;
        notifyAll();
    }

    /** Pauses playback. */
    public synchronized void pause() {
        paused = true;
        notifyAll();
    }

    /** Stops for good: run() releases the file and the AudioTrack and returns. */
    public synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /** True once stopped or failed. */
    public synchronized boolean isFinished() {
        return stopped || finished;
    }

    /** True while both loop points are set, A before B. */
    public boolean isLooping() {
        long a = loopA;
        return a >= 0 && loopB > a;
    }

    public float getTempo() {
        return tempo;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public float getPitchSemi() {
        return pitch;
    }

    public void setPitchSemi(float pitchSemi) {
        this.pitch = pitchSemi;
    }

    /** Duration of the file, microseconds. */
    public long getDuration() {
        return src.durationUs();
    }

    /** Position in the file that is being heard, microseconds. */
    public synchronized long getPlayedDuration() {
        return position;
    }

    /** Moves to us; a flushing seek also pauses, and the caller starts again with start(). */
    public synchronized void seekTo(long us, boolean flush) {
        position = pendingSeek = Math.max(0, Math.min(us, getDuration()));
        if (flush) {
            paused = true;
        }
        notifyAll();
    }

    /** Sets loop start A, microseconds. */
    public void setLoopStart(long us) {
        loopA = us;
    }

    /** Sets loop end B, microseconds. While A and B are set, reaching B goes back to A. */
    public void setLoopEnd(long us) {
        loopB = us;
    }

    /** Clears both loop points. */
    public void clearLoopPoints() {
        loopA = loopB = UNSET;
    }

    /** Loop start A, Long.MIN_VALUE when unset. */
    public long getLoopStart() {
        return loopA;
    }

    /** Loop end B, Long.MIN_VALUE when unset. */
    public long getLoopEnd() {
        return loopB;
    }

    /** The AudioTrack's audio session id, for effects. */
    public int getSessionId() {
        return track.getAudioSessionId();
    }

    @Override
    public void run() {
        int rate = src.rate;
        short[] pcm = new short[rate / 50 * src.channels];   // 20 ms
        byte[] bytes = new byte[pcm.length * 2];
        long lead = rate / 10;
        long written = 0;      // frames written since the last seek
        double heard = 0;      // of those, frames heard by the wall clock
        double at = 0;         // file position of the next frame to write, microseconds
        long clock = 0;
        boolean playing = false;
        boolean ended = false;
        try {
            while (true) {
                long target;
                boolean run;
                synchronized (this) {
                    while (paused && pendingSeek < 0 && !stopped) {
                        wait();
                    }
                    if (stopped) {
                        break;
                    }
                    target = pendingSeek;
                    pendingSeek = -1;
                    run = !paused;
                }
                long now = System.nanoTime();
                if (playing) {
                    heard = Math.min(written, heard + (now - clock) * rate / 1e9);
                }
                clock = now;
                float t = tempo;
                long a = loopA;
                long b = loopB;
                boolean atLoopEnd = a >= 0 && b > a && at >= b;
                if (target < 0 && playing && heard >= written && (atLoopEnd || ended)) {
                    target = atLoopEnd ? a : -1;
                    if (ended && !atLoopEnd) {
                        synchronized (this) {
                            if (pendingSeek >= 0) {
                                continue;
                            }
                            paused = true;
                            position = getDuration();
                        }
                        track.pause();
                        playing = false;
                        main.post(() -> {
                            OnProgressChangedListener l = listener;
                            if (l != null) {
                                l.onTrackEnd(id);
                            }
                        });
                        continue;
                    }
                }
                if (target >= 0) {
                    track.pause();
                    track.flush();
                    playing = false;
                    src.seek(src.frameAt(target));
                    stretch.clear();
                    written = 0;
                    heard = 0;
                    at = target;
                    ended = false;
                }
                if (run != playing) {
                    if (run) {
                        track.play();
                    } else {
                        track.pause();
                    }
                    playing = run;
                }
                if (!playing) {
                    continue;
                }
                synchronized (this) {
                    if (pendingSeek < 0) {
                        position = (long) Math.max(0, Math.min(getDuration(), at - (written - heard) * 1e6 * t / rate));
                    }
                }
                if (written - heard < lead && !ended && !atLoopEnd) {
                    stretch.set(t, pitch);
                    int n = stretch.read(src, pcm);
                    ended = n == 0;
                    for (int k = 0; k < n * src.channels; k++) {
                        bytes[2 * k] = (byte) pcm[k];
                        bytes[2 * k + 1] = (byte) (pcm[k] >> 8);
                    }
                    track.write(bytes, 0, n * src.channels * 2);
                    written += n;
                    at += n * 1e6 * t / rate;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (Exception e) {
            main.post(() -> {
                OnProgressChangedListener l = listener;
                if (l != null) {
                    l.onExceptionThrown(e.toString());
                }
            });
        } finally {
            synchronized (this) {
                finished = true;
            }
            track.release();
            try {
                src.close();
            } catch (IOException ignored) {
            }
        }
    }
}
