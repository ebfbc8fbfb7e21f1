/*
 * Builds the fixtures the tests share: audible sample files in the public Music folder, the media
 * content provider and a bound AudioService. tone produces raw PCM in FORMAT, which wav wraps into
 * a WAVE file and mp3 encodes with LAME. Both write through music(), so the folder exists before
 * the file is created. bindAudioService has to run before anything binds the service, because it
 * registers the binder that later bindService calls receive.
 */
package com.zendera.tcaudio;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.zendera.tcaudio.service.AudioService;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import standin.media.MediaStoreProvider;

/** What the tests share: songs in external storage, the media provider stand-in and the bound AudioService. */
public final class TestFiles {
    /**
     * 22050 Hz, 16-bit, one channel, signed, little-endian; tone, wav and mp3 all assume two bytes
     * per frame.
     */
    private static final AudioFormat FORMAT = new AudioFormat(22050, 16, 1, true, false);

    private TestFiles() {
    }

    public static File music() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Creates the folder if needed; the result of mkdirs is ignored because it is false when
        // the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /** 16-bit mono samples of a 440 Hz tone. */
    private static byte[] tone(double seconds) {
        // For example, 4 seconds gives 88200 frames and 176400 bytes.
        int frames = (int) (FORMAT.getSampleRate() * seconds);
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // An amplitude of 8000 keeps the sine well inside the signed 16-bit range.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / FORMAT.getSampleRate()));
            // Low byte first, matching the little-endian FORMAT.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public static File wav(String name, double seconds) throws IOException {
        byte[] pcm = tone(seconds);
        File file = new File(music(), name);
        // The stream length is given in frames, so the byte count is halved.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), FORMAT, pcm.length / 2),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    public static File mp3(String name, double seconds) throws IOException {
        byte[] pcm = tone(seconds);
        File file = new File(music(), name);
        // Encodes at 64 kbps mono from the same PCM format that tone produces.
        LameEncoder encoder = new LameEncoder(FORMAT, 64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        try (OutputStream out = new FileOutputStream(file)) {
            // Feeds the PCM in encoder-sized chunks; Math.min shortens the last chunk when fewer
            // than getPCMBufferSize bytes remain.
            for (int at = 0; at < pcm.length; at += encoder.getPCMBufferSize()) {
                out.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(encoder.getPCMBufferSize(), pcm.length - at), buffer));
            }
            // encodeFinish flushes whatever the encoder still holds, so the tail of the tone
            // reaches the file.
            out.write(buffer, 0, encoder.encodeFinish(buffer));
        } finally {
            encoder.close();
        }
        return file;
    }

    public static void mediaProvider() {
        // Registers the provider under the "media" authority, which is the one MediaStore URIs
        // use.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Builds the real AudioService and hands its binder to every bindService for it, as the host would. */
    public static IAudioService bindAudioService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioService.class)
                .setAction("com.zendera.tcaudio.service.action.audioservice");
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        // onBind receives the same intent, action included, that a real bind would carry.
        IBinder binder = service.onBind(intent);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), binder);
        // On an in-process binder asInterface returns the service's local stub, so calls go
        // straight to the service object.
        return IAudioService.Stub.asInterface(binder);
    }
}
