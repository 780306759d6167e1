/*
 * Drives the photo-choosing flow under Robolectric on a 360x640dp xhdpi screen. Five one-colour
 * JPEGs go into the Trip and Home album folders on external storage, and the main screen's Create
 * button leads to the album list. From there the test walks the album list, an album's grid and
 * the next selection screen, each time building the next activity from the intent the previous one
 * started. AppState.albumBuckets holds the albums with their images and AppState.renderPhotos the
 * photos handed on, and both are read as shared state. The helpers have an order: photos before
 * the main screen starts, and follow only after a click that starts an activity.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.activity.DisplayAlbumActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import unnamed.AlbumBucket;
import unnamed.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChoosePhotosTest {

    // a small JPEG of one colour in an album folder on external storage
    static File photo(String album, String name, int color) throws Exception {
        // The album may hold a slash, as "Old/Trip", and mkdirs makes every missing level; its
        // result is ignored, so a folder left from an earlier call is reused.
        File dir = new File(Environment.getExternalStorageDirectory(), album);
        dir.mkdirs();
        // A 64x48 bitmap is filled with one colour and saved at JPEG quality 90; the try block
        // closes the stream, so the file is complete before anything reads it.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void photos() throws Exception {
        // AppStart.standIns runs before any photo is written; then three photos go to Trip and two
        // to Home, the 3 cells and 2 rows the test checks later.
        AppStart.standIns();
        photo("Trip", "a.jpg", Color.RED);
        photo("Trip", "b.jpg", Color.GREEN);
        photo("Trip", "c.jpg", Color.BLUE);
        photo("Home", "d.jpg", Color.YELLOW);
        photo("Home", "e.jpg", Color.CYAN);
    }

    /**
     * Takes the next started intent from the shadow, which consumes it, and checks its target
     * class by name. It then builds that activity with the same intent and sets it up, so the new
     * screen gets the extras the app put there. If nothing was started, the intent is null and
     * getComponent throws.
     */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppStart.idle();
        return activity;
    }

    /**
     * Order matters: the photos must exist before MainActivity starts, and the Create click must
     * start AlbumListActivity or follow fails its class check.
     */
    static AlbumListActivity albumList() throws Exception {
        photos();
        MainActivity main = AppStart.start().get();
        main.findViewById(R.id.ivBtnCreate).performClick();
        return follow(main, AlbumListActivity.class);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // every row shows its photo (not the placeholder)
    static boolean loaded(RecyclerView list, int id) {
        // Only attached children are checked, so rows scrolled out of view don't count. An empty
        // list returns true.
        for (int i = 0; i < list.getChildCount(); i++)
            if (!(((ImageView) list.getChildAt(i).findViewById(id)).getDrawable() instanceof BitmapDrawable))
                return false;
        return true;
    }

    @Test
    public void choosesPhotos() throws Exception {
        AlbumListActivity left = albumList();
        // left with Back and opened again in the same story (as add photos does): each album is loaded once
        left.onBackPressed();
        // The new instance is built from the first one's intent, so it gets the same extras. The
        // check that albumBuckets still has 2 entries, not 4, is what shows the second load did
        // not append the albums again.
        AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, left.getIntent()).setup().get();
        AppStart.idle();
        assertEquals(2, AppState.albumBuckets.size());
        RecyclerView list = (RecyclerView) albums.findViewById(R.id.rvAlbumList);
        assertEquals(2, list.getChildCount());
        // Home is row 0 and Trip row 1; later clicks on row 1 rely on this order to mean Trip.
        assertEquals("Home", text(list.getChildAt(0), R.id.tvAlbumName));
        assertEquals("Trip", text(list.getChildAt(1), R.id.tvAlbumName));
        ArrangeTest.settle(() -> loaded(list, R.id.ivAlbumPhoto));
        // With nothing chosen, Next gives a toast. The toast may only appear after queued work, so
        // the test settles on a toast existing before comparing its text.
        albums.findViewById(R.id.ivBtnNext).performClick();
        ArrangeTest.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());

        list.getChildAt(1).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity trip = follow(albums, DisplayAlbumActivity.class);
        RecyclerView grid = (RecyclerView) trip.findViewById(R.id.rvAlubmPhotos);
        assertEquals(3, grid.getChildCount());
        ArrangeTest.settle(() -> loaded(grid, R.id.ivPhoto));
        // Both URIs are read from bucket 1 (Trip) before tapping. Cell 2 is tapped first and cell
        // 0 second, so the handed-on list must keep tap order, not gallery order.
        String first = AppState.albumBuckets.get(1).images.get(2).uri.toString();
        String second = AppState.albumBuckets.get(1).images.get(0).uri.toString();
        grid.getChildAt(2).findViewById(R.id.ivSelection).performClick();
        grid.getChildAt(0).findViewById(R.id.ivSelection).performClick();
        assertEquals("Photos (2)", text(trip.getWindow().getDecorView(), R.id.toolbar_title));
        trip.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(trip.isFinishing());
        // The album list started the grid for a result; the test hands back RESULT_CANCELED with
        // no data, yet Trip's row must still show the count of 2.
        shadowOf(albums).receiveResult(shadowOf(albums).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppStart.idle();
        assertEquals("2", text(list.getChildAt(1), R.id.tvCount));
        // An album with nothing chosen shows an empty string, not "0".
        assertEquals("", text(list.getChildAt(0), R.id.tvCount));

        albums.findViewById(R.id.ivBtnNext).performClick();
        // The next screen is only started after queued work, so the test settles until an intent
        // is waiting before follow takes it.
        ArrangeTest.settle(() -> shadowOf(albums).peekNextStartedActivity() != null);
        follow(albums, SelectImageActivity.class);
        assertEquals(2, AppState.renderPhotos.size());
        assertEquals(first, AppState.renderPhotos.get(0).path);
        assertEquals(second, AppState.renderPhotos.get(1).path);

        // photos added in turn to two folders named Trip (the gallery lists the newest first)
        photo("Trip", "f.jpg", Color.RED);
        // A MediaStore query is run and its cursor closed right away, once after f.jpg and once
        // after the thirty Old/Trip photos. This splits the writes into three batches around the
        // two queries.
        albums.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        // Thirty photos, 0.jpg to 29.jpg, go into Old/Trip, a second folder whose last part is
        // also Trip.
        for (int i = 0; i < 30; i++)
            photo("Old/Trip", i + ".jpg", Color.GRAY);
        albums.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).close();
        // h.jpg is written after the Old/Trip batch, so Trip's photos fall on both sides of
        // Old/Trip's in gallery order.
        photo("Trip", "h.jpg", Color.RED);
        AlbumListActivity again = Robolectric.buildActivity(AlbumListActivity.class, left.getIntent()).setup().get();
        AppStart.idle();
        List<Integer> sizes = new ArrayList<Integer>();
        for (AlbumBucket bucket : AppState.albumBuckets)
            sizes.add(bucket.images.size());
        // Trip holds a, b, c, f and h (5) and Old/Trip 30. The folders must stay two buckets
        // rather than merge into one of 35. The sizes list is the failure message.
        assertTrue(sizes.toString(), sizes.contains(5) && sizes.contains(30));
        // the Old/Trip grid, scrolled down and back: a cell shown again is not animated in again
        RecyclerView rows = (RecyclerView) again.findViewById(R.id.rvAlbumList);
        // indexOf(30) finds the Old/Trip row, which assumes rows are in the same order as
        // AppState.albumBuckets.
        rows.getChildAt(sizes.indexOf(30)).findViewById(R.id.llGridCell).performClick();
        RecyclerView old = (RecyclerView) follow(again, DisplayAlbumActivity.class).findViewById(R.id.rvAlubmPhotos);
        // The grid scrolls to its last cell and the main looper runs for a second so animations
        // can finish; then it scrolls 1000 pixels back up, rebinding cells seen before.
        old.scrollToPosition(29);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        old.scrollBy(0, -1000);
        // Each visible cell's scaleX must be exactly 1 (delta 0); a cell animating in again would
        // still be scaled.
        for (int i = 0; i < old.getChildCount(); i++)
            assertEquals("cell " + i, 1f, old.getChildAt(i).getScaleX(), 0);
    }
}
