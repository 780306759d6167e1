/*
 * Runs the photo-to-video flow under Robolectric. openPreview writes three coloured photos and
 * starts the app; the start must come before the media store query. It then fills the static
 * AppState.renderPhotos list, arranges the photos in SelectImageActivity and builds
 * VideoMakerActivity from the intent that Next starts. advance and save drive the main looper's
 * clock while background work runs, and probe and assertVideo check the written MP4 with ffprobe,
 * so ffprobe and ffmpeg must be on the path. The tests cover the full save and its first frame;
 * slide time, music and name rules; and filters, themes, sticker gestures and the animated
 * preview.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.activity.StickerActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.video.sticker.SingleFingerView;
import unnamed.AppState;
import unnamed.PhotoItem;
import unnamed.ThemePicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The preview of three photos (a small screen keeps the frames 160 px square), its edits and the MP4.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w160dp-h320dp-mdpi")
public class VideoMakerTest {

    /**
     * Saved videos, themes, music and the QyzxcTmp folder are all looked up under this folder.
     */
    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "LoveVideoMaker");
    }

    // three photos (red, green, blue) in the album list's order, arranged in SelectImageActivity, Next tapped
    static VideoMakerActivity openPreview() throws Exception {
        AppStart.standIns();
        File trip = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        trip.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            savePicture(colors[i], new File(trip, "p" + i + ".jpg"));
        }
        MainActivity main = AppStart.start().get();
        addMedia(new File(appFolder(), "music/love1.mp3"));
        // as AlbumListActivity's CollectMediaTask fills it
        Cursor cursor = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, "_data");
        // The query sorts by _data, the file path, so p0, p1 and p2 come back as red, green and
        // blue, and item.position records that order.
        while (cursor.moveToNext()) {
            PhotoItem item = new PhotoItem();
            item.imageId = cursor.getInt(0);
            // Each path is the content URI with the row id appended; e.g. row id 5 yields
            // EXTERNAL_CONTENT_URI followed by /5.
            item.path = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.imageId).toString();
            item.folderId = -1;
            item.position = cursor.getPosition();
            AppState.renderPhotos.add(item);
        }
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        // its "Loading images..." dialog holds the user until the three frames are in the grid
        for (int i = 0; i < 100 && ((ViewGroup) select.findViewById(R.id.dragView)).getChildCount() < 3; i++) {
            advance(100);
        }
        select.findViewById(R.id.ivBtnNext).performClick();
        // Next starts the video maker only after its own background step; the peek leaves the
        // intent queued for getNextStartedActivity below.
        for (int i = 0; i < 100 && shadowOf(select).peekNextStartedActivity() == null; i++) {
            advance(100);
        }
        VideoMakerActivity maker = Robolectric.buildActivity(VideoMakerActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        advance(300);
        return maker;
    }

    static void savePicture(int color, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the extension, so the .png theme files are real PNGs and the .jpg
            // photos are JPEGs at quality 90.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // Robolectric's MediaPlayer plays what it is told of
    static void addMedia(File file) {
        // The media info declares 6000 ms of length and no preparation delay; without registered
        // info the shadow player has nothing known to play for that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    // runs the main looper's clock on in steps of 100 ms while the background work finishes
    static void advance(long ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time so background threads can post to the main looper,
        // then idles 100 ms of looper time; ms rounds up to whole steps, e.g. 250 runs three.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the middle pixel of the drawable's own bitmap, so it needs a BitmapDrawable and
        // reports the image content regardless of the view's scaling.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static ImageView page(VideoMakerActivity maker, int id) throws InterruptedException {
        advance(200);
        // The 200 ms of looper time runs first, so a page that redraws after an edit is current
        // when child 0 of the pager is read.
        return (ImageView) ((ViewPager) maker.findViewById(R.id.pager)).getChildAt(0).findViewById(id);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are 0; coordinates are relative to the view, so
        // 60,60 to 80,70 is a move 20 px right and 10 px down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    // Save with a name; for a new name, waits for the encoder without running the clock on to the exit after it
    static Dialog save(VideoMakerActivity maker, String name) throws InterruptedException {
        // Frame callbacks stay paused after this returns; only the looper's messages advance in
        // the wait below.
        ShadowChoreographer.setPaused(true);
        maker.findViewById(R.id.ivBtnNext).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText(name);
        dialog.findViewById(R.id.tvSave).performClick();
        // The wait ends when the dialog shows again (a rejected name), when the QyzxcTmp folder is
        // absent, or after 600 rounds; a name that never creates the folder returns at once.
        for (int i = 0; i < 600 && !dialog.isShowing() && new File(appFolder(), "QyzxcTmp").exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return dialog;
    }

    static String probe(String... args) throws Exception {
        // Three fixed arguments come first, so args land from index 3; e.g. probe("-show_entries",
        // x) runs ffprobe -v error -show_entries x.
        String[] command = new String[args.length + 3];
        command[0] = "ffprobe";
        command[1] = "-v";
        command[2] = "error";
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Errors are merged into the output and read to end of stream, so the call blocks until
        // ffprobe closes it, and any error text comes back in place of a value.
        return new String(process.getInputStream().readAllBytes()).trim();
    }

    static void assertVideo(File mp4, double seconds, String streams) throws Exception {
        // csv=p=0 prints one line per stream, joined here with ";", so a 160-wide video plus an
        // audio stream reads "video,160;audio".
        assertEquals(streams, probe("-show_entries", "stream=codec_type,width", "-of", "csv=p=0", mp4.getPath()).replace("\n", ";"));
        // Duration is compared within 1 s, so an expected 6 passes anywhere from 5.0 to 7.0.
        assertEquals(seconds, Double.parseDouble(probe("-show_entries", "format=duration", "-of", "csv=p=0", mp4.getPath())), 1.0);
    }

    static void assertColor(int expected, int actual) {
        // Each channel must differ by less than 40; e.g. 0xff4c4c4c accepts 0x25 to 0x73 per
        // channel, and a failure shows the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void makesTheVideo() throws Exception {
        VideoMakerActivity maker = openPreview();
        // Three photos give "Preview (3)"; the later 00:12 for 4 s and 00:09 for 3 s show the
        // total is slide time times three, so 00:06 means 2 s per slide.
        assertEquals("Preview (3)", ((TextView) maker.findViewById(R.id.toolbar_title)).getText());
        // The love theme is already selected when the preview opens, so its full image is the
        // starting overlay.
        assertEquals("file://" + new File(appFolder(), "Themes/n_love_1.png"), AppState.backgroundUri);
        assertNotNull(page(maker, R.id.ivframe).getDrawable());
        assertColor(Color.RED, centre(page(maker, R.id.ivPhoto)));
        assertEquals("00:06", ((TextView) maker.findViewById(R.id.tv_seek_player)).getText());
        assertTrue(PreferenceManager.isMusicEnabled());
        // a gray filter, and a heart moved 20 px right and 10 down
        maker.findViewById(R.id.ivbtn_preview_filter).performClick();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) maker.findViewById(R.id.ll_sub_menu)).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        maker.onBackPressed();
        maker.findViewById(R.id.ivbtn_preview_sticker).performClick();
        // The picker is skipped: the result StickerActivity would send is delivered straight to
        // the pending request.
        shadowOf(maker).receiveResult(shadowOf(maker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("sticker", "assets://heart/heart1.png"));
        advance(200);
        SingleFingerView sticker = (SingleFingerView) ((ViewGroup) maker.findViewById(R.id.fl_sticker)).getChildAt(0);
        View image = ((ViewGroup) sticker.getChildAt(0)).getChildAt(0);
        touch(image, MotionEvent.ACTION_DOWN, 60, 60);
        touch(image, MotionEvent.ACTION_MOVE, 80, 70);
        touch(image, MotionEvent.ACTION_UP, 80, 70);
        // Offsets of 26 px from the image's top-left fall on the heart itself, giving a point to
        // sample in the saved frame.
        int x = (int) sticker.getImageX() + 26, y = (int) sticker.getImageY() + 26;

        // A new name runs the encoder; save returns once the QyzxcTmp folder is gone, which the
        // asserts below confirm.
        save(maker, "Trip");
        File mp4 = new File(appFolder(), "Trip.mp4");
        // A width of 160 matches the 160 px square frames; the audio stream is present because
        // music is still on.
        assertVideo(mp4, 6, "video,160;audio");
        assertFalse(new File(appFolder(), "QyzxcTmp").exists());
        // the first frame: gray photo, the heart where it stands (unfiltered), the gray theme's border
        File png = new File(appFolder(), "first.png");
        // waitFor blocks until ffmpeg has written the first frame, so first.png exists before it
        // is decoded.
        new ProcessBuilder("ffmpeg", "-v", "error", "-i", mp4.getPath(), "-frames:v", "1", png.getPath()).start().waitFor();
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        // The gray filter turns the red photo into 0xff4c4c4c, the same value the filter test
        // reads from the preview page.
        assertColor(0xff4c4c4c, frame.getPixel(30, 130));
        assertColor(0xffe91e63, frame.getPixel(x, y));
        // At (1,1) the border, not the photo, is sampled; its expected 0x5b5b5b differs from the
        // photo's 0x4c4c4c.
        assertColor(Color.rgb(0x5b, 0x5b, 0x5b), frame.getPixel(1, 1));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(300);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvAlubmPhotos);
        // A fresh MainActivity lists the saved video as the only item in rvAlubmPhotos.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void timeMusicAndSavingRules() throws Exception {
        VideoMakerActivity maker = openPreview();
        TextView time = (TextView) maker.findViewById(R.id.tv_seek_player);
        maker.findViewById(R.id.ivbtn_preview_time).performClick();
        // The 4 s option gives 3 × 4 = 12 s over the three slides.
        maker.findViewById(R.id.tv_sec_four).performClick();
        assertEquals("00:12", time.getText());
        maker.findViewById(R.id.tv_sec_custom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty input toasts a prompt and "0" is below the minimum. "." gets the same prompt as
        // empty, so text without digits counts as no input. "3" is accepted and closes the dialog
        // at 3 × 3 = 9 s.
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Slide Time.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edSlideTime)).setText("0");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Minimum value Exceed.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edSlideTime)).setText(".");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Slide Time.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edSlideTime)).setText("3");
        dialog.findViewById(R.id.tvSave).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("00:09", time.getText());
        maker.onBackPressed();

        // music: Love1; the app's list opens and its song replaces it; then removed
        maker.findViewById(R.id.ivbtn_preview_music).performClick();
        TextView title = (TextView) maker.findViewById(R.id.tvMusicTitle);
        assertEquals("Love1", title.getText());
        maker.findViewById(R.id.btnAppMusic).performClick();
        Intent audio = shadowOf(maker).getNextStartedActivity();
        assertEquals("picture.videomakerthree.tovideo.activity.AudioSelectActivity", audio.getComponent().getClassName());
        // The preview opens the app's music list with mindex 0.
        assertEquals(0, audio.getIntExtra("mindex", -1));
        File rose = new File(appFolder(), "music/rose.mp3");
        // rose.mp3 is a copy of love1.mp3 and is registered before the result arrives, so the new
        // player can use it.
        Files.copy(new File(appFolder(), "music/love1.mp3").toPath(), rose.toPath());
        addMedia(rose);
        // musicPlayer is private, so reflection captures the current player to check that it
        // reaches END, the released state, once rose replaces it.
        Field player = VideoMakerActivity.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        MediaPlayer love = (MediaPlayer) player.get(maker);
        shadowOf(maker).receiveResult(audio, Activity.RESULT_OK, new Intent().putExtra("audiopath", rose.getPath()).putExtra("audioname", "rose"));
        advance(100);
        assertEquals("rose", title.getText());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(love).getState());
        // Removing music also turns off the stored music preference, so the later save writes a
        // video with no audio stream.
        maker.findViewById(R.id.btnRemoveMusic).performClick();
        assertEquals("No Music", title.getText());
        assertFalse(PreferenceManager.isMusicEnabled());
        maker.onBackPressed();

        // An empty name leaves the dialog showing, so save returns it at once for the next
        // attempts.
        Dialog name = save(maker, "");
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        // An existing Old.mp4 in the app folder makes "Old" a duplicate name.
        new File(appFolder(), "Old.mp4").createNewFile();
        ((EditText) name.findViewById(R.id.edStoryName)).setText("Old");
        name.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        name.dismiss();
        save(maker, "Quiet");
        // Nine seconds come from the 3 s slides, and "video,160" alone shows the music was
        // removed.
        assertVideo(new File(appFolder(), "Quiet.mp4"), 9, "video,160");
    }

    @Test
    public void filterThemeStickerAndPreview() throws Exception {
        VideoMakerActivity maker = openPreview();
        maker.findViewById(R.id.ivbtn_preview_filter).performClick();
        // The filter buttons are the children of the first child of the first child of
        // ll_sub_menu; child 1 is the gray filter and child 0 restores the photo.
        ViewGroup filters = (ViewGroup) ((ViewGroup) ((ViewGroup) maker.findViewById(R.id.ll_sub_menu)).getChildAt(0)).getChildAt(0);
        filters.getChildAt(1).performClick();
        assertColor(0xff4c4c4c, centre(page(maker, R.id.ivPhoto)));
        filters.getChildAt(0).performClick();
        assertColor(Color.RED, centre(page(maker, R.id.ivPhoto)));
        maker.onBackPressed();

        // themes on the device only: a yellow one replaces the overlay; tapping the selected love theme clears it
        savePicture(Color.YELLOW, new File(appFolder(), "Themes/n_thumb_rose_1.png"));
        // Both files of the pair are written, thumbnail and full image, each solid yellow.
        savePicture(Color.YELLOW, new File(appFolder(), "Themes/n_rose_1.png"));
        // Clearing the active network keeps the panel from asking the server, so only files under
        // LoveVideoMaker/Themes are listed.
        shadowOf((ConnectivityManager) maker.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        maker.findViewById(R.id.ivbtn_preview_theme).performClick();
        advance(300);
        RecyclerView themes = (RecyclerView) maker.findViewById(R.id.recyclerView);
        // The love theme's index is read from ThemePicker.themes, so 1 - love picks the other
        // entry, the yellow rose.
        int love = ThemePicker.themes.get(0).path.contains("love") ? 0 : 1;
        themes.findViewHolderForAdapterPosition(1 - love).itemView.findViewById(R.id.ivCard).performClick();
        assertEquals("file://" + new File(appFolder(), "Themes/n_rose_1.png"), AppState.backgroundUri);
        assertColor(Color.YELLOW, centre(page(maker, R.id.ivframe)));
        themes.findViewHolderForAdapterPosition(love).itemView.findViewById(R.id.ivCard).performClick();
        assertNull(AppState.backgroundUri);
        assertNull(page(maker, R.id.ivframe).getDrawable());
        maker.onBackPressed();

        // a heart: dragged, then turned and scaled by its handle
        maker.findViewById(R.id.ivbtn_preview_sticker).performClick();
        shadowOf(maker).receiveResult(shadowOf(maker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("sticker", "assets://heart/heart1.png"));
        advance(200);
        SingleFingerView sticker = (SingleFingerView) ((ViewGroup) maker.findViewById(R.id.fl_sticker)).getChildAt(0);
        // In the sticker's first child, child 0 is the image and child 2 is the handle that turns
        // and scales it.
        View image = ((ViewGroup) sticker.getChildAt(0)).getChildAt(0), handle = ((ViewGroup) sticker.getChildAt(0)).getChildAt(2);
        float x = sticker.getImageX(), y = sticker.getImageY(), width = sticker.getImageWidth();
        touch(image, MotionEvent.ACTION_DOWN, 60, 60);
        touch(image, MotionEvent.ACTION_MOVE, 80, 70);
        // Dragging moves the image by the finger's offset, 20 and 10 px, within half a pixel.
        assertEquals(x + 20, sticker.getImageX(), 0.5);
        assertEquals(y + 10, sticker.getImageY(), 0.5);
        advance(100);
        // Moving the handle 30 px straight down from 15,15 both enlarges and turns the sticker, so
        // width and rotation rise together.
        touch(handle, MotionEvent.ACTION_DOWN, 15, 15);
        touch(handle, MotionEvent.ACTION_MOVE, 15, 45);
        assertTrue(sticker.getImageWidth() > width);
        assertTrue(sticker.getRotation() > 10);

        // the preview plays the first slide with the progress bar running, then the others, and stops
        ShadowChoreographer.setPaused(true);
        // With frames paused, the looper and a real 300 ms sleep still run, so the progress bar
        // moves while the slide stays on red.
        maker.findViewById(R.id.ivbtn_preview).performClick();
        advance(100);
        Thread.sleep(300);
        advance(100);
        ImageView slide = (ImageView) maker.findViewById(R.id.iv_preview);
        SeekBar progress = (SeekBar) maker.findViewById(R.id.seekbar_player);
        assertEquals(View.VISIBLE, maker.findViewById(R.id.fl_preview).getVisibility());
        assertColor(Color.RED, centre(slide));
        assertTrue(progress.getProgress() > 0);
        assertEquals(View.GONE, maker.findViewById(R.id.toolbar).getVisibility());
        // Resuming frames lets the slides run on to blue, after which the preview hides and the
        // toolbar returns.
        ShadowChoreographer.setPaused(false);
        advance(300);
        assertColor(Color.BLUE, centre(slide));
        assertEquals(View.GONE, maker.findViewById(R.id.fl_preview).getVisibility());
        assertEquals(View.VISIBLE, maker.findViewById(R.id.toolbar).getVisibility());

        // played again and stopped on its first slide: the photos are still shown
        ShadowChoreographer.setPaused(true);
        maker.findViewById(R.id.ivbtn_preview).performClick();
        advance(100);
        // A second tap stops playback while it is held on the first slide, and the pager must
        // still show the red photo.
        maker.findViewById(R.id.ivbtn_preview).performClick();
        assertColor(Color.RED, centre(page(maker, R.id.ivPhoto)));
    }
}


