/*
 * Tests importing photos through two toolbar menu items on the album list: item 14 starts
 * DropBoxMainActivity for a result and item 15 starts InstaMovieMakerActivity. The folders
 * AppStart.DROPBOX and AppStart.INSTAGRAM are filled with JPEGs that act as the account contents.
 * The Dropbox tests cover folder browsing, the selection count in the title, downloads into the
 * temp folder on external storage, a failed sign-in, and the count returned to the album list.
 * Results are fed back by hand with receiveResult, using the request intent.
 * AppState.renderPhotos, read through paths, and the static DropBoxMainActivity.currentPath are
 * the shared state the checks compare against.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.activity.DisplayAlbumActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.dropbox.DropBoxMainActivity;
import picture.videomakerthree.tovideo.ideas.InstaMovieMakerActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import unnamed.AppState;
import unnamed.PhotoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Importing photos from Dropbox and Instagram, from the album list's toolbar.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImportTest {

    static void jpeg(File file, int color) throws Exception {
        // Parent folders are created first, so nested names such as "Trip/d.jpg" can be written.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Deletes depth first: each child is cleared before its own delete, since a directory that
     * still has entries is not removed. The dir itself is kept. A null listing, for a missing
     * folder or a plain file, counts as empty.
     */
    static void clear(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            clear(file);
            file.delete();
        }
    }

    // the Dropbox account: the folder Trip (two photos) and three photos at its root
    static void dropboxAccount() throws Exception {
        // The folder is cleared first so files left by another test don't appear. The root then
        // has four entries: the Trip folder and a, b, c.
        clear(AppStart.DROPBOX);
        jpeg(new File(AppStart.DROPBOX, "a.jpg"), Color.RED);
        jpeg(new File(AppStart.DROPBOX, "b.jpg"), Color.GREEN);
        jpeg(new File(AppStart.DROPBOX, "c.jpg"), Color.BLUE);
        jpeg(new File(AppStart.DROPBOX, "Trip/d.jpg"), Color.YELLOW);
        jpeg(new File(AppStart.DROPBOX, "Trip/e.jpg"), Color.CYAN);
    }

    // Create on the main screen, then the album list
    static AlbumListActivity albumList() throws Exception {
        MainActivity main = AppStart.start().get();
        main.findViewById(R.id.ivBtnCreate).performClick();
        AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStart.idle();
        return albums;
    }

    /**
     * Scrolls the position into view and runs the main looper for 50 ms so its holder is laid out
     * before it is clicked. If the holder is still missing, findViewHolderForAdapterPosition
     * returns null and the click throws. On a folder row the tap opens the folder.
     */
    static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivSelection).performClick();
    }

    static List<String> paths() {
        // Copies the paths of AppState.renderPhotos in list order, for comparing with an expected
        // list.
        List<String> paths = new ArrayList<String>();
        for (PhotoItem item : AppState.renderPhotos) {
            paths.add(item.path);
        }
        return paths;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void dropboxImportOpensSelection() throws Exception {
        dropboxAccount();
        AlbumListActivity albums = albumList();
        ((Toolbar) albums.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(14, 0);
        ShadowActivity.IntentForResult started = shadowOf(albums).getNextStartedActivityForResult();
        assertEquals(14, started.requestCode);
        DropBoxMainActivity box = Robolectric.buildActivity(DropBoxMainActivity.class, started.intent).setup().get();
        AppStart.idle();
        RecyclerView list = (RecyclerView) box.findViewById(R.id.rvAlbumList);
        AppStart.screenshot(box.getWindow().getDecorView(), "dropbox");

        // the root: the folder (icon and name) and the three photos
        assertEquals(4, list.getChildCount());
        // Only a folder row shows its name; photo rows hide tvFolderName.
        TextView folderName = (TextView) list.getChildAt(0).findViewById(R.id.tvFolderName);
        assertEquals("Trip", folderName.getText().toString());
        assertTrue(folderName.isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.tvFolderName).isShown());
        // each thumbnail's file is closed once written
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // Each descriptor the test process holds open is resolved through /proc/self/fd; none
            // may still point into the screen's cache folder.
            assertFalse(fd.getCanonicalPath().startsWith(box.getCacheDir().getCanonicalPath()));
        }

        // Next with nothing selected
        box.findViewById(R.id.ivBtnNext).performClick();
        AppStart.idle();
        AppStart.idle();
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());

        // into Trip, select one, and back up to the root
        tap(list, 0);
        // Position 0 at the root is Trip; entering it shows its two photos, d and e, and tap(list,
        // 1) below selects e.
        AppStart.idle();
        assertEquals(2, list.getChildCount());
        tap(list, 1);
        box.onBackPressed();
        AppStart.idle();
        // Back inside a folder returns to the root "/" instead of closing the screen, and the four
        // root entries show again.
        assertEquals("/", DropBoxMainActivity.currentPath);
        assertEquals(4, list.getChildCount());
        // into Trip and straight back: the root's entries come once
        tap(list, 0);
        box.onBackPressed();
        AppStart.idle();
        // The adapter's item count is checked rather than the child count, because duplicate
        // entries could sit below the visible rows.
        assertEquals(4, list.getAdapter().getItemCount());

        // select two more and deselect one: the deselected one is not downloaded
        tap(list, 1);
        tap(list, 3);
        tap(list, 3);
        assertEquals("Photos (2)", title(box));
        // b is gone from the account when it downloads: no file is left and it is not imported
        tap(list, 2);
        // b becomes the third choice and is then deleted from the account before Next starts the
        // downloads.
        new File(AppStart.DROPBOX, "b.jpg").delete();

        box.findViewById(R.id.ivBtnNext).performClick();
        AppStart.idle();
        AppStart.idle();
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        // Downloads land in "temp" on external storage. A photo from a subfolder is named
        // folder_file, as Trip_e.jpg. The deselected c is not fetched, and b leaves no file
        // behind.
        assertTrue(new File(temp, "Trip_e.jpg").exists());
        assertTrue(new File(temp, "a.jpg").exists());
        assertFalse(new File(temp, "c.jpg").exists());
        assertFalse(new File(temp, "b.jpg").exists());
        Intent next = shadowOf(box).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), next.getComponent().getClassName());
        // The handed-on paths follow selection order, e before a, with b left out.
        assertEquals(Arrays.asList(new File(temp, "Trip_e.jpg").getPath(), new File(temp, "a.jpg").getPath()), paths());
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, next).setup().get();
        AppStart.idle();
        assertEquals("Photos (2)", title(select));
    }

    @Test
    public void dropboxBackAtRootReturnsCountToAlbumList() throws Exception {
        dropboxAccount();
        // Three DCIM albums with one gray photo each give the album list rows whose counts are
        // checked later.
        for (String album : new String[]{"Beach", "Home", "Party"}) {
            jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/1.jpg"), Color.GRAY);
        }
        AlbumListActivity albums = albumList();
        // the account cannot be read: the screen says so and closes
        System.setProperty("dropbox.root", new File(AppStart.DROPBOX, "missing").getAbsolutePath());
        ((Toolbar) albums.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(14, 0);
        ShadowActivity.IntentForResult started = shadowOf(albums).getNextStartedActivityForResult();
        DropBoxMainActivity box = Robolectric.buildActivity(DropBoxMainActivity.class, started.intent).setup().get();
        AppStart.idle();
        assertEquals("Authentication Error", ShadowToast.getTextOfLatestToast());
        assertTrue(box.isFinishing());

        // again, signed in with the stored token
        System.setProperty("dropbox.root", AppStart.DROPBOX.getAbsolutePath());
        ((Toolbar) albums.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(14, 0);
        started = shadowOf(albums).getNextStartedActivityForResult();
        box = Robolectric.buildActivity(DropBoxMainActivity.class, started.intent).setup().get();
        AppStart.idle();
        RecyclerView list = (RecyclerView) box.findViewById(R.id.rvAlbumList);
        // At the root, positions 1 and 2 are a and b, selected in that order.
        tap(list, 1);
        tap(list, 2);

        // Back at the root closes the screen with RESULT_OK and an int extra "count" holding the
        // number selected, here 2.
        box.onBackPressed();
        AppStart.idle();
        AppStart.idle();
        assertTrue(box.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());
        assertEquals(2, shadowOf(box).getResultIntent().getIntExtra("count", 0));
        shadowOf(albums).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(box).getResultIntent());
        // the count shows on the Dropbox entry, on no album's row
        Toolbar toolbar = (Toolbar) albums.findViewById(R.id.toolbar);
        // The count is shown in menu item 14's title, and every album row's tvCount stays empty.
        assertEquals("Dropbox (2)", toolbar.getMenu().findItem(14).getTitle().toString());
        RecyclerView rows = (RecyclerView) albums.findViewById(R.id.rvAlbumList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("", ((TextView) rows.getChildAt(i).findViewById(R.id.tvCount)).getText().toString());
        }

        // a photo of the first album, then a second visit takes a out and back in and adds c:
        // each photo comes once, in the order chosen
        rows.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        Intent open = shadowOf(albums).getNextStartedActivityForResult().intent;
        DisplayAlbumActivity album = Robolectric.buildActivity(DisplayAlbumActivity.class, open).setup().get();
        AppStart.idle();
        ((RecyclerView) album.findViewById(R.id.rvAlubmPhotos)).getChildAt(0).findViewById(R.id.ivSelection).performClick();
        shadowOf(albums).receiveResult(open, Activity.RESULT_CANCELED, null);
        String g = AppState.albumBuckets.get(0).images.get(0).uri.toString();
        toolbar.getMenu().performIdentifierAction(14, 0);
        started = shadowOf(albums).getNextStartedActivityForResult();
        box = Robolectric.buildActivity(DropBoxMainActivity.class, started.intent).setup().get();
        AppStart.idle();
        list = (RecyclerView) box.findViewById(R.id.rvAlbumList);
        // On the second visit, a is tapped twice: deselected, then chosen again, which moves it
        // after b and g. Then c is added. The order becomes b, g, a, c, and the title counts a, b
        // and c: 3.
        tap(list, 1);
        tap(list, 1);
        tap(list, 3);
        box.onBackPressed();
        AppStart.idle();
        AppStart.idle();
        shadowOf(albums).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(box).getResultIntent());
        assertEquals("Dropbox (3)", toolbar.getMenu().findItem(14).getTitle().toString());

        // Next on the album list downloads the Dropbox choices into temp and opens
        // SelectImageActivity, mixing downloaded and album photos in the order they were chosen.
        albums.findViewById(R.id.ivBtnNext).performClick();
        AppStart.idle();
        AppStart.idle();
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        assertEquals(Arrays.asList(new File(temp, "b.jpg").getPath(), g, new File(temp, "a.jpg").getPath(), new File(temp, "c.jpg").getPath()), paths());
        assertEquals(SelectImageActivity.class.getName(), shadowOf(albums).getNextStartedActivity().getComponent().getClassName());

        // the next story starts with no Dropbox photo chosen
        albums = albumList();
        ((Toolbar) albums.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(14, 0);
        box = Robolectric.buildActivity(DropBoxMainActivity.class, shadowOf(albums).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Photos (0)", ((TextView) box.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void instagramImport() throws Exception {
        clear(AppStart.INSTAGRAM);
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            File photo = new File(AppStart.INSTAGRAM, String.format("%02d.jpg", i));
            jpeg(photo, Color.rgb(10 * i, 100, 200));
            urls.add("file://" + photo.getAbsolutePath());
        }
        AlbumListActivity albums = albumList();
        ((Toolbar) albums.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(15, 0);
        // Unlike Dropbox, menu item 15 starts its screen with a plain start, not for a result.
        InstaMovieMakerActivity insta = Robolectric.buildActivity(InstaMovieMakerActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
        AppStart.idle();
        AppStart.screenshot(insta.getWindow().getDecorView(), "instagram");
        RecyclerView list = (RecyclerView) insta.findViewById(R.id.rvAlbumList);
        assertEquals(20, list.getAdapter().getItemCount());
        for (int i = 0; i < 20; i++) {
            // The first sixteen items come with a non-negative order, meaning chosen, and the last
            // four do not.
            assertEquals(i < 16, AppState.albumItems.get(i).order >= 0);
        }

        insta.findViewById(R.id.ivBtnNext).performClick();
        AppStart.idle();
        assertEquals(urls.subList(0, 16), paths());
        Intent next = shadowOf(insta).getNextStartedActivity();
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, next).setup().get();
        AppStart.idle();

        // Back asks to start again; Yes reopens the Instagram screen, which lists the twenty again
        select.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(select.getString(R.string.action_startagain), ((TextView) dialog.findViewById(R.id.tvHeader)).getText().toString());
        // tvSave is the Yes button; the reopened screen is built from the intent that select
        // started.
        dialog.findViewById(R.id.tvSave).performClick();
        insta = Robolectric.buildActivity(InstaMovieMakerActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        AppStart.idle();
        list = (RecyclerView) insta.findViewById(R.id.rvAlbumList);
        assertEquals(20, list.getAdapter().getItemCount());

        // with none selected, Next says so
        for (int i = 0; i < 16; i++) {
            // Tapping each of the sixteen preselected items deselects it, leaving nothing chosen.
            tap(list, i);
        }
        insta.findViewById(R.id.ivBtnNext).performClick();
        AppStart.idle();
        assertEquals("Select At Least One Image", ShadowToast.getTextOfLatestToast());
        // No activity may start when the toast is shown.
        assertEquals(null, shadowOf(insta).getNextStartedActivity());
    }
}
