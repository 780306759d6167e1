/*
 * Checks the sticker picker. open clicks the preview's sticker button, checks the intent and
 * builds StickerActivity from it. returnTo feeds the picker's result back to the preview and
 * counts the stickers placed there. The test walks all six categories, checking that each shows
 * its pressed drawable and two stickers and selects an asset path. It then returns a heart and
 * shows that Next with nothing chosen, or Back, adds nothing.
 */
package picture.videomakerthree;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.veltefen.maker.VideoMakerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import picture.videomakerthree.tovideo.activity.StickerActivity;
import unnamed.StickerAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// StickerActivity, opened from the preview's sticker button.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w160dp-h320dp-mdpi")
public class StickerTest {

    static StickerActivity open(VideoMakerActivity maker) throws Exception {
        maker.findViewById(R.id.ivbtn_preview_sticker).performClick();
        // peek leaves the intent queued, so returnTo can later take it with getNextStartedActivity
        // and hand it to receiveResult as the request being answered.
        Intent intent = shadowOf(maker).peekNextStartedActivity();
        assertEquals(StickerActivity.class.getName(), intent.getComponent().getClassName());
        StickerActivity stickers = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
        VideoMakerTest.advance(200);
        return stickers;
    }

    // what the sticker screen hands back reaches the preview
    static int returnTo(VideoMakerActivity maker, StickerActivity stickers) throws Exception {
        assertTrue(stickers.isFinishing());
        // receiveResult answers the intent that open queued, so open must run first; the child
        // count includes stickers from earlier rounds, which is why each cancelled round still
        // expects 1.
        shadowOf(maker).receiveResult(shadowOf(maker).getNextStartedActivity(), shadowOf(stickers).getResultCode(), shadowOf(stickers).getResultIntent());
        VideoMakerTest.advance(100);
        return ((ViewGroup) maker.findViewById(R.id.fl_sticker)).getChildCount();
    }

    @Test
    public void choosesASticker() throws Exception {
        VideoMakerActivity maker = VideoMakerTest.openPreview();
        StickerActivity stickers = open(maker);
        RecyclerView grid = (RecyclerView) stickers.findViewById(R.id.recyclerView);
        String[] names = {"balloon", "cake", "flower", "heart", "love", "text"};
        int[] buttons = {R.id.ivbtn_balloon, R.id.ivbtn_cake, R.id.ivbtn_flower, R.id.ivbtn_heart, R.id.ivbtn_love, R.id.ivbtn_text};
        int[] pressed = {R.drawable.balloon_presed, R.drawable.cake_presed, R.drawable.flower_presed, R.drawable.heart_presed, R.drawable.love_presed, R.drawable.text_presed};
        for (int i = 0; i < 6; i++) {
            ImageButton button = (ImageButton) stickers.findViewById(buttons[i]);
            button.performClick();
            VideoMakerTest.advance(200);
            assertEquals(pressed[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            // Each category shows two stickers; tapping child 1 selects the file ending in 2, so
            // the path encodes both the category and the position plus one.
            assertEquals(2, grid.getChildCount());
            grid.getChildAt(1).findViewById(R.id.iv_select).performClick();
            assertEquals("assets://" + names[i] + "/" + names[i] + "2.png", ((StickerAdapter) grid.getAdapter()).getSelectedPath());
        }
        stickers.findViewById(R.id.ivbtn_heart).performClick();
        VideoMakerTest.advance(200);
        grid.getChildAt(0).findViewById(R.id.iv_select).performClick();
        stickers.findViewById(R.id.ivBtnNext).performClick();
        // The chosen path travels back in the "sticker" extra, the same key VideoMakerTest uses
        // when it delivers a heart straight to the preview.
        assertEquals("assets://heart/heart1.png", shadowOf(stickers).getResultIntent().getStringExtra("sticker"));
        assertEquals(1, returnTo(maker, stickers));

        // Next with none chosen, or the back button: nothing comes back
        stickers = open(maker);
        stickers.findViewById(R.id.ivBtnNext).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stickers).getResultCode());
        assertEquals(1, returnTo(maker, stickers));
        stickers = open(maker);
        stickers.findViewById(R.id.ivBtnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stickers).getResultCode());
        assertEquals(1, returnTo(maker, stickers));
    }
}
