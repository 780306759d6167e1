/*
 * Tests the main screen: its empty state and the assets it copies, the intents its menu fires, the
 * list of videos in the app folder on external storage, drafts in DraftActivity, and the player's
 * Back. Drafts are folders of numbered frame JPEGs. Videos are made by running ffmpeg as a
 * separate process, as one-second clips of a single colour. Frames are single-colour JPEGs, so a
 * row's thumbnail can be identified by the colour of one pixel. Rows are found by title text
 * rather than position, and deletions are answered through the latest AlertDialog.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.stream.IntStream;

import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.activity.DraftActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.activity.VideoViewActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import unnamed.AppState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The main screen, its menu, the video list and the drafts.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * The folder under external storage where the app keeps videos, drafts and the copied music
     * and Themes assets.
     */
    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "LoveVideoMaker");
    }

    static void ffmpeg(File out, String color) throws Exception {
        out.getParentFile().mkdirs();
        // Uses ffmpeg's lavfi colour source to make a 64x64, one-second yuv420p clip; -y
        // overwrites an existing file. The colour may be a name or a hex value such as "0x700000".
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=" + color + ":s=64x64:d=1", "-pix_fmt", "yuv420p", out.getPath()).inheritIO().start();
        // The test waits for the process and requires exit code 0; if the binary is missing, start
        // already throws IOException.
        assertEquals(0, p.waitFor());
    }

    static void jpeg(File out, int color) throws Exception {
        out.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    static void draft(String name, int photos) throws Exception {
        // The loop writes photos + 1 frames, frame_00000 to frame_0000N. So draft("Trip", 3) makes
        // four files, and opening it later yields three photos, frames 1 to 3. The single digit
        // after the zeros keeps the pattern only up to 9.
        for (int i = 0; i <= photos; i++) {
            jpeg(new File(appFolder(), name + "/frame_0000" + i + ".jpg"), Color.BLUE);
        }
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvAlubmPhotos);
    }

    // the row whose title is the given text
    static View row(RecyclerView list, String title) {
        // Only attached rows are searched; if no row has the title, an AssertionError fails the
        // test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvVideoTitle)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static int thumbnailPixel(RecyclerView list, String title) {
        Drawable thumbnail = ((ImageView) row(list, title).findViewById(R.id.ivVideoThumb)).getDrawable();
        // Reads the pixel at (8, 8) of the thumbnail. It returns 0 while the drawable is not a
        // bitmap, which callers treat as not loaded yet; an opaque black pixel would be
        // 0xFF000000, so it never reads as 0.
        return thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap().getPixel(8, 8) : 0;
    }

    // whether the app holds a file open whose path has the given part
    static boolean open(String part) throws Exception {
        // Each descriptor link is resolved. A descriptor closed between the listing and the read
        // throws, and it is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().contains(part)) return true;
            } catch (Exception gone) {
            }
        }
        return false;
    }

    static void confirm(boolean ok) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive or negative button of the most recent AlertDialog, then lets queued
        // work run before the caller checks files.
        dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
    }

    @Test
    public void startShowsEmptyListAndCopiesAssets() throws Exception {
        MainActivity main = AppStart.start().get();
        View empty = main.findViewById(R.id.noVideo);
        // With no videos, the noVideo view is shown and the list is gone; the three asset files
        // must exist and be non-empty.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list(main).getVisibility());
        assertTrue(new File(appFolder(), "music/love1.mp3").length() > 0);
        assertTrue(new File(appFolder(), "Themes/n_love_1.png").length() > 0);
        assertTrue(new File(appFolder(), "Themes/n_thumb_love_1.png").length() > 0);

        // Tapping the empty view opens the album list.
        empty.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void menuSharesOpensDraftsAndRates() throws Exception {
        MainActivity main = AppStart.start().get();
        // The action_settings view shares the app: a chooser wrapping ACTION_SEND with a fixed
        // text.
        main.findViewById(R.id.action_settings).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Create your Love Video By - https://play.google.com/store/apps/details?id=picture.videomakerthree",
                share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.action_draft).performClick();
        assertEquals(DraftActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.action_review).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens a market details URI for the package.
        assertEquals(Uri.parse("market://details?id=picture.videomakerthree"), rate.getData());
    }

    @Test
    public void videoListPlaysSharesAndDeletes() throws Exception {
        File first = new File(appFolder(), "First.mp4");
        File second = new File(appFolder(), "Second.mp4");
        ffmpeg(first, "red");
        ffmpeg(second, "blue");
        MainActivity main = AppStart.start().get();
        RecyclerView list = list(main);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.noVideo).getVisibility());
        assertEquals(2, list.getChildCount());
        // each row shows its video's first frame
        ArrangeTest.settle(() -> Color.red(thumbnailPixel(list, "First")) > 200 && Color.blue(thumbnailPixel(list, "Second")) > 200);

        row(list, "First").findViewById(R.id.ivVideoThumb).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the absolute path as "videourl" and "main" as "fromactivity".
        assertEquals(first.getAbsolutePath(), play.getStringExtra("videourl"));
        assertEquals("main", play.getStringExtra("fromactivity"));
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        assertEquals(first.getAbsolutePath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());

        row(list, "Second").findViewById(R.id.ivBtnShare).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(Uri.parse("file://" + second.getAbsolutePath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        row(list, "First").findViewById(R.id.ivBtnDelete).performClick();
        confirm(true);
        assertFalse(first.exists());
        assertEquals("Video Deleted Successfully", ShadowToast.getTextOfLatestToast());
        // The row goes away right after the confirmation, without reopening the screen.
        assertEquals(1, list.getChildCount());

        row(list, "Second").findViewById(R.id.ivBtnDelete).performClick();
        confirm(true);
        assertFalse(second.exists());
        // Once the last video is deleted, the empty view comes back and the list is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noVideo).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    // the user scrolls to the end and deletes the top row while the new rows' thumbnails still load (the
    // loader held back, as on a slow card): each recycled row shows its own thumbnail, not a late earlier one
    @Test
    public void recycledRowsShowTheirOwnThumbnail() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Item i has red 16 + 48 * i, that is 16, 64, 112, 160 and 208. The steps are 48
            // apart, so the tolerance of 20 used later still tells them apart. For i = 2, 112 is
            // written as "0x700000".
            jpeg(new File(appFolder(), "D" + i + "/frame_00001.jpg"), Color.rgb(16 + 48 * i, 0, 0));
            ffmpeg(new File(appFolder(), "V" + i + ".mp4"), String.format("0x%02x0000", 16 + 48 * i));
        }
        MainActivity main = AppStart.start().get();
        scrollAndDeleteTop(list(main));
        main.findViewById(R.id.action_draft).performClick();
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        scrollAndDeleteTop(list(drafts));
    }

    static void scrollAndDeleteTop(RecyclerView list) throws Exception {
        // First the test settles until the top three rows have thumbnails. Then it pauses
        // ImageLoader, so loads for the rows brought in by the scroll stay pending while the top
        // row is deleted.
        ArrangeTest.settle(() -> IntStream.range(0, 3).allMatch(i -> thumbnailPixel(list, title(list, i)) != 0));
        ImageLoader.getInstance().pause();
        list.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.ivBtnDelete).performClick();
        confirm(true);
        // After resuming, each row's red must be 16 + 48 times the digit in its title. For example
        // "V3" gives 160, within 20.
        ImageLoader.getInstance().resume();
        AppStart.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(16 + 48 * (title(list, i).charAt(1) - '0'), Color.red(thumbnailPixel(list, title(list, i))), 20);
        }
    }

    static String title(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tvVideoTitle)).getText().toString();
    }

    @Test
    public void draftsListOpenAndDelete() throws Exception {
        // Trip gets four frames and Home two. Broken has only frame_00000: it is removed from disk
        // and not listed, so two rows remain.
        draft("Trip", 3);
        draft("Home", 1);
        jpeg(new File(appFolder(), "Broken/frame_00000.jpg"), Color.BLUE);
        MainActivity main = AppStart.start().get();
        main.findViewById(R.id.action_draft).performClick();
        ActivityController<DraftActivity> rotate = Robolectric.buildActivity(DraftActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The activity is recreated, as on a rotation, and the rebuilt list must still show both
        // drafts.
        rotate.recreate();
        DraftActivity drafts = rotate.get();
        AppStart.idle();
        RecyclerView list = list(drafts);
        assertEquals(2, list.getChildCount());
        assertFalse(new File(appFolder(), "Broken").exists());

        row(list, "Home").findViewById(R.id.ivBtnDelete).performClick();
        confirm(true);
        // Deleting a draft removes its whole folder from disk.
        assertFalse(new File(appFolder(), "Home").exists());
        assertEquals("Story Deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());

        row(list, "Trip").findViewById(R.id.ivVideoThumb).performClick();
        AppStart.idle();
        // Opening Trip passes "foldername" and fills renderPhotos with copies of frames 1 to 3 in
        // the tmp folder. It leaves no frame file open.
        Intent open = shadowOf(drafts).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Trip", open.getStringExtra("foldername"));
        assertEquals(3, AppState.renderPhotos.size());
        assertFalse(open("frame_0000"));
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(appFolder(), "tmp/frame_0000" + (i + 1) + ".jpg").getPath(), AppState.renderPhotos.get(i).path);
            assertTrue(new File(AppState.renderPhotos.get(i).path).exists());
        }
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, open).setup().get();
        AppStart.idle();
        // Building SelectImageActivity keeps the three photos, and its title ends with "(3)".
        assertEquals(3, AppState.renderPhotos.size());
        assertTrue(((TextView) select.findViewById(R.id.toolbar_title)).getText().toString().endsWith("(3)"));
    }

    // only the app folder's videos are listed; Cancel keeps a video and a draft; reserved folders are no drafts;
    // Back from a just made video goes to the main screen, from the list it only closes the player
    @Test
    public void cancelKeepsAndBackFromPlayer() throws Exception {
        File video = new File(appFolder(), "Mine.mp4");
        ffmpeg(video, "red");
        // Other.mp4 sits outside the app folder under Movies and must not be listed, so only Mine
        // appears.
        ffmpeg(new File(Environment.getExternalStorageDirectory(), "Movies/Other.mp4"), "red");
        draft("Keep", 1);
        // Keep gets a directory named frame_00002.jpg next to its two real frames.
        new File(appFolder(), "Keep/frame_00002.jpg").mkdir();
        ActivityController<MainActivity> start = AppStart.start();
        MainActivity main = start.get();
        RecyclerView list = list(main);
        assertEquals(1, list.getChildCount());
        row(list, "Mine").findViewById(R.id.ivBtnDelete).performClick();
        confirm(false);
        assertTrue(video.exists());
        assertEquals(1, list.getChildCount());
        // After recreate the list is read again from the new activity and still has one row.
        start.recreate();
        main = start.get();
        assertEquals(1, list(main).getChildCount());

        main.findViewById(R.id.action_draft).performClick();
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStart.idle();
        // Only Keep is a draft; the music and Themes folders are not listed and stay on disk.
        assertEquals(1, list(drafts).getChildCount());
        assertTrue(new File(appFolder(), "music/love1.mp3").exists());
        assertTrue(new File(appFolder(), "Themes/n_love_1.png").exists());
        row(list(drafts), "Keep").findViewById(R.id.ivBtnDelete).performClick();
        confirm(false);
        assertTrue(new File(appFolder(), "Keep/frame_00001.jpg").exists());
        // Opening Keep starts no activity, and its frame stays where it was.
        row(list(drafts), "Keep").findViewById(R.id.ivVideoThumb).performClick();
        AppStart.idle();
        assertTrue(new File(appFolder(), "Keep/frame_00001.jpg").exists());
        assertNull(shadowOf(drafts).getNextStartedActivity());

        Intent play = new Intent().putExtra("videourl", video.getAbsolutePath());
        // Each player gets its own copy of the base intent, so the two "fromactivity" values don't
        // overwrite each other.
        VideoViewActivity fromList = Robolectric.buildActivity(VideoViewActivity.class, new Intent(play).putExtra("fromactivity", "main")).setup().get();
        fromList.onBackPressed();
        assertTrue(fromList.isFinishing());
        assertNull(shadowOf(fromList).getNextStartedActivity());
        VideoViewActivity made = Robolectric.buildActivity(VideoViewActivity.class, new Intent(play).putExtra("fromactivity", "vmaker")).setup().get();
        made.onBackPressed();
        // From "vmaker", Back starts MainActivity; from "main", it only finishes the player.
        assertEquals(MainActivity.class.getName(), shadowOf(made).getNextStartedActivity().getComponent().getClassName());
    }
}
