/*
 * Stand-in for the SoundTouch audio library (com.smp.soundtouchandroid), which no registry serves:
 * the tempo and pitch change that SoundStreamAudioPlayer and SoundStreamFileWriter share. The
 * sound is first time-stretched by pitch / tempo with WSOLA (Hann windows of 40 ms overlapped by
 * half, each placed within 10 ms of its nominal spot where it best continues the previous one),
 * then resampled by the pitch ratio 2^(semitones / 12) with linear interpolation. On average each
 * output frame takes `tempo` input frames, and the pitch is raised by the ratio.
 */
package com.smp.soundtouchandroid;

import java.io.IOException;
import java.util.Arrays;

final class Stretch {
    private final int ch;
    private final int win;
    private final int hop;
    private final int range;
    private final float[] window;
    private final float[] tail;           // second half of the last window, overlapping the next
    private final short[] scratch;

    private float[] in = new float[0];    // buffered input frames, interleaved
    private int inLen;
    private double inPos;                 // nominal start of the next window in `in`
    private int cont;                     // where the last window's second half starts in `in`, or -1
    private float[] mid = new float[0];   // stretched frames waiting to be resampled
    private int midLen;
    private double midPos;                // resampler read position in `mid`
    private double hopIn;                 // input frames per window step
    private double step = 1;              // pitch ratio
    private boolean flushed;

    Stretch(int channels, int rate) {
        ch = channels;
        win = Math.max(64, rate / 25) & ~1;
        hop = win / 2;
        range = rate / 100;
        window = new float[win];
        for (int n = 0; n < win; n++) {
            window[n] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * n / win));
        }
        tail = new float[hop * ch];
        scratch = new short[4096 * ch];
        hopIn = hop;
        clear();
    }

    /** Tempo as a ratio (2 = twice as fast), pitch in semitones. Takes effect at the next window. */
    void set(float tempo, float semitones) {
        step = Math.pow(2, semitones / 12.0);
        hopIn = hop * tempo / step;
    }

    /** Forgets all buffered sound, e.g. after a seek. */
    void clear() {
        inLen = midLen = 0;
        inPos = midPos = 0;
        cont = -1;
        Arrays.fill(tail, 0);
        flushed = false;
    }

    /**
     * Fills out with up to out.length / channels processed frames, reading src as needed. Returns
     * the number of frames, 0 once src is used up and everything is out.
     */
    int read(Source src, short[] out) throws IOException {
        int frames = out.length / ch;
        int n = 0;
        while (n < frames) {
            int i = (int) midPos;
            if (i + 1 >= midLen) {
                if (nextWindow()) {
                    continue;
                }
                int got = flushed ? -1 : src.read(scratch);
                if (got > 0) {
                    append(scratch, got);
                } else if (!flushed) {
                    append(new short[(win + range) * ch], win + range);
                    flushed = true;
                } else {
                    break;
                }
                continue;
            }
            float f = (float) (midPos - i);
            for (int c = 0; c < ch; c++) {
                float a = mid[i * ch + c];
                float v = a + (mid[(i + 1) * ch + c] - a) * f;
                out[n * ch + c] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
            }
            n++;
            midPos += step;
        }
        return n;
    }

    private void append(short[] buf, int frames) {
        if (in.length < (inLen + frames) * ch) {
            in = Arrays.copyOf(in, (inLen + frames) * ch * 2);
        }
        for (int k = 0; k < frames * ch; k++) {
            in[inLen * ch + k] = buf[k];
        }
        inLen += frames;
    }

    /**
     * The offset from `from` to `to` in steps of `step` whose first hop best matches the last
     * window's second half: normalised cross-correlation of the channel sum, every stride-th frame.
     */
    private int best(int from, int to, int step, int stride) {
        double best = -Double.MAX_VALUE;
        int at = from;
        for (int s = from; s <= to; s += step) {
            double xy = 0;
            double yy = 1e-9;
            for (int k = 0; k < hop; k += stride) {
                float x = 0;
                float y = 0;
                for (int c = 0; c < ch; c++) {
                    x += in[(cont + k) * ch + c];
                    y += in[(s + k) * ch + c];
                }
                xy += x * y;
                yy += y * y;
            }
            double score = xy / Math.sqrt(yy);
            if (score > best) {
                best = score;
                at = s;
            }
        }
        return at;
    }

    /** Overlap-adds the next window into mid; false if more input is needed first. */
    private boolean nextWindow() {
        int nominal = (int) Math.round(inPos);
        if (nominal + range + win > inLen) {
            return false;
        }
        int start = nominal;
        if (cont >= 0 && hopIn == hop) {
            start = cont;
            inPos = start;
        } else if (cont >= 0) {
            // Every 4th offset first, then the ones around the best.
            start = best(Math.max(0, nominal - range), nominal + range, 4, 8);
            start = best(Math.max(0, start - 3), Math.min(start + 3, nominal + range), 1, 2);
        }
        // Drop what the resampler has passed, then add one hop of output.
        int used = Math.min((int) midPos, midLen);
        System.arraycopy(mid, used * ch, mid, 0, (midLen - used) * ch);
        midLen -= used;
        midPos -= used;
        if (mid.length < (midLen + hop) * ch) {
            mid = Arrays.copyOf(mid, (midLen + hop) * ch * 2);
        }
        for (int k = 0; k < hop * ch; k++) {
            int frame = k / ch;
            mid[midLen * ch + k] = tail[k] + in[start * ch + k] * window[frame];
            tail[k] = in[(start + hop) * ch + k] * window[hop + frame];
        }
        midLen += hop;
        cont = start + hop;
        inPos += hopIn;
        // Drop input that neither the next overlap nor the next search reaches.
        int drop = Math.min(cont, (int) inPos - range);
        if (drop > 0) {
            System.arraycopy(in, drop * ch, in, 0, (inLen - drop) * ch);
            inLen -= drop;
            cont -= drop;
            inPos -= drop;
        }
        return true;
    }
}
