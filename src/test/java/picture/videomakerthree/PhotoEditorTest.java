package picture.videomakerthree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import picture.videomakerthree.images.editpack.PhotoEditorActivity;
import picture.videomakerthree.images.editpack.TEditTextActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import unnamed.TextSticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoEditorTest {

    static void idleFor(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    // three photos in an album, chosen as a user would: Create, the album, each photo, Back, Next
    static SelectImageActivity openSelectImage() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Trip");
        folder.mkdirs();
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(60 + i * 40, 60, 60));
            new Canvas(photo).clipRect(200, 0, 400, 400);
            for (int x = 200; x < 400; x++) for (int y = 0; y < 400; y++) photo.setPixel(x, y, Color.rgb(60, 60, 200));
            try (FileOutputStream out = new FileOutputStream(new File(folder, "p" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        Activity main = AppStart.start().get();
        main.findViewById(R.id.ivBtnCreate).performClick();
        Activity albums = Robolectric.buildActivity(picture.videomakerthree.tovideo.activity.AlbumListActivity.class, next(main)).setup().get();
        AppStart.idle();
        RecyclerView albumList = (RecyclerView) albums.findViewById(R.id.rvAlbumList);
        albumList.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        Activity album = Robolectric.buildActivity(picture.videomakerthree.tovideo.activity.DisplayAlbumActivity.class, next(albums)).setup().get();
        AppStart.idle();
        RecyclerView photos = (RecyclerView) album.findViewById(R.id.rvAlubmPhotos);
        for (int i = 0; i < 3; i++) {
            photos.getChildAt(i).findViewById(R.id.ivSelection).performClick();
        }
        album.finish();
        shadowOf(albums).receiveResult(shadowOf(albums).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        albums.findViewById(R.id.ivBtnNext).performClick();
        AppStart.idle();
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, next(albums)).setup().get();
        idleFor(1000);
        return select;
    }

    static ViewGroup panel(Activity editor) {
        return (ViewGroup) ((ViewGroup) editor.findViewById(R.id.ll_inflate_view)).getChildAt(0);
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    // the text editor returns the typed text
    static void editText(PhotoEditorActivity editor, String text) {
        ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(0).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        TEditTextActivity textEditor = Robolectric.buildActivity(TEditTextActivity.class, intent).setup().get();
        ((EditText) textEditor.findViewById(R.id.et_text)).setText(text);
        textEditor.findViewById(R.id.btn_done).performClick();
        shadowOf(editor).receiveResult(intent, shadowOf(textEditor).getResultCode(), null);
    }

    @Test
    public void editsThePhotoAndItsFrameShowsThem() throws Exception {
        SelectImageActivity select = openSelectImage();
        ViewGroup grid = (ViewGroup) select.findViewById(R.id.dragView);
        View frame = grid.getChildAt(1);
        assertEquals(100, Color.red(((BitmapDrawable) frame.getBackground()).getBitmap().getPixel(200, 360)), 8);
        assertEquals(200, Color.blue(((BitmapDrawable) frame.getBackground()).getBitmap().getPixel(410, 360)), 8);
        touch(frame, MotionEvent.ACTION_DOWN, 10, frame.getHeight() - 10);
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup().get();
        idleFor(500);
        TextView counter = (TextView) editor.findViewById(R.id.tv_no_photos);
        assertEquals("2 of 3", counter.getText().toString());

        // drag 40 px right, then pinch 1.5 times around the middle: the halves now meet at x = 420
        ImageView photo = (ImageView) editor.findViewById(R.id.iv_matrix);
        touch(photo, MotionEvent.ACTION_DOWN, 300, 300);
        touch(photo, MotionEvent.ACTION_MOVE, 340, 300);
        touch(photo, MotionEvent.ACTION_UP, 340, 300);
        pinch(photo, MotionEvent.ACTION_DOWN, 260, 460);
        pinch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 260, 460);
        pinch(photo, MotionEvent.ACTION_MOVE, 210, 510);
        pinch(photo, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 210, 510);
        ViewGroup canvasFrame = (ViewGroup) editor.findViewById(R.id.fl_view);
        assertEquals(100, Color.red(draw(canvasFrame).getPixel(410, 360)), 8);
        assertEquals(200, Color.blue(draw(canvasFrame).getPixel(430, 360)), 8);

        // brightness +60 shows at once
        editor.findViewById(R.id.ivbtn_adjustment).performClick();
        ((SeekBar) panel(editor).getChildAt(1)).setProgress(160);
        assertEquals(160, Color.red(draw(canvasFrame).getPixel(200, 360)), 8);
        panel(editor).getChildAt(6).performClick();

        // a red stroke
        editor.findViewById(R.id.ivbtn_draw).performClick();
        View drawView = canvasFrame.getChildAt(1);
        touch(drawView, MotionEvent.ACTION_DOWN, 100, 600);
        touch(drawView, MotionEvent.ACTION_MOVE, 300, 600);
        touch(drawView, MotionEvent.ACTION_UP, 300, 600);
        panel(editor).getChildAt(panel(editor).getChildCount() - 1).performClick();

        // "Hello", red, moved 100, 50
        editor.findViewById(R.id.ivbtn_text).performClick();
        editText(editor, "Hello");
        ((ViewGroup) panel(editor).getChildAt(1)).getChildAt(2).performClick();
        ViewGroup stickers = (ViewGroup) canvasFrame.getChildAt(2);
        View text = ((ViewGroup) ((ViewGroup) stickers.getChildAt(0)).getChildAt(0)).getChildAt(1);
        touch(text, MotionEvent.ACTION_DOWN, 10, 10);
        touch(text, MotionEvent.ACTION_MOVE, 110, 60);
        touch(text, MotionEvent.ACTION_UP, 110, 60);
        ((ViewGroup) panel(editor).getChildAt(0)).getChildAt(3).performClick();
        idleFor(100);
        assertTextAt(draw(canvasFrame), 100, 50, (TextSticker) stickers.getChildAt(0));
        AppStart.screenshot(editor.getWindow().getDecorView(), "editor");

        // next and previous keep each photo's edits
        editor.findViewById(R.id.ivbtn_next_photo).performClick();
        idleFor(300);
        assertEquals("3 of 3", counter.getText().toString());
        assertEquals(0, stickers.getChildCount());
        assertEquals(140, Color.red(draw(canvasFrame).getPixel(200, 360)), 8);
        editor.findViewById(R.id.ivbtn_previous_photo).performClick();
        idleFor(300);
        assertEquals("2 of 3", counter.getText().toString());
        Bitmap preview = draw(canvasFrame);
        assertEquals(160, Color.red(preview.getPixel(200, 360)), 8);
        assertTrue(red(preview.getPixel(200, 600)));
        assertTextAt(preview, 100, 50, (TextSticker) stickers.getChildAt(0));

        // a new text emptied in the text editor is removed
        editor.findViewById(R.id.ivbtn_text).performClick();
        assertEquals(2, stickers.getChildCount());
        editText(editor, "");
        assertEquals(1, stickers.getChildCount());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_edit_menu).getVisibility());

        // Done: the second frame shows the position, brightness, stroke and text
        editor.findViewById(R.id.ivBtnNext).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(select).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idleFor(1000);
        Bitmap frameBitmap = ((BitmapDrawable) grid.getChildAt(1).getBackground()).getBitmap();
        assertEquals(160, Color.red(frameBitmap.getPixel(410, 360)), 8);
        assertEquals(120, Color.red(frameBitmap.getPixel(430, 360)), 8);
        assertTrue(red(frameBitmap.getPixel(200, 600)));
        assertTextAt(frameBitmap, 100, 50, (TextSticker) stickers.getChildAt(0));
    }

    static void pinch(View view, int action, float left, float right) {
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
        MotionEvent event = MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // red text centred in the sticker's box at (left, top), and none above it
    static void assertTextAt(Bitmap bitmap, int left, int top, TextSticker sticker) {
        int minX = 720, maxX = 0, minY = 720, maxY = 0;
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (red(bitmap.getPixel(x, y))) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        assertEquals("Hello", sticker.getTextString());
        assertEquals(left + sticker.getWidth() / 2, (minX + maxX) / 2, 12);
        assertEquals(top + sticker.getHeight() / 2, (minY + maxY) / 2, 12);
    }
}
