/*
 * Robolectric tests for PhotoEditorActivity. The first reaches it as a user would, through the
 * album screens and SelectImageActivity, edits the second of three photos and checks the frame
 * returned; the second fills AppState.renderPhotos and AppState.photoStates directly to test Back,
 * the text handles and Done. Results are checked by drawing views into bitmaps and sampling
 * pixels: writePhoto makes photos whose two halves meet at a known line, so position, zoom and
 * brightness show in the colours, and red, redDifference and assertTextAt find red strokes and
 * text. Results between activities are handed over by hand with receiveResult.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import picture.videomakerthree.images.editpack.PhotoEditorActivity;
import picture.videomakerthree.images.editpack.TEditTextActivity;
import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.activity.DisplayAlbumActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import unnamed.AppState;
import unnamed.PhotoItem;
import unnamed.PhotoState;
import unnamed.TextSticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give a 720 × 1280 px screen, 360 × 640 dp at xhdpi's factor of 2, which the pixel
 * positions below assume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoEditorTest {

    // lets the clock, the main looper and the background loads run until done (at most 10 s)
    static void until(Callable<Boolean> done) throws Exception {
        // Thread.sleep gives real background threads wall time, while idleFor advances the clock
        // by 50 ms and runs the main-looper tasks due by then. Reaching the limit doesn't fail the
        // test; the assertions after it do.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal and there is one pointer; x and y are in the coordinates
        // of the view the event is dispatched to, and MotionEvent.obtain makes the raw position
        // the same.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returned to the pool after dispatch, so no view may keep this event.
        event.recycle();
    }

    static Intent next(Activity activity) {
        // Removes the intent from the queue, so each call returns the next one started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // a 400 px photo: its left half in the colour given, its right half blue
    static void writePhoto(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        Paint blue = new Paint();
        blue.setColor(Color.rgb(60, 60, 200));
        // The right half, x 200 to 400, is rgb(60, 60, 200), so where red turns to blue marks
        // where the photo's middle lies on screen.
        new Canvas(photo).drawRect(200, 0, 400, 400, blue);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the colours within the 8-level tolerance the assertions allow.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    // three photos in an album, chosen as a user would: Create, the album, each photo, Back, Next
    static SelectImageActivity openSelectImage() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Red channels 60, 100 and 140: the second photo, edited below, starts at 100 and the
            // third at 140.
            writePhoto(new File(Environment.getExternalStorageDirectory(), "Trip/p" + i + ".jpg"), Color.rgb(60 + i * 40, 60, 60));
        }
        Activity main = AppStart.start().get();
        main.findViewById(R.id.ivBtnCreate).performClick();
        Activity albums = Robolectric.buildActivity(AlbumListActivity.class, next(main)).setup().get();
        RecyclerView albumList = (RecyclerView) albums.findViewById(R.id.rvAlbumList);
        // The album list loads in the background; the first album's cell is then opened.
        until(() -> albumList.getChildCount() > 0);
        albumList.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        Intent openAlbum = next(albums);
        Activity album = Robolectric.buildActivity(DisplayAlbumActivity.class, openAlbum).setup().get();
        RecyclerView photos = (RecyclerView) album.findViewById(R.id.rvAlubmPhotos);
        until(() -> photos.getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            photos.getChildAt(i).findViewById(R.id.ivSelection).performClick();
        }
        album.onBackPressed();
        // Back finishes the album screen, but its result reaches the album list only when handed
        // over here.
        shadowOf(albums).receiveResult(openAlbum, Activity.RESULT_CANCELED, null);
        albums.findViewById(R.id.ivBtnNext).performClick();
        // Peeked, not taken, so next() below still finds the intent.
        until(() -> shadowOf(albums).peekNextStartedActivity() != null);
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, next(albums)).setup().get();
        // Ready once the grid holds a frame for each of the three photos.
        until(() -> ((ViewGroup) select.findViewById(R.id.dragView)).getChildCount() == 3);
        return select;
    }

    static ViewGroup panel(Activity editor) {
        // The tool panel currently shown is the first child of ll_inflate_view; the tests index
        // into its children.
        return (ViewGroup) ((ViewGroup) editor.findViewById(R.id.ll_inflate_view)).getChildAt(0);
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view and its children at their laid-out size, so the view must have been laid
        // out.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean red(int pixel) {
        // None of the photos' pixels pass: their red stays at most 160 even after the +60
        // brightness, with green 60 or more.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    // the text editor returns the typed text
    static void editText(PhotoEditorActivity editor, String text) {
        ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(0).performClick();
        // The click just above, on the first child of the panel's first row, starts the text
        // editor for a result.
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        TEditTextActivity textEditor = Robolectric.buildActivity(TEditTextActivity.class, intent).setup().get();
        ((EditText) textEditor.findViewById(R.id.et_text)).setText(text);
        textEditor.findViewById(R.id.btn_done).performClick();
        // Only the result code goes back; the data is null.
        shadowOf(editor).receiveResult(intent, shadowOf(textEditor).getResultCode(), null);
    }

    @Test
    public void editsThePhotoAndItsFrameShowsThem() throws Exception {
        SelectImageActivity select = openSelectImage();
        ViewGroup grid = (ViewGroup) select.findViewById(R.id.dragView);
        View frame = grid.getChildAt(1);
        // The returned frame's bitmap shows the photo's left half, red 100, at x 200 and its blue
        // half at x 410.
        assertEquals(100, Color.red(((BitmapDrawable) frame.getBackground()).getBitmap().getPixel(200, 360)), 8);
        assertEquals(200, Color.blue(((BitmapDrawable) frame.getBackground()).getBitmap().getPixel(410, 360)), 8);
        // A press near the frame's lower left corner starts the editor for a result.
        touch(frame, MotionEvent.ACTION_DOWN, 10, frame.getHeight() - 10);
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup().get();
        ImageView photo = (ImageView) editor.findViewById(R.id.iv_matrix);
        until(() -> photo.getDrawable() != null);
        TextView counter = (TextView) editor.findViewById(R.id.tv_no_photos);
        // Frame index 1 is shown one-based among the three photos.
        assertEquals("2 of 3", counter.getText().toString());

        // drag 40 px right, then pinch 1.5 times around the middle, the finger left moving on: the halves now meet at x = 420
        touch(photo, MotionEvent.ACTION_DOWN, 300, 300);
        touch(photo, MotionEvent.ACTION_MOVE, 340, 300);
        touch(photo, MotionEvent.ACTION_UP, 340, 300);
        // Fingers at 260 and 460, 200 px apart around x 360, move to 210 and 510, 300 px apart: a
        // 1.5 times zoom around 360. With the halves first meeting at the 720 px canvas's middle,
        // 360, the drag puts them at 400, and the zoom at 360 + 40 × 1.5 = 420, between the
        // samples at 410 and 430.
        pinch(photo, MotionEvent.ACTION_DOWN, 260, 460);
        // The second pointer's index is shifted into the action, as ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP require.
        pinch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 260, 460);
        pinch(photo, MotionEvent.ACTION_MOVE, 210, 510);
        pinch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 210, 510);
        // The unchanged samples after this show that the leftover finger's move must not shift the
        // photo.
        touch(photo, MotionEvent.ACTION_MOVE, 180, 360);
        touch(photo, MotionEvent.ACTION_UP, 180, 360);
        ViewGroup canvasFrame = (ViewGroup) editor.findViewById(R.id.fl_view);
        assertEquals(100, Color.red(draw(canvasFrame).getPixel(410, 360)), 8);
        assertEquals(200, Color.blue(draw(canvasFrame).getPixel(430, 360)), 8);

        // brightness +60 shows at once
        editor.findViewById(R.id.ivbtn_adjustment).performClick();
        ((SeekBar) panel(editor).getChildAt(1)).setProgress(160);
        // Progress 160 is +60 over 100, so the left half's red goes from 100 to 160.
        assertEquals(160, Color.red(draw(canvasFrame).getPixel(200, 360)), 8);
        // The panel's child 6 ends the adjustment; the brightness is still there when the photo is
        // shown again.
        panel(editor).getChildAt(6).performClick();

        // a red stroke
        editor.findViewById(R.id.ivbtn_draw).performClick();
        // Child 1 of the canvas frame takes the strokes, child 2 holds the text stickers.
        View drawView = canvasFrame.getChildAt(1);
        touch(drawView, MotionEvent.ACTION_DOWN, 100, 600);
        touch(drawView, MotionEvent.ACTION_MOVE, 300, 600);
        touch(drawView, MotionEvent.ACTION_UP, 300, 600);
        // The draw panel's last child closes it.
        panel(editor).getChildAt(panel(editor).getChildCount() - 1).performClick();

        // "Hello", red, moved 100, 50
        editor.findViewById(R.id.ivbtn_text).performClick();
        // The click after this, child 2 of the panel's second row, colours the text red.
        editText(editor, "Hello");
        ((ViewGroup) panel(editor).getChildAt(1)).getChildAt(2).performClick();
        ViewGroup stickers = (ViewGroup) canvasFrame.getChildAt(2);
        // The first sticker's text view; dragging it by (100, 50) from (10, 10) moves the sticker
        // to left 100, polled because the move lands with a later layout pass.
        View text = ((ViewGroup) ((ViewGroup) stickers.getChildAt(0)).getChildAt(0)).getChildAt(1);
        touch(text, MotionEvent.ACTION_DOWN, 10, 10);
        touch(text, MotionEvent.ACTION_MOVE, 110, 60);
        touch(text, MotionEvent.ACTION_UP, 110, 60);
        until(() -> stickers.getChildAt(0).getLeft() == 100);
        // in the serif font, not the default one
        Bitmap plain = draw(canvasFrame);
        Button serif = (Button) ((ViewGroup) panel(editor).getChildAt(2)).getChildAt(2);
        // Font buttons are labelled with their file names.
        assertEquals("DejaVuSerif.ttf", serif.getText().toString());
        serif.performClick();
        ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(3).performClick();
        // The click before, child 3 of the panel's first row, closes the text panel; the sticker
        // must still sit at left 100.
        until(() -> stickers.getChildAt(0).getLeft() == 100);
        assertTextAt(draw(canvasFrame), 100, 50, (TextSticker) stickers.getChildAt(0));
        // More than 200 pixels red in only one of the two bitmaps shows the glyphs changed.
        assertTrue(redDifference(plain, draw(canvasFrame)) > 200);
        AppStart.screenshot(editor.getWindow().getDecorView(), "editor");

        // next and previous keep each photo's edits
        Drawable second = photo.getDrawable();
        editor.findViewById(R.id.ivbtn_next_photo).performClick();
        // Polled because the next photo loads in the background and replaces the drawable.
        until(() -> photo.getDrawable() != second);
        assertEquals("3 of 3", counter.getText().toString());
        // The third photo has no text of its own, and its red of 140 shows no brightness carried
        // over.
        assertEquals(0, stickers.getChildCount());
        assertEquals(140, Color.red(draw(canvasFrame).getPixel(200, 360)), 8);
        Drawable third = photo.getDrawable();
        editor.findViewById(R.id.ivbtn_previous_photo).performClick();
        // Waits for the second photo and for its sticker to be laid out again before sampling.
        until(() -> photo.getDrawable() != third && stickers.getChildAt(0).getWidth() > 0);
        assertEquals("2 of 3", counter.getText().toString());
        Bitmap preview = draw(canvasFrame);
        assertEquals(160, Color.red(preview.getPixel(200, 360)), 8);
        // The stroke drawn at y 600 is back.
        assertTrue(red(preview.getPixel(200, 600)));
        assertTextAt(preview, 100, 50, (TextSticker) stickers.getChildAt(0));
        // The stored font path carries the fonts/ folder the button label lacks.
        assertEquals("fonts/DejaVuSerif.ttf", ((TextSticker) stickers.getChildAt(0)).getTextFontPath());
        assertTrue(redDifference(plain, preview) > 200);

        // a new text emptied in the text editor is removed
        editor.findViewById(R.id.ivbtn_text).performClick();
        // The text button adds a second sticker at once.
        assertEquals(2, stickers.getChildCount());
        // Typed empty, the new sticker is removed, leaving the first.
        editText(editor, "");
        assertEquals(1, stickers.getChildCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_edit_menu).getVisibility());

        // Done: the second frame shows the position, brightness, stroke and text in its font
        editor.findViewById(R.id.ivBtnNext).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(select).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The grid is rebuilt from the result; ready once it holds three frames again.
        until(() -> grid.getChildCount() == 3);
        Bitmap frameBitmap = ((BitmapDrawable) grid.getChildAt(1).getBackground()).getBitmap();
        // Both halves are brightened by 60: the left from 100 to 160 at x 410 and the right's red
        // from 60 to 120 at x 430, so the frame keeps the meeting line at 420.
        assertEquals(160, Color.red(frameBitmap.getPixel(410, 360)), 8);
        assertEquals(120, Color.red(frameBitmap.getPixel(430, 360)), 8);
        assertTrue(red(frameBitmap.getPixel(200, 600)));
        assertTextAt(frameBitmap, 100, 50, (TextSticker) stickers.getChildAt(0));
        assertTrue(redDifference(plain, frameBitmap) > 200);
    }

    // Back in a panel drops its changes; the text editor's Back keeps the text; the zoom handle grows box and text;
    // the delete handle removes a text; previous and next stay at the ends; the editor's Back saves nothing
    @Test
    public void panelsBackAndTheTextHandles() throws Exception {
        AppStart.start();
        File file = new File(Environment.getExternalStorageDirectory(), "One/p.jpg");
        writePhoto(file, Color.rgb(100, 60, 60));
        PhotoItem item = new PhotoItem();
        item.path = file.getPath();
        item.isFile = true;
        AppState.renderPhotos.add(item);
        PhotoState state = new PhotoState();
        state.matrix = new Matrix(); // as SelectImageActivity's frame stores it: the photo filling the canvas
        // 400 px × 1.8 = 720 px, the canvas width.
        state.matrix.setScale(1.8f, 1.8f);
        AppState.photoStates.add(state);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, new Intent().putExtra("position", 0)).setup().get();
        until(() -> ((ImageView) editor.findViewById(R.id.iv_matrix)).getDrawable() != null);
        ViewGroup canvasFrame = (ViewGroup) editor.findViewById(R.id.fl_view);
        TextView counter = (TextView) editor.findViewById(R.id.tv_no_photos);
        // With a single photo, previous and next both stay put.
        editor.findViewById(R.id.ivbtn_previous_photo).performClick();
        editor.findViewById(R.id.ivbtn_next_photo).performClick();
        assertEquals("1 of 1", counter.getText().toString());

        editor.findViewById(R.id.ivbtn_draw).performClick();
        // No ACTION_UP: the stroke is on screen while still being drawn.
        touch(canvasFrame.getChildAt(1), MotionEvent.ACTION_DOWN, 100, 600);
        touch(canvasFrame.getChildAt(1), MotionEvent.ACTION_MOVE, 300, 600);
        assertTrue(red(draw(canvasFrame).getPixel(200, 600)));
        editor.onBackPressed();
        editor.findViewById(R.id.ivbtn_adjustment).performClick();
        ((SeekBar) panel(editor).getChildAt(1)).setProgress(160);
        editor.onBackPressed();
        // Red 100 at (200, 600) means both the stroke and the +60 brightness were dropped; either
        // would change it.
        assertEquals(100, Color.red(draw(canvasFrame).getPixel(200, 600)), 8);

        editor.findViewById(R.id.ivbtn_text).performClick();
        ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(0).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        TEditTextActivity textEditor = Robolectric.buildActivity(TEditTextActivity.class, intent).setup().get();
        // A new text starts with this placeholder.
        assertEquals("Some Text Here...", ((EditText) textEditor.findViewById(R.id.et_text)).getText().toString());
        textEditor.onBackPressed();
        // Back in the text editor still yields a result code, and the sticker keeps the
        // placeholder.
        shadowOf(editor).receiveResult(intent, shadowOf(textEditor).getResultCode(), null);
        ViewGroup stickers = (ViewGroup) canvasFrame.getChildAt(2);
        TextSticker sticker = (TextSticker) stickers.getChildAt(0);
        assertEquals("Some Text Here...", sticker.getTextString());
        // Waits for the sticker's first layout so its size is known.
        until(() -> sticker.getWidth() > 0);
        float textSize = sticker.getTextSize();
        int width = sticker.getWidth();
        int[] place = new int[2];
        stickers.getLocationOnScreen(place);
        // The sticker's centre in screen coordinates: the container's screen position plus the
        // sticker's offset and half its size.
        float x = place[0] + sticker.getLeft() + width / 2f, y = place[1] + sticker.getTop() + sticker.getHeight() / 2f;
        View zoom = sticker.getChildAt(2);
        // The events go straight to the handle with screen coordinates. From the right edge, 0.5
        // widths from the centre, to 0.6 widths is 1.2 times the distance, so box width and text
        // size are expected to grow 1.2 times.
        touch(zoom, MotionEvent.ACTION_DOWN, x + width / 2f, y);
        touch(zoom, MotionEvent.ACTION_MOVE, x + width * 0.6f, y);
        // The width must match within 2 px.
        assertEquals(width * 1.2f, sticker.getLayoutParams().width, 2);
        assertTrue(sticker.getTextSize() >= textSize * 1.2f);
        // Child 1 is the delete handle.
        sticker.getChildAt(1).performClick();
        assertEquals(0, stickers.getChildCount());
        // Deleting the only text brings the edit menu back.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_edit_menu).getVisibility());

        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Back from the editor leaves the stored state with no paths and brightness 0.
        assertEquals(null, AppState.photoStates.get(0).paths);
        assertEquals(0, AppState.photoStates.get(0).brightness);

        // no states yet: the photo fills the canvas; Done, its frame folder missing, leaves once, at the photo edited
        AppState.photoStates.clear();
        AppState.renderPhotos.add(item);
        PhotoEditorActivity again = Robolectric.buildActivity(PhotoEditorActivity.class, new Intent().putExtra("position", 1).putExtra("viewsave", 1)).setup().get();
        until(() -> ((ImageView) again.findViewById(R.id.iv_matrix)).getDrawable() != null);
        // Blue at x 600 of the 720 px canvas means the photo's right half spans 360 to 720, so the
        // photo fills the canvas.
        assertEquals(200, Color.blue(draw(again.findViewById(R.id.fl_view)).getPixel(600, 360)), 8);
        again.findViewById(R.id.ivBtnNext).performClick();
        until(again::isFinishing);
        // The result names the position that was edited.
        assertEquals(1, shadowOf(again).getResultIntent().getIntExtra("position", 0));
    }

    static void pinch(View view, int action, float left, float right) {
        // Two pointers, ids 0 and 1, at left and right, both at y 360.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? left : right;
            coords[i].y = 360;
        }
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN reports only the first pointer, every other action both; the rest sets meta
        // and button state 0, precision 1, and device, edge flags, source and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // how many pixels of the top 400 rows are red in one bitmap only
    static int redDifference(Bitmap a, Bitmap b) {
        int count = 0;
        // Only the top 400 rows, which keeps out the stroke at y 600; b must be at least as wide
        // and tall as a.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                count += red(a.getPixel(x, y)) != red(b.getPixel(x, y)) ? 1 : 0;
            }
        }
        return count;
    }

    // red text centred in the sticker's box at (left, top), and none above it
    static void assertTextAt(Bitmap bitmap, int left, int top, TextSticker sticker) {
        // The start values cross, so any red pixel narrows the box; with none found the centre
        // works out to (720 + 0) / 2 = 360 both ways.
        int minX = 720, maxX = 0, minY = 720, maxY = 0;
        // Only the top 400 rows, so the stroke at y 600 is left out.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (red(bitmap.getPixel(x, y))) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        assertEquals("Hello", sticker.getTextString());
        // The centre of the red pixels must lie within 12 px of the sticker box's centre, (left +
        // width / 2, top + height / 2).
        assertEquals(left + sticker.getWidth() / 2, (minX + maxX) / 2, 12);
        assertEquals(top + sticker.getHeight() / 2, (minY + maxY) / 2, 12);
    }
}
