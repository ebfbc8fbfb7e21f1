/*
 * Stand-in for the SoundTouch audio library (com.smp.soundtouchandroid), which no registry serves:
 * the file writer. From run() on its own thread, once start() is called, it reads a .wav (or .mp3)
 * file (Source), changes its tempo and pitch (Stretch), encodes it as MP3 with jump3r and writes it
 * to the path or file descriptor it was given, which it closes. The output lasts the input's
 * duration / tempo. Listener calls are posted on the main looper: onProgressChanged with the
 * fraction done (and the output position in microseconds) at each whole percent, then
 * onFinishedWriting(true) once the file is written and closed, or onExceptionThrown(message) on
 * failure.
 */
package com.smp.soundtouchandroid;

import android.os.Handler;
import android.os.Looper;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SoundStreamFileWriter implements Runnable {
    /**
     * The writer's listener: onFinishedWriting(true) when the file is complete,
     * onFinishedWriting(false) when it failed.
     */
    public interface FileWritingListener extends OnProgressChangedListener {
        void onFinishedWriting(boolean success);
    }

    private final int id;
    private final Source src;
    private final OutputStream out;
    private final float tempo;
    private final float pitch;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile FileWritingListener listener;
    private boolean started;

    /** Writes to fd; tempo is a ratio, pitch in semitones. */
    public SoundStreamFileWriter(int id, String inPath, FileDescriptor fd, float tempo, float pitchSemi) throws IOException {
        this(id, new Source(inPath), new FileOutputStream(fd), tempo, pitchSemi);
    }

    /** Writes to the file at outPath; tempo is a ratio, pitch in semitones. */
    public SoundStreamFileWriter(int id, String inPath, String outPath, float tempo, float pitchSemi) throws IOException {
        this(id, new Source(inPath), new FileOutputStream(outPath), tempo, pitchSemi);
    }

    private SoundStreamFileWriter(int id, Source src, OutputStream out, float tempo, float pitchSemi) {
        this.id = id;
        this.src = src;
        this.out = out;
        this.tempo = tempo;
        this.pitch = pitchSemi;
    }

    /** Sets the listener. */
    public void setFileWritingListener(FileWritingListener listener) {
        this.listener = listener;
    }

    /** Starts writing. */
    public synchronized void start() {
        started = true;
        notifyAll();
    }

    @Override
    public void run() {
        try (OutputStream o = out; Source in = src) {
            synchronized (this) {
                while (!started) {
                    wait();
                }
            }
            Stretch stretch = new Stretch(in.channels, in.rate);
            stretch.set(tempo, pitch);
            LameEncoder encoder = new LameEncoder(
                    new javax.sound.sampled.AudioFormat(in.rate, 16, in.channels, true, false),
                    128, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            short[] pcm = new short[4096 / in.channels * in.channels];
            byte[] bytes = new byte[pcm.length * 2];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            long total = Math.max(1, Math.round(in.frames / (double) tempo));
            long done = 0;
            long percent = 0;
            int n;
            while (done < total && (n = stretch.read(in, pcm)) > 0) {
                n = (int) Math.min(n, total - done);
                for (int k = 0; k < n * in.channels; k++) {
                    bytes[2 * k] = (byte) pcm[k];
                    bytes[2 * k + 1] = (byte) (pcm[k] >> 8);
                }
                o.write(mp3, 0, encoder.encodeBuffer(bytes, 0, n * in.channels * 2, mp3));
                done += n;
                if (done * 100 / total > percent) {
                    percent = done * 100 / total;
                    double fraction = done / (double) total;
                    long us = done * 1000000L / in.rate;
                    post(listener -> listener.onProgressChanged(id, fraction, us));
                }
            }
            o.write(mp3, 0, encoder.encodeFinish(mp3));
            encoder.close();
        } catch (Exception e) {
            post(listener -> listener.onExceptionThrown(e.toString()));
            return;
        }
        post(listener -> listener.onFinishedWriting(true));
    }

    private interface Call {
        void on(FileWritingListener listener);
    }

    private void post(Call call) {
        main.post(() -> {
            FileWritingListener l = listener;
            if (l != null) {
                call.on(l);
            }
        });
    }
}
