/*
 * Tests the video maker's theme panel against a test server whose files sit under AppStart.SERVER.
 * serverImage writes solid-colour 60x60 PNGs into its Themes folder. themePanel opens the panel,
 * cards lays the list out and reads each card's download mark, and tap clicks a card's image. One
 * test downloads a server theme and applies it as the overlay. The other covers no network, an
 * unreachable server, a missing full image and a dropped connection.
 */
package picture.videomakerthree;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.veltefen.maker.VideoMakerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Remote themes: the video maker's theme panel downloads the server's themes.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeDownloadTest {

    static void serverImage(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // A theme needs a pair of files, n_thumb_ for its card and n_ for the full image, as the
        // download test expects both to arrive locally.
        try (FileOutputStream out = new FileOutputStream(new File(AppStart.SERVER, "Themes/" + name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static RecyclerView themePanel(VideoMakerActivity maker) throws Exception {
        maker.findViewById(R.id.ivbtn_preview_theme).performClick();
        AppStart.idle();
        return (RecyclerView) maker.findViewById(R.id.recyclerView);
    }

    // one mark per card: "+" for a server theme (download mark), "-" for a local one
    static String cards(RecyclerView list) {
        // Measuring and laying out at 720x300 px makes the list bind its current rows, so each
        // read reflects the adapter after the latest background update.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 300);
        String cards = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            cards += list.getChildAt(i).findViewById(R.id.llBtnCard).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return cards;
    }

    static void tap(RecyclerView list, int card) {
        list.getChildAt(card).findViewById(R.id.ivCard).performClick();
    }

    @After
    public void forgetTheme() {
        AppState.backgroundUri = null; // static state outlives this test's storage
    }

    @Test
    public void downloadsTheme() throws Exception {
        MusicTest.emptyServer("Themes");
        serverImage("n_thumb_heart_2.png", Color.RED);
        serverImage("n_heart_2.png", Color.BLUE);
        VideoMakerActivity maker = MusicTest.videoMaker();
        RecyclerView list = themePanel(maker);
        MusicTest.idleUntil(() -> cards(list).contains("+"));
        // The device's one theme comes first and the server's heart second, so "-+" fixes both the
        // count and the order.
        assertEquals("-+", cards(list));

        tap(list, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The download dialog shows during the copy; once no card carries the mark, both heart
        // files have reached LoveVideoMaker/Themes.
        MusicTest.idleUntil(() -> !cards(list).contains("+"));
        File themes = new File(Environment.getExternalStorageDirectory(), "LoveVideoMaker/Themes");
        assertTrue(new File(themes, "n_thumb_heart_2.png").exists() && new File(themes, "n_heart_2.png").exists());
        assertEquals("--", cards(list));

        tap(list, 1);
        assertEquals("file://" + new File(themes, "n_heart_2.png").getPath(), AppState.backgroundUri);
        ImageView overlay = (ImageView) maker.findViewById(R.id.ivframe);
        // The overlay must be blue, the colour of the full image, not the red thumbnail, so
        // tapping applies the n_heart_2 file.
        assertEquals(Color.BLUE, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void failsWithoutNetworkOrFile() throws Exception {
        MusicTest.emptyServer("Themes");
        serverImage("n_thumb_rose_3.png", Color.RED);
        VideoMakerActivity maker = MusicTest.videoMaker();
        MusicTest.network(false);
        RecyclerView list = themePanel(maker);
        assertEquals("Please connect to Internet...", ShadowToast.getTextOfLatestToast());
        assertEquals("-", cards(list));

        // online, but the server can't be reached: the device's themes still show
        MusicTest.network(true);
        // Pointing the HTTP proxy at port 1 makes the request fail to connect; the server port is
        // restored right after, so the next panel load reaches it.
        System.setProperty("http.proxyPort", "1");
        RecyclerView down = themePanel(maker);
        // Waits for any card at all, which appears once the failed request ends and the local
        // theme is shown.
        MusicTest.idleUntil(() -> cards(down).length() > 0);
        System.setProperty("http.proxyPort", String.valueOf(AppStart.serverPort));
        assertEquals("-", cards(down));

        // the full image is missing on the server
        RecyclerView online = themePanel(maker);
        MusicTest.idleUntil(() -> cards(online).contains("+"));
        assertEquals("-+", cards(online));
        tap(online, 1);
        MusicTest.idleUntil(() -> "File Download Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("File Download Error", ShadowToast.getTextOfLatestToast());
        // After the failed download the card keeps its mark, so the theme can be tried again.
        assertEquals("-+", cards(online));

        // the network dropped
        MusicTest.network(false);
        tap(online, 1);
        assertEquals("Contect Internet for more Themes", ShadowToast.getTextOfLatestToast());
    }
}
