/*
 * Robolectric tests that open the video maker with one rendered frame, press its music panel's
 * buttons and drive the AudioSelectActivity each button starts. They check the listed rows, the
 * search, downloads from the folder under AppStart.SERVER and the music handed back to the maker's
 * panel. videoMaker must run before openSelector, whose started intent is used to build a separate
 * selector. rows lays the list out, so tap and pick, which click laid-out children, rely on it
 * having run on the current data. The second test checks the messages for a vanished server file,
 * no network and unusable storage.
 */
package picture.videomakerthree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import picture.videomakerthree.tovideo.activity.AudioSelectActivity;
import unnamed.AppState;
import unnamed.PhotoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Choosing music from the video maker's music panel, the device's or the app's (with downloads).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicTest {
    /**
     * Relative path, joined onto the external storage directory where the downloaded songs are
     * expected to land.
     */
    static final File MUSIC = new File("LoveVideoMaker/music");

    // one second of real audio, made with ffmpeg
    static void ffmpeg(File file) throws Exception {
        // ffmpeg does not create folders, so the parent must exist before it writes.
        file.getParentFile().mkdirs();
        // -y overwrites a file left by an earlier run instead of prompting; the lavfi sine source
        // makes a 440 Hz tone lasting 1 s, and the output format follows the extension, so .mp3
        // names give MP3 and .wav names WAV.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=1", file.getAbsolutePath()).inheritIO().start();
        // Any non-zero exit code fails the test here rather than later with a missing or empty
        // song.
        assertEquals(0, p.waitFor());
    }

    static void emptyServer(String folder) {
        File dir = new File(AppStart.SERVER, folder);
        // Created first because listFiles returns null for a folder that does not exist, which
        // would break the loop.
        dir.mkdirs();
        // Clears the folder's direct entries so songs from an earlier test don't show up in the
        // listing.
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    static void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both cases report an available Wi-Fi network; only the detailed and plain states switch
        // between CONNECTED and DISCONNECTED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    // idles until the background work (network, downloads) has shown its result
    static void idleUntil(BooleanSupplier done) throws Exception {
        // At most 30 idle rounds, stopping early once done is true; it never fails by itself, so
        // callers assert the outcome afterwards.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            AppStart.idle();
        }
    }

    // the app started, then the video maker as SelectImageActivity starts it, with one rendered frame
    static VideoMakerActivity videoMaker() throws Exception {
        // Every data source the shadow media player sees gets 1000 ms of duration and no
        // preparation delay, so no song is unknown to it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppStart.start();
        File frames = new File(Environment.getExternalStorageDirectory(), "LoveVideoMaker/QyzxcTmp");
        frames.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(frames, "0.jpg"))) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhotoItem photo = new PhotoItem();
        photo.path = new File(frames, "0.jpg").getPath();
        photo.isFile = true;
        AppState.renderPhotos.add(photo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMakerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("instaidx", 0);
        // setup() runs the create, start and resume steps; the idle after it lets work posted
        // during them finish.
        VideoMakerActivity maker = Robolectric.buildActivity(VideoMakerActivity.class, intent).setup().get();
        AppStart.idle();
        return maker;
    }

    // the music panel's button starts AudioSelectActivity for a result
    static AudioSelectActivity openSelector(VideoMakerActivity maker, int button) throws Exception {
        // The panel's own button is clicked first, as a user would, then the chosen button inside
        // it.
        maker.findViewById(R.id.ivbtn_preview_music).performClick();
        maker.findViewById(button).performClick();
        // Taking the intent off the maker's queue means the selector is built with exactly the
        // extras the maker sent.
        Intent intent = shadowOf(maker).getNextStartedActivityForResult().intent;
        AudioSelectActivity selector = Robolectric.buildActivity(AudioSelectActivity.class, intent).setup().get();
        AppStart.idle();
        return selector;
    }

    // the rows' names, "+" after those with a download button
    static String rows(AudioSelectActivity selector) {
        RecyclerView list = (RecyclerView) selector.findViewById(R.id.rvAlubmPhotos);
        // 720 × 1280 px is the 360 × 640 dp screen of the class's qualifiers at xhdpi's factor of
        // 2; measuring and laying out makes the RecyclerView create its row views, and only rows
        // that fit are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Example: a server song still to download gives "Forever.mp3+;", a device song
            // "Lonely;".
            rows += ((TextView) row.findViewById(R.id.tvDisplayName)).getText() + (row.findViewById(R.id.ivBtnDownload).getVisibility() == View.VISIBLE ? "+;" : ";");
        }
        return rows;
    }

    /**
     * row indexes the list's current children, so rows() must already have laid out the data being
     * tapped.
     */
    static void tap(AudioSelectActivity selector, int row, int id) {
        ((RecyclerView) selector.findViewById(R.id.rvAlubmPhotos)).getChildAt(row).findViewById(id).performClick();
    }

    // the picked music goes back to the video maker, whose panel shows it
    static String pick(VideoMakerActivity maker, AudioSelectActivity selector, int row) throws Exception {
        tap(selector, row, R.id.rlGridCell);
        ShadowActivity result = shadowOf(selector);
        assertTrue(selector.isFinishing());
        // Activities built apart don't pass results to each other, so the selector's result code
        // and data are handed to the maker with the intent that started the selector.
        shadowOf(maker).receiveResult(selector.getIntent(), result.getResultCode(), result.getResultIntent());
        AppStart.idle();
        // The maker's title must show the returned audioname extra; the audiopath extra is
        // returned for the caller to compare with the expected file.
        assertEquals(result.getResultIntent().getStringExtra("audioname"), ((TextView) maker.findViewById(R.id.tvMusicTitle)).getText().toString());
        return result.getResultIntent().getStringExtra("audiopath");
    }

    @Test
    public void choosesMusic() throws Exception {
        emptyServer("Songs");
        ffmpeg(new File(AppStart.SERVER, "Songs/Forever.mp3"));
        ffmpeg(new File(AppStart.SERVER, "Songs/Sweet_Love.mp3"));
        VideoMakerActivity maker = videoMaker();
        File storage = Environment.getExternalStorageDirectory();
        for (String name : new String[]{"Love Song.mp3", "Rain.mp3", "Lonely.wav"}) {
            ffmpeg(new File(storage, name));
        }

        // the device's music, searched
        AudioSelectActivity selector = openSelector(maker, R.id.btnDeviceMusic);
        // Device rows drop the extension and come in alphabetical order, the .wav file included.
        assertEquals("Lonely;Love Song;Rain;", rows(selector));
        Toolbar toolbar = (Toolbar) selector.findViewById(R.id.toolbar);
        // Expanding the search item first gives its SearchView; the query "lo" is set without
        // submitting and must match Lonely and Love Song but not Rain, so matching ignores case.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("lo", false);
        AppStart.idle();
        assertEquals("Lonely;Love Song;", rows(selector));
        // Row 1 of the filtered list is Love Song, so its full path on storage comes back.
        assertEquals(new File(storage, "Love Song.mp3").getPath(), pick(maker, selector, 1));

        // the app's music, with the server's songs to download
        AudioSelectActivity appMusic = openSelector(maker, R.id.btnAppMusic);
        // The app's list offers no search, so its toolbar menu is empty.
        assertEquals(0, ((Toolbar) appMusic.findViewById(R.id.toolbar)).getMenu().size());
        idleUntil(() -> rows(appMusic).contains("+"));
        // love1.mp3 shows no download button; each server song has one until it is downloaded.
        assertEquals("love1.mp3;Forever.mp3+;Sweet_Love.mp3+;", rows(appMusic));
        tap(appMusic, 1, R.id.ivBtnDownload);
        // The download shows a ProgressDialog, which must reach 100 and close when done.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        assertEquals(100, progress.getProgress());
        // More than 1000 bytes rules out an empty or truncated file.
        assertTrue(new File(storage, MUSIC + "/Forever.mp3").length() > 1000);
        assertEquals("love1.mp3;Forever.mp3;Sweet_Love.mp3+;", rows(appMusic));
        assertEquals(new File(storage, MUSIC + "/Forever.mp3").getPath(), pick(maker, appMusic, 1));

        // both lists turned: the system recreates the screen and its list
        AudioSelectActivity turned = Robolectric.buildActivity(AudioSelectActivity.class, selector.getIntent()).setup().recreate().get();
        AppStart.idle();
        assertEquals("Lonely;Love Song;Rain;", rows(turned));
        AudioSelectActivity turnedApp = Robolectric.buildActivity(AudioSelectActivity.class, appMusic.getIntent()).setup().recreate().get();
        idleUntil(() -> rows(turnedApp).contains("+"));
        // Only the tail is checked: the still undownloaded Sweet_Love.mp3 keeps its button.
        assertTrue(rows(turnedApp).endsWith(";Sweet_Love.mp3+;"));
    }

    @Test
    public void failsWithoutNetworkOrStorage() throws Exception {
        emptyServer("Songs");
        ffmpeg(new File(AppStart.SERVER, "Songs/Gone.mp3"));
        VideoMakerActivity maker = videoMaker();
        AudioSelectActivity selector = openSelector(maker, R.id.btnAppMusic);
        idleUntil(() -> rows(selector).contains("+"));
        assertEquals("love1.mp3;Gone.mp3+;", rows(selector));

        // the song vanished from the server
        new File(AppStart.SERVER, "Songs/Gone.mp3").delete();
        tap(selector, 1, R.id.ivBtnDownload);
        idleUntil(() -> "File Download Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
        assertEquals("love1.mp3;Gone.mp3+;", rows(selector));

        // the network dropped
        network(false);
        tap(selector, 1, R.id.ivBtnDownload);
        // With no connection the message appears at once, without idling.
        assertEquals("Please Connect to Internet For Load More Music...", ShadowToast.getTextOfLatestToast());
        AudioSelectActivity offline = openSelector(maker, R.id.btnAppMusic);
        assertEquals("Please connect to Internet...", ShadowToast.getTextOfLatestToast());
        // Opened offline, the app list holds only love1.mp3.
        assertEquals("love1.mp3;", rows(offline));

        // the device's music on storage that can't be used
        String[][] states = {{Environment.MEDIA_MOUNTED_READ_ONLY, "The SD card is read-only."},
                {Environment.MEDIA_SHARED, "The SD card is in use by another device."}, {Environment.MEDIA_REMOVED, "No SD card found."}};
        // Each unusable storage state is paired with the message expected on opening the device
        // list; the last state set stays in force afterwards.
        for (String[] state : states) {
            ShadowEnvironment.setExternalStorageState(state[0]);
            // Whatever the state, the device button's intent must carry mindex 1.
            assertEquals(1, openSelector(maker, R.id.btnDeviceMusic).getIntent().getIntExtra("mindex", 0));
            assertEquals(state[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
