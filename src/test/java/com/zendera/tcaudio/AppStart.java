/*
 * Smoke-tests the app's launch under Robolectric with native graphics. It first sets up what the
 * app expects to find at start: storage, media, permissions and the service. It then starts the
 * launcher activity, checks that the manifest's Application class was used, and renders the
 * resulting main screen to a PNG.
 */
package com.zendera.tcaudio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.zendera.tcaudio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: does the host's part (media provider, mounted storage, songs in Music, granted
 * permissions, the bound AudioService), launches MainActivity from its LAUNCHER entry and saves the
 * main screen as target/app-start.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Registered first, so queries the activity makes against the media authority reach the
        // test provider.
        TestFiles.mediaProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestFiles.wav("Morning Tone.wav", 4);
        TestFiles.mp3("Evening Tone.mp3", 4);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
        // Bound before launch, so the activity's bindService for AudioService is answered with
        // this binder.
        TestFiles.bindAudioService();

        // Resolving the launch intent through the package manager exercises the manifest's
        // LAUNCHER entry instead of naming the activity directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The application class named in the manifest must be the class of the instance the
        // activity actually runs in.
        assertEquals(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).className,
                activity.getApplication().getClass().getName());

        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the laid-out decor size, and drawing into it produces real pixels
        // because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen: " + png.getAbsolutePath());
    }
}
