/*
 * Robolectric tests of arranging chosen photos before a video is made. pick opens an album from
 * the album list, ticks cells, goes back and taps Next, then waits until the SelectImageActivity
 * grid has a cell for every photo in AppState.renderPhotos. Photos are told apart by the centre
 * pixel colour of each cell. arrangesPhotos drags, edits, deletes and adds photos, checking the
 * grid, the photos table and the frames written to disk. skipsLostPhotos removes photos from the
 * content resolver before Next, and nextNeedsTwoPhotos checks the refusal when only one photo is
 * chosen.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import com.veltefen.maker.VideoMakerActivity;

import picture.videomakerthree.animoto.android.views.DraggableGridView;
import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.activity.DisplayAlbumActivity;
import picture.videomakerthree.images.editpack.PhotoEditorActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import unnamed.AppState;
import unnamed.PhotoDatabase;
import unnamed.PhotoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on a 360 by 640 dp xhdpi screen, which is 720 by 1280 pixels; the touch coordinates below
 * assume this.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArrangeTest {

    // lets the background work and the frame renderer's delayed steps run until done
    static void settle(BooleanSupplier done) throws Exception {
        // Up to 200 rounds, each of 50ms real sleep and 100ms of looper time, which is about 10
        // real seconds; the final assert fails the test if done never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    // picks the given cells of the album at row `album` and taps Next
    static SelectImageActivity pick(AlbumListActivity albums, int album, int... cells) throws Exception {
        RecyclerView list = (RecyclerView) albums.findViewById(R.id.rvAlbumList);
        // The album opens as a started activity, which is picked up through
        // ChoosePhotosTest.follow.
        list.getChildAt(album).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity open = ChoosePhotosTest.follow(albums, DisplayAlbumActivity.class);
        RecyclerView grid = (RecyclerView) open.findViewById(R.id.rvAlubmPhotos);
        for (int cell : cells)
            grid.getChildAt(cell).findViewById(R.id.ivSelection).performClick();
        // Back, then Next on the album list; Next must start an activity before follow can run.
        open.findViewById(R.id.ivBtnBack).performClick();
        albums.findViewById(R.id.ivBtnNext).performClick();
        settle(() -> shadowOf(albums).peekNextStartedActivity() != null);
        final SelectImageActivity select = ChoosePhotosTest.follow(albums, SelectImageActivity.class);
        // The grid fills in the background, so the test waits for one child per photo in
        // AppState.renderPhotos.
        settle(() -> SelectImageActivity.dragGridView.getChildCount() == AppState.renderPhotos.size());
        return select;
    }

    static int centre(View cell) {
        // Each cell shows its photo as a BitmapDrawable background, and the centre pixel tells
        // which photo it is.
        Bitmap frame = ((BitmapDrawable) cell.getBackground()).getBitmap();
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds one touch event at view-relative coordinates and dispatches it straight to the
        // view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // each stored photo's position, by path
    static String stored(Activity activity) throws Exception {
        // Reads the photos table in position order, giving a string that can be compared with
        // paths().
        Cursor c = new PhotoDatabase(activity).getReadableDatabase().rawQuery("SELECT path FROM photos ORDER BY position", null);
        StringBuilder paths = new StringBuilder();
        while (c.moveToNext())
            paths.append(c.getString(0)).append(' ');
        c.close();
        return paths.toString();
    }

    static String paths() {
        StringBuilder paths = new StringBuilder();
        for (PhotoItem item : AppState.renderPhotos)
            paths.append(item.path).append(' ');
        return paths.toString();
    }

    static int pixel(File file) {
        Bitmap frame = BitmapFactory.decodeFile(file.getPath());
        // Each written frame must be a square with sides of PreferenceManager.getSquareWidth()
        // pixels.
        assertEquals(PreferenceManager.getSquareWidth(), frame.getWidth());
        assertEquals(PreferenceManager.getSquareWidth(), frame.getHeight());
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    // a JPEG's colour, give or take its rounding
    static void assertColour(int expected, int actual) {
        // The channel differences must sum to under 12: 0xFF0000 read back as 0xFA0302 differs by
        // 5+3+2 = 10 and passes. The message shows the colour that was read.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void arrangesPhotos() throws Exception {
        // Album row 1, cells 0 to 2: three photos whose centres are red, green and blue in some
        // order.
        SelectImageActivity select = pick(ChoosePhotosTest.albumList(), 1, 0, 1, 2);
        DraggableGridView grid = SelectImageActivity.dragGridView;
        assertEquals(3, grid.getChildCount());
        int a = centre(grid.getChildAt(0)), b = centre(grid.getChildAt(1)), c = centre(grid.getChildAt(2));
        assertEquals(new HashSet<Integer>(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)), new HashSet<Integer>(Arrays.asList(a, b, c)));
        // The import panel shows when the screen is first reached and hides after OK.
        assertEquals(View.VISIBLE, select.findViewById(R.id.panel_import).getVisibility());
        select.findViewById(R.id.ivBtnOk).performClick();
        assertEquals(View.GONE, select.findViewById(R.id.panel_import).getVisibility());

        // long press the first cell, drag it onto the third
        String first = AppState.renderPhotos.get(0).path;
        // The press at 120,120 lands on the first cell; 600ms of looper time passes the long-press
        // delay before the move and the release over the third cell.
        touch(grid, MotionEvent.ACTION_DOWN, 120, 120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(grid, MotionEvent.ACTION_MOVE, 360, 120);
        touch(grid, MotionEvent.ACTION_UP, 600, 120);
        // Dropping the first photo on the third shifts the others up, so a,b,c becomes b,c,a in
        // the grid, in AppState.renderPhotos and in the stored order.
        assertEquals(b, centre(grid.getChildAt(0)));
        assertEquals(c, centre(grid.getChildAt(1)));
        assertEquals(a, centre(grid.getChildAt(2)));
        assertEquals(first, AppState.renderPhotos.get(2).path);
        assertEquals(paths(), stored(select));

        // the second cell's edit corner, then its delete corner
        View cell = grid.getChildAt(1);
        // A press 10px from the left edge and near the bottom of the second cell hits its edit
        // corner, and it must start PhotoEditorActivity with that cell's position, 1.
        touch(cell, MotionEvent.ACTION_DOWN, 10, cell.getWidth() - 10);
        Intent edit = shadowOf(select).getNextStartedActivity();
        assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("position", -1));
        // The bottom-right corner asks to delete, and nothing is removed until the dialog's
        // positive button is pressed. After that c's cell is gone and a moves to index 1.
        touch(cell, MotionEvent.ACTION_DOWN, cell.getWidth() - 10, cell.getWidth() - 10);
        assertEquals(3, grid.getChildCount());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(2, grid.getChildCount());
        assertEquals(a, centre(grid.getChildAt(1)));

        // add a photo from Home
        ViewGroup toolbar = (ViewGroup) select.findViewById(R.id.toolbar);
        // Clicks every image button in the toolbar that has no id, which must lead back to
        // AlbumListActivity.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i).getId() == View.NO_ID && toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        // Album row 0, cell 1 adds one photo, yellow or cyan, after the two that were kept.
        select = pick(ChoosePhotosTest.follow(select, AlbumListActivity.class), 0, 1);
        grid = SelectImageActivity.dragGridView;
        assertEquals(3, grid.getChildCount());
        int d = centre(grid.getChildAt(2));
        assertTrue(d == Color.YELLOW || d == Color.CYAN);
        // On this second visit the import panel is not in the layout at all.
        assertNull(select.findViewById(R.id.panel_import));

        select.findViewById(R.id.ivBtnNext).performClick();
        ShadowActivity shadow = shadowOf(select);
        settle(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(VideoMakerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Next must write the frames as 0.jpg, 1.jpg and 2.jpg in the order b, a, d inside this
        // folder.
        File tmp = new File(Environment.getExternalStorageDirectory(), select.getString(R.string.app_folder_name) + "/QyzxcTmp");
        assertColour(b, pixel(new File(tmp, "0.jpg")));
        assertColour(a, pixel(new File(tmp, "1.jpg")));
        assertColour(d, pixel(new File(tmp, "2.jpg")));
    }

    // the first and the last photo leave the gallery after they were arranged: the video gets the middle one only
    @Test
    public void skipsLostPhotos() throws Exception {
        SelectImageActivity select = pick(ChoosePhotosTest.albumList(), 1, 0, 1, 2);
        int b = centre(SelectImageActivity.dragGridView.getChildAt(1));
        // Photos 0 and 2 are deleted through the content resolver after they were placed in the
        // grid.
        for (int i : new int[]{0, 2})
            select.getContentResolver().delete(Uri.parse(AppState.renderPhotos.get(i).path), null, null);
        select.findViewById(R.id.ivBtnNext).performClick();
        settle(() -> shadowOf(select).peekNextStartedActivity() != null);
        File tmp = new File(Environment.getExternalStorageDirectory(), select.getString(R.string.app_folder_name) + "/QyzxcTmp");
        assertColour(b, pixel(new File(tmp, "0.jpg")));
        // Only one frame is written, so 1.jpg must not exist.
        assertFalse(new File(tmp, "1.jpg").exists());
    }

    @Test
    public void nextNeedsTwoPhotos() throws Exception {
        // With a single photo, Next shows a toast and starts nothing.
        SelectImageActivity select = pick(ChoosePhotosTest.albumList(), 1, 0);
        select.findViewById(R.id.ivBtnNext).performClick();
        assertEquals("Select at Least 2 images", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
