package picture.videomakerthree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import standin.MediaServer;
import standin.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

// The start: MainActivity in Robolectric (the app's host here), with the stand-ins a device and the
// outside services would give it. Tests start the app through start(), as a user would.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Folders under target/: SERVER is what MediaServer is started with, and the other two become
     * system-property roots. standIns creates all three.
     */
    public static final File SERVER = new File("target/server");
    public static final File DROPBOX = new File("target/dropbox");
    public static final File INSTAGRAM = new File("target/instagram");
    static int serverPort;

    // the device: external storage mounted, the MediaStore, and the network's servers behind a proxy
    public static void standIns() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (File dir : new File[]{SERVER, DROPBOX, INSTAGRAM}) {
            dir.mkdirs();
        }
        // Started once per JVM. serverPort is static, so later calls reuse the running server.
        if (serverPort == 0) {
            serverPort = MediaServer.start(SERVER);
        }
        // The HTTP proxy properties point at the local server's port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverPort));
        System.setProperty("dropbox.root", DROPBOX.getAbsolutePath());
        System.setProperty("instagram.root", INSTAGRAM.getAbsolutePath());
        // Destroying the loader lets the app's own init run again instead of keeping the previous
        // run's setup.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    public static ActivityController<MainActivity> start() throws Exception {
        standIns();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    // lets the background work (AsyncTask, Volley, the image loader) finish and the main looper run:
    // at least a second, and until no AsyncTask has run for a second
    public static void idle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 50 ms. quiet counts idle polls in a row, and 20 of them (one second) end the
        // wait. 400 polls cap it near 20 seconds.
        for (int i = 0, quiet = 0; quiet < 20 && i < 400; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    public static void screenshot(View root, String name) throws Exception {
        // 720x1280 px is the configured 360x640dp at xhdpi, which is twice the dp size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes target/<name>.png and replaces any earlier file of that name.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void showsFirstScreen() throws Exception {
        MainActivity main = start().get();
        screenshot(main.getWindow().getDecorView(), "start");
    }
}
