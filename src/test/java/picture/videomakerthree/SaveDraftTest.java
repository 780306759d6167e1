/*
 * Drives SelectImageActivity's back-press draft dialog. Discard goes to MainActivity, and Save
 * rejects an empty or already-used name with a toast. A valid name copies the arranged frames into
 * a folder under the app's external folder, and DraftActivity then lists it. The static back
 * helper serves every step: it presses back, fills the newest dialog's name field and clicks one
 * button, so each call works on a freshly shown dialog.
 */
package picture.videomakerthree;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import picture.videomakerthree.tovideo.activity.DraftActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SaveDraftTest {

    // Back, then the draft dialog's button with the given name typed
    static Dialog back(SelectImageActivity select, String name, int button) {
        // The press must come before getLatestDialog, because that call returns the most recently
        // shown dialog, which is the one this press opens.
        select.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edDraftName)).setText(name);
        dialog.findViewById(button).performClick();
        return dialog;
    }

    @Test
    public void savesDraft() throws Exception {
        SelectImageActivity select = ArrangeTest.pick(ChoosePhotosTest.albumList(), 1, 0, 1, 2);
        File app = new File(Environment.getExternalStorageDirectory(), select.getString(R.string.app_folder_name));
        // A folder named Old already exists in the app folder, so saving under "Old" below must
        // hit the duplicate-name check.
        ChoosePhotosTest.photo(app.getName() + "/Old", "frame_00001.jpg", 0);
        back(select, "", R.id.tvDiscard);
        // getNextStartedActivity removes the intent from the queue, so the later peek in the save
        // step sees only what the save itself starts.
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        back(select, "", R.id.tvSave);
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        back(select, "Old", R.id.tvSave);
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        Dialog dialog = back(select, "Summer", R.id.tvSave);
        ArrangeTest.settle(() -> shadowOf(select).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        // frame_00000 to frame_00003 must exist and frame_00004 must not, so exactly four frames
        // are written, numbered from zero and padded to five digits.
        for (int i = 0; i <= 3; i++)
            assertTrue(new File(app, "Summer/frame_0000" + i + ".jpg").exists());
        assertFalse(new File(app, "Summer/frame_00004.jpg").exists());
        ChoosePhotosTest.follow(select, MainActivity.class);

        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        AppStart.idle();
        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.rvAlubmPhotos);
        List<String> names = new ArrayList<String>();
        // Only the RecyclerView's laid-out children are read, so the draft must be among the rows
        // that fit the configured 360x640 dp screen.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvVideoTitle)).getText().toString());
        assertTrue(names.toString(), names.contains("Summer"));
    }
}
