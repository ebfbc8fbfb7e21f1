/*
 * Decodes a whole .wav or .mp3 file into memory as 16-bit little-endian PCM through the static
 * open. cut then writes any time range of that audio as a new WAV file, and since cut changes no
 * state, one instance can be cut repeatedly. open picks readWav or decodeMp3 by extension. Both
 * readers report progress from the file channel's position and can be stopped early by the
 * listener. The stored sample rate and channel count give cut the frame size it needs to turn
 * seconds into byte offsets.
 */
package com.zendera.tcaudio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * A whole audio file decoded to 16-bit PCM (.wav read here, .mp3 through jlayer), from which a
 * range is written as a WAV file.
 */
public class AudioCutter {

    /**
     * Told the fraction decoded, 0 to 1; answering false stops the decoding.
     */
    public interface CutProgressListener {
        boolean onProgress(double fractionComplete);
    }

    /**
     * Frames per second, from the fmt chunk or from the last decoded MP3 frame.
     */
    private final int sampleRate;
    /**
     * Comes from the same source; it is never 0 in a constructed instance, since both readers
     * throw before that.
     */
    private final int channels;
    /** Interleaved 16-bit little-endian samples. */
    private final byte[] pcm;

    private AudioCutter(int sampleRate, int channels, byte[] pcm) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pcm = pcm;
    }

    /**
     * Decodes the file at path. Returns null for an extension other than .wav and .mp3; a missing
     * file throws FileNotFoundException. When the listener stops it, what was decoded so far is
     * kept.
     */
    public static AudioCutter open(String path, CutProgressListener listener) throws IOException {
        // The extension test ignores case, so "SONG.MP3" is decoded too.
        String lower = path.toLowerCase();
        if (!lower.endsWith(".wav") && !lower.endsWith(".mp3")) {
            return null;
        }
        FileInputStream file = new FileInputStream(path);
        try {
            return lower.endsWith(".wav") ? readWav(file, listener) : decodeMp3(file, listener);
        } finally {
            // Closing the file stream here also ends the readers built on it.
            file.close();
        }
    }

    private static boolean report(FileChannel channel, CutProgressListener listener) throws IOException {
        // The fraction is the channel position over the file size, and it runs ahead of the
        // decoded audio because buffered reads fetch ahead. Math.max keeps an empty file from
        // dividing by zero, and a null listener never stops the decoding.
        return listener == null || listener.onProgress((double) channel.position() / Math.max(1L, channel.size()));
    }

    private static AudioCutter readWav(FileInputStream file, CutProgressListener listener) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(file));
        byte[] id = new byte[4];
        in.readFully(id);
        // The first 4 bytes must read "RIFF"; anything else throws IOException.
        if (!"RIFF".equals(new String(id, "US-ASCII"))) {
            throw new IOException("Not a RIFF file");
        }
        in.skipBytes(8); // size, "WAVE"
        int channels = 0, sampleRate = 0, bytesPerSample = 0;
        long remaining;
        while (true) {
            in.readFully(id);
            // RIFF sizes are little-endian while DataInputStream reads big-endian, hence
            // reverseBytes; the mask keeps sizes of 2^31 and above positive.
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                // Read as a signed short, so a tag of 0xFFFE arrives as -2, which is accepted
                // alongside 1.
                int format = Short.reverseBytes(in.readShort());
                channels = Short.reverseBytes(in.readShort());
                sampleRate = Integer.reverseBytes(in.readInt());
                in.skipBytes(6); // byte rate, block align
                // Bits become bytes: 24 bits gives 3 bytes per sample.
                bytesPerSample = Short.reverseBytes(in.readShort()) / 8;
                // Subtracts the 16 fmt bytes just read and adds a pad byte for an odd size: size
                // 18 skips 2, and size 17 also skips 2.
                in.skipBytes((int) (size - 16 + (size & 1)));
                if (format != 1 && format != -2 || bytesPerSample < 1 || bytesPerSample > 4) {
                    throw new IOException("Unsupported WAV format " + format);
                }
            } else if (chunk.equals("data")) {
                // A data chunk is accepted only after a fmt chunk has set the channel count.
                if (channels == 0) {
                    throw new IOException("WAV data before its format");
                }
                remaining = size;
                break;
            } else {
                // Other chunks are skipped together with their pad byte.
                in.skipBytes((int) (size + (size & 1)));
            }
        }
        // Each sample keeps its top 16 bits; 8-bit samples are unsigned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // raw holds at most 4096 samples, so converted never needs more than 8192 bytes.
        byte[] raw = new byte[4096 * bytesPerSample];
        byte[] converted = new byte[4096 * 2];
        int have = 0;
        int n;
        // Reading stops at the end of the data chunk, so later chunks are never taken as samples;
        // a short file ends the loop when read returns -1.
        while (remaining > 0 && (n = in.read(raw, have, (int) Math.min(raw.length - have, remaining))) > 0) {
            remaining -= n;
            have += n;
            // Converts only whole samples: with 3-byte samples and 10 bytes held, 9 are converted
            // and 1 waits.
            int whole = have - have % bytesPerSample;
            int filled = 0;
            for (int i = 0; i < whole; i += bytesPerSample) {
                if (bytesPerSample == 1) {
                    converted[filled++] = 0;
                    // Unsigned 8-bit becomes the signed high byte, so 0x80 becomes 0, 0xFF becomes
                    // 0x7F and 0x00 becomes 0x80; the low byte stays 0.
                    converted[filled++] = (byte) (raw[i] - 128);
                } else {
                    // Samples are little-endian, so the last two bytes are the top ones; for
                    // 24-bit bytes b0 b1 b2, this keeps b1 b2.
                    converted[filled++] = raw[i + bytesPerSample - 2];
                    converted[filled++] = raw[i + bytesPerSample - 1];
                }
            }
            out.write(converted, 0, filled);
            // The partial sample moves to the front so the next read completes it.
            System.arraycopy(raw, whole, raw, 0, have - whole);
            have -= whole;
            if (!report(file.getChannel(), listener)) {
                // Stopping keeps the samples converted so far.
                break;
            }
        }
        return new AudioCutter(sampleRate, channels, out.toByteArray());
    }

    private static AudioCutter decodeMp3(FileInputStream file, CutProgressListener listener) throws IOException {
        Bitstream bitstream = new Bitstream(new BufferedInputStream(file));
        Decoder decoder = new Decoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sampleRate = 0, channels = 0;
        try {
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // Overwritten by every frame, so the last frame's values are the ones kept.
                sampleRate = frame.getSampleFrequency();
                channels = frame.getChannelCount();
                short[] samples = frame.getBuffer();
                for (int i = 0; i < frame.getBufferLength(); i++) {
                    // OutputStream.write keeps the low 8 bits, so each sample goes out low byte
                    // first, then high byte.
                    out.write(samples[i]);
                    out.write(samples[i] >> 8);
                }
                // closeFrame must come before the next readFrame.
                bitstream.closeFrame();
                if (!report(file.getChannel(), listener)) {
                    break;
                }
            }
        } catch (JavaLayerException e) {
            // Decoder errors surface as IOException, the checked exception open declares.
            throw new IOException(e.getMessage(), e);
        }
        // Only a file with no decoded frame leaves channels at 0.
        if (channels == 0) {
            throw new IOException("No MPEG audio frames");
        }
        return new AudioCutter(sampleRate, channels, out.toByteArray());
    }

    /**
     * Writes the part from startSec to endSec (clamped to the audio) to outWav as a 16-bit PCM
     * WAV file. Write errors come through as they are, e.g. "No space left on device".
     */
    public void cut(File outWav, float startSec, float endSec) throws IOException {
        // Stereo, for example, gives 4 bytes per frame.
        int frameBytes = 2 * channels;
        long frames = pcm.length / frameBytes;
        // Seconds become frames clamped to 0..frames, with end no earlier than start. At 44100 Hz
        // stereo, 1.5 s to 2.0 s gives frames 66150 to 88200, or 88200 data bytes; reversed times
        // give an empty data chunk.
        long start = Math.min(frames, Math.max(0L, Math.round((double) startSec * sampleRate)));
        long end = Math.min(frames, Math.max(start, Math.round((double) endSec * sampleRate)));
        int dataSize = (int) ((end - start) * frameBytes);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outWav));
        try {
            out.write("RIFF".getBytes("US-ASCII"));
            // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
            // plus the data.
            writeInt(out, 36 + dataSize);
            out.write("WAVEfmt ".getBytes("US-ASCII"));
            writeInt(out, 16);
            writeShort(out, 1); // PCM
            writeShort(out, channels);
            writeInt(out, sampleRate);
            // Byte rate, then block align, both from the 16-bit frame size.
            writeInt(out, sampleRate * frameBytes);
            writeShort(out, frameBytes);
            writeShort(out, 16);
            out.write("data".getBytes("US-ASCII"));
            writeInt(out, dataSize);
            // The offset is a whole number of frames, so the copy never splits a sample.
            out.write(pcm, (int) (start * frameBytes), dataSize);
        } finally {
            out.close();
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        // Little-endian: the low 16 bits go first.
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        // write keeps only the low 8 bits, so this emits the low byte, then the high byte.
        out.write(value);
        out.write(value >> 8);
    }
}
