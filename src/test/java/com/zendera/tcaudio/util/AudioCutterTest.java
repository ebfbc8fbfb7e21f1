package com.zendera.tcaudio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class AudioCutterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** 16-bit little-endian samples of a 440 Hz tone, channels interleaved alike. */
    private static byte[] tone(float rate, int channels, int frames) {
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0, p = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) {
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    /** Frames of a cut WAV from its length: 44-byte header, 16-bit samples. */
    private static long framesOf(File wav, int channels) {
        return (wav.length() - 44) / (2 * channels);
    }

    @Test
    public void wavIsDecodedAndARangeCut() throws Exception {
        AudioFormat format = new AudioFormat(8000, 16, 2, true, false);
        byte[] pcm = tone(8000, 2, 16000);
        File wav = dir.newFile("song.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 16000),
                AudioFileFormat.Type.WAVE, wav);
        double[] last = {0};

        AudioCutter cutter = AudioCutter.open(wav.getPath(), fraction -> (last[0] = fraction) >= 0);
        assertEquals(1.0, last[0], 1e-9);
        File whole = dir.newFile("whole.wav");
        cutter.cut(whole, 0f, 60f);
        assertEquals(16000, framesOf(whole, 2));
        File part = dir.newFile("part.wav");
        cutter.cut(part, 0.5f, 1.5f);
        assertEquals(8000, framesOf(part, 2));
        byte[] written = Files.readAllBytes(part.toPath());
        assertArrayEquals(Arrays.copyOfRange(pcm, 4000 * 4, 12000 * 4), Arrays.copyOfRange(written, 44, written.length));
        assertEquals(8000, AudioSystem.getAudioFileFormat(part).getFormat().getSampleRate(), 0);

        // a listener answering false stops the decoding
        AudioCutter.open(wav.getPath(), fraction -> false).cut(whole, 0f, 60f);
        assertTrue(framesOf(whole, 2) < 16000);
    }

    @Test
    public void mp3IsDecoded() throws Exception {
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        byte[] pcm = tone(44100, 1, 44100);
        LameEncoder encoder = new LameEncoder(format, 64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        for (int at = 0; at < pcm.length; at += encoder.getPCMBufferSize()) {
            mp3.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(encoder.getPCMBufferSize(), pcm.length - at), buffer));
        }
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        File file = dir.newFile("song.MP3");
        Files.write(file.toPath(), mp3.toByteArray());

        File whole = dir.newFile("whole.wav");
        AudioCutter.open(file.getPath(), null).cut(whole, 0f, 60f);
        long frames = framesOf(whole, 1);
        // the encoder adds its delay and pads the last frame of 1152 samples
        assertTrue(frames + " frames", frames >= 44100 && frames <= 44100 + 3 * 1152);
        assertEquals(44100, AudioSystem.getAudioFileFormat(whole).getFormat().getSampleRate(), 0);
    }

    @Test(expected = FileNotFoundException.class)
    public void unknownExtensionGivesNullAndAMissingFileThrows() throws Exception {
        File flac = dir.newFile("song.flac");
        assertNull(AudioCutter.open(flac.getPath(), null));
        AudioCutter.open(new File(dir.getRoot(), "gone.mp3").getPath(), null);
    }
}
