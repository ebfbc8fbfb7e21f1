/*
 * Stand-in for the SoundTouch audio library (com.smp.soundtouchandroid), which no registry serves:
 * the decoder that SoundStreamAudioPlayer and SoundStreamFileWriter share. It reads a .wav (PCM,
 * 8 or 16 bits) or an .mp3 (javazoom jlayer) file as 16-bit interleaved samples from any frame on.
 * The constructor only reads the format and length; the file is opened when reading starts.
 */
package com.smp.soundtouchandroid;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

final class Source implements Closeable {
    final int rate;
    final int channels;
    /** Length in sample frames. */
    final long frames;
    private final String path;
    private final boolean mp3;
    private int bits;
    private long dataStart;

    private RandomAccessFile wav;
    private byte[] bytes = new byte[0];
    private Bitstream bitstream;
    private Decoder decoder;
    private short[] frame = new short[0]; // the decoded mp3 frame being read
    private int frameOff, frameLen;
    private long wavLeft;                 // wav frames left to read

    Source(String path) throws IOException {
        this.path = path;
        String name = path.toLowerCase(Locale.ROOT);
        mp3 = name.endsWith(".mp3");
        if (!mp3 && !name.endsWith(".wav")) {
            throw new IllegalArgumentException("unsupported format: " + path);
        }
        int[] format = new int[2];
        frames = mp3 ? scanMp3(format) : readWavHeader(format);
        rate = format[0];
        channels = format[1];
    }

    long durationUs() {
        return frames * 1000000L / rate;
    }

    long frameAt(long us) {
        return Math.max(0, Math.min(frames, us * rate / 1000000L));
    }

    private long readWavHeader(int[] format) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] id = new byte[4];
            f.readFully(id);
            boolean riff = new String(id, "US-ASCII").equals("RIFF");
            f.skipBytes(4);
            f.readFully(id);
            if (!riff || !new String(id, "US-ASCII").equals("WAVE")) {
                throw new IllegalArgumentException("not a WAVE file: " + path);
            }
            int type = 0;
            while (true) {
                f.readFully(id);
                long size = Integer.reverseBytes(f.readInt()) & 0xffffffffL;
                long next = f.getFilePointer() + size + (size & 1);
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    type = Short.reverseBytes(f.readShort()) & 0xffff;
                    format[1] = Short.reverseBytes(f.readShort());
                    format[0] = Integer.reverseBytes(f.readInt());
                    f.skipBytes(6);
                    bits = Short.reverseBytes(f.readShort());
                } else if (chunk.equals("data")) {
                    boolean pcm = type == 1 || type == 0xfffe;
                    if (!pcm || (bits != 8 && bits != 16) || format[1] < 1 || format[1] > 2 || format[0] <= 0) {
                        throw new IllegalArgumentException("unsupported WAVE format: " + path);
                    }
                    dataStart = f.getFilePointer();
                    long size2 = Math.min(size, f.length() - dataStart);
                    return size2 / (format[1] * bits / 8);
                }
                f.seek(next);
            }
        }
    }

    private long scanMp3(int[] format) throws IOException {
        Bitstream in = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
        try {
            long total = 0;
            Header h;
            while ((h = in.readFrame()) != null) {
                if (total == 0) {
                    format[0] = h.frequency();
                    format[1] = h.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
                }
                total += samplesPerFrame(h);
                in.closeFrame();
            }
            if (total == 0) {
                throw new IOException("no MPEG audio frames in " + path);
            }
            return total;
        } catch (JavaLayerException e) {
            throw new IOException(e);
        } finally {
            closeQuietly(in);
        }
    }

    private static int samplesPerFrame(Header h) {
        if (h.layer() == 1) {
            return 384;
        }
        return h.layer() == 3 && h.version() != Header.MPEG1 ? 576 : 1152;
    }

    /** Positions reading at the given frame. */
    void seek(long target) throws IOException {
        close();
        target = Math.max(0, Math.min(frames, target));
        if (!mp3) {
            wav = new RandomAccessFile(path, "r");
            wav.seek(dataStart + target * channels * (bits / 8));
            wavLeft = frames - target;
            return;
        }
        // Frames before the target are skipped undecoded, except the one just before it, which is
        // decoded and dropped so the decoder has its history.
        bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
        decoder = new Decoder();
        try {
            long at = 0;
            Header h;
            while ((h = bitstream.readFrame()) != null && at + 2L * samplesPerFrame(h) <= target) {
                at += samplesPerFrame(h);
                bitstream.closeFrame();
            }
            long drop = target - at;
            for (boolean more = h != null && decodeFrame(h); more; more = decodeFrame(null)) {
                int n = (int) Math.min(drop, frameLen / channels);
                frameOff = n * channels;
                drop -= n;
                if (drop == 0) {
                    break;
                }
            }
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
    }

    /** Reads up to out.length / channels frames; returns how many, or -1 at the end. */
    int read(short[] out) throws IOException {
        if (wav == null && bitstream == null) {
            seek(0);
        }
        int max = out.length / channels;
        if (!mp3) {
            int n = (int) Math.min(max, wavLeft);
            if (n <= 0) {
                return -1;
            }
            int size = n * channels * (bits / 8);
            if (bytes.length < size) {
                bytes = new byte[size];
            }
            wav.readFully(bytes, 0, size);
            for (int k = 0; k < n * channels; k++) {
                out[k] = bits == 8 ? (short) (((bytes[k] & 0xff) - 128) << 8)
                        : (short) ((bytes[2 * k] & 0xff) | (bytes[2 * k + 1] << 8));
            }
            wavLeft -= n;
            return n;
        }
        try {
            if (frameOff >= frameLen && !decodeFrame(null)) {
                return -1;
            }
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
        int n = Math.min(max * channels, frameLen - frameOff);
        System.arraycopy(frame, frameOff, out, 0, n);
        frameOff += n;
        return n / channels;
    }

    /** Decodes frame h, or the next one if h is null, padded with silence to its nominal length. */
    private boolean decodeFrame(Header h) throws JavaLayerException {
        if (h == null) {
            h = bitstream.readFrame();
        }
        if (h == null) {
            return false;
        }
        frameLen = samplesPerFrame(h) * channels;
        if (frame.length < frameLen) {
            frame = new short[frameLen];
        }
        SampleBuffer decoded = (SampleBuffer) decoder.decodeFrame(h, bitstream);
        bitstream.closeFrame();
        int n = Math.min(frameLen, decoded.getBufferLength());
        System.arraycopy(decoded.getBuffer(), 0, frame, 0, n);
        Arrays.fill(frame, n, frameLen, (short) 0);
        frameOff = 0;
        return true;
    }

    @Override
    public void close() throws IOException {
        if (wav != null) {
            wav.close();
            wav = null;
        }
        if (bitstream != null) {
            closeQuietly(bitstream);
            bitstream = null;
        }
        frameOff = frameLen = 0;
    }

    private static void closeQuietly(Bitstream b) {
        try {
            b.close();
        } catch (JavaLayerException ignored) {
        }
    }
}
