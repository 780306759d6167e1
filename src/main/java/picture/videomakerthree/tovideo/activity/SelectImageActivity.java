/*
 * Shows the photos in the shared AppState.renderPhotos list as framed tiles in a draggable grid,
 * and renders the same list in one of three ways: as preview tiles, as a named draft folder, or as
 * an export folder handed to the video maker. All rendering goes through the inner FrameRenderer,
 * which steps currentIndex from 0 to photoCount one photo at a time: load, draw with the photo's
 * PhotoState matrix and colour settings, composite the overlay layer after a short delay, then
 * branch on the savingDraft and exporting flags. Reorder, delete and the state helpers keep
 * AppState.photoStates index-aligned with renderPhotos, and reorders also write the new positions
 * to PhotoDatabase.
 */
package picture.videomakerthree.tovideo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.veltefen.maker.VideoMakerActivity;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import picture.videomakerthree.R;
import picture.videomakerthree.animoto.android.views.DraggableGridView;
import picture.videomakerthree.animoto.android.views.OnRearrangeListener;
import picture.videomakerthree.images.editpack.PhotoEditorActivity;
import picture.videomakerthree.tovideo.ideas.InstaMovieMakerActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;
import picture.videomakerthree.tovideo.view.LabelImageButton;

import unnamed.AppState;
import unnamed.DrawPath;
import unnamed.DrawView;
import unnamed.PhotoDatabase;
import unnamed.PhotoItem;
import unnamed.PhotoState;
import unnamed.TextSticker;
import unnamed.StickerViewListener;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/*************************************************************************
 * Description: shows the selected images on the drag view with a frame
 * image over each of them. The user can drag any image from
 * position to position, edit it or delete it.
 ***************************************************************************/
public class SelectImageActivity extends Activity implements View.OnTouchListener, StickerViewListener {
    Context context;
    /**
     * Opened in onResume and left null if opening throws; reorderPhotos calls it directly, so it
     * relies on onResume having run first.
     */
    PhotoDatabase database = null;
    Toolbar toolbar;
    CustomTextView titleView;

    /**
     * Static, so it outlives this instance; each tile's tag holds the renderPhotos index that
     * onTouch passes to the editor or the delete dialog.
     */
    public static DraggableGridView dragGridView;
    FrameLayout viewLayout, containerLayout, tmanagerLayout;
    /**
     * Root app folder on external storage; it is rebuilt in onCreate, onResume, the save click and
     * startSaving, so a stale or null value is replaced before use.
     */
    private static String folderPath = null;
    /**
     * Index chosen in confirmDelete and consumed by removePhoto only when the user presses OK.
     */
    int deletePosition = 0;
    /**
     * Destination folder for rendered frame files; the FrameRenderer constructor sets it to
     * folderPath/storyName, and the next button overwrites it after constructing the renderer.
     */
    String outputPath;
    /**
     * Number used in the next frame file name; it starts at 1, so a draft's first frame is
     * frame_00001, which ThumbnailSaveTask copies into the thumbnail; the next button resets it to
     * 0 for export.
     */
    int frameIndex = 1;
    /**
     * photoCount and currentIndex are shared with FrameRenderer, whose constructor resets them, so
     * only one render pass can run meaningfully at a time.
     */
    int photoCount;
    int currentIndex;
    /**
     * Shows the most recently decoded photo; drawPhoto sets it on every step, including to null
     * when decoding fails.
     */
    ImageView matrixImage;
    ImageButton addPhotoButton, backButton, nextButton;
    ImageLoader imageLoader = null;
    ProgressDialog progressDialog;
    /**
     * Taken from the "instaidx" extra: 0 sends back presses to the save-draft dialog and any other
     * value to the exit dialog, 2 makes the exit dialog restart InstaMovieMakerActivity, and 11
     * keeps AppState.instantData when exporting.
     */
    int instaIndex = 0;
    /**
     * savingDraft and exporting pick the branch frameTicker takes after each frame; savingDraft is
     * tested first, and with both false the frame becomes a preview tile.
     */
    boolean savingDraft = false;
    boolean exporting = false;
    /**
     * Draft folder name under folderPath; it is prefilled into the save dialog, reset to null when
     * a name is rejected, and cleared by the next button before export.
     */
    String storyName;

    /**
     * Render size in pixels, set by each FrameRenderer constructor from the saved image mode; if
     * the mode matches none of the three known values, the previous values stay (0 at first).
     */
    int canvasHeight = 0;
    int canvasWidth = 0;
    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Creates the full-screen ad and starts loading it at once so it may be ready when the back or
     * add-photo button is pressed; both listeners act directly when it has not loaded.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.inst_placement));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Builds the screen in a fixed order: ads and the image loader, intent extras, the toolbar add
     * button, views, photo states, the guide animation, and finally loadImages, which needs the
     * grid, title view, imageLoader and states already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during long renders; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_edit_photo);
        context = SelectImageActivity.this;
        setupInterstitialAd();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        initImageLoader();
        AppState.editMode = 0;
        // get all data from intent
        if (getIntent() != null && getIntent().getExtras() != null) {
            // When present, this name is prefilled in the save-draft dialog instead of a
            // timestamped name.
            storyName = getIntent().getStringExtra("foldername");
            // get current instant story index
            instaIndex = getIntent().getIntExtra("instaidx", 0);
        }
        folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The add-photo button is built in code and appended to the toolbar as a 24dp square,
        // centred vertically at the right with an 8dp right margin; it opens the album picker.
        addPhotoButton = new LabelImageButton(context);
        addPhotoButton.setContentDescription("ADD");
        int squareSize = AppState.dpToPx(24);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(squareSize, squareSize);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.setMargins(0, 0, AppState.dpToPx(8), 0);
        addPhotoButton.setLayoutParams(lp);
        addPhotoButton.setBackgroundResource(R.drawable.ic_insert_photo);
        addPhotoButton.setOnClickListener(albumClickListener);
        toolbar.addView(addPhotoButton);
        initViews();
        // States must exist for every index before loadImages starts, because drawPhoto reads
        // AppState.photoStates.get(position) for each photo.
        initPhotoStates();
        // show import guide
        showImportAnimation();
        loadImages();
    }

    /**
     * On the first resume the database is opened; if the shared photo list is empty,
     * DatabaseLoadTask loads it in the background and then either renders tiles or returns to
     * MainActivity. Missing states are created, and loose .jpg files in the app folder root are
     * deleted on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // load database
        try {
            if (database == null)
                database = new PhotoDatabase(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (AppState.renderPhotos.size() <= 0) // if renderPhotos list is empty
            // then load from database
            new DatabaseLoadTask().execute();
        // check states
        if (AppState.photoStates.size() <= 0)
            initPhotoStates();
        // clean folder
        if (folderPath == null)
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // Deletes only top-level .jpg files, so draft subfolders and the export subfolder keep
        // their frames.
        cleanFolder();
    }

    /**
     * Looks up the grid, title, buttons and overlay layouts and wires their listeners; a drag in
     * the grid calls reorderPhotos with the old and new indices so the data lists follow the
     * visual order.
     */
    private void initViews() {
        // initialize views and add click listener here
        dragGridView = (DraggableGridView) findViewById(R.id.dragView);
        dragGridView.setOnRearrangeListener(new OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                reorderPhotos(oldIndex, newIndex);
            }
        });

        // Starts from an empty grid so that tiles come only from FrameRenderer preview passes.
        if (dragGridView.getChildCount() > 0)
            dragGridView.removeAllViews();

        // for title
        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        updateTitle();

        // button back
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        // The toolbar back button is hidden, so leaving goes through the system back key and
        // onBackPressed.
        backButton.setVisibility(View.GONE);

        // button next
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);

        tmanagerLayout = (FrameLayout) findViewById(R.id.fl_tmanager);
        containerLayout = (FrameLayout) findViewById(R.id.flcontainer);
        viewLayout = (FrameLayout) findViewById(R.id.fl_view);
        matrixImage = (ImageView) findViewById(R.id.iv_matrix);
    }

    // update title
    void updateTitle() {
        // The count reflects the current list size, e.g. five photos give the title followed by "
        // (5)"; it is called again after each load and each deletion.
        titleView.setPadding(AppState.dpToPx(16), 0, 0, 0);
        titleView.setText(getResources().getString(R.string.editphoto_title) + " (" + AppState.renderPhotos.size() + ")");
    }

    /**
     * Hit-tests the bottom corners of a tile, using its width for both axes, so the zones sit at
     * the bottom corners only when tiles are square. Example with w = 300 and offset = 96: a touch
     * at (50, 250) opens the editor, (250, 250) asks to delete, and (150, 250) returns false so
     * the grid can start a drag.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean status = true;
        // open dialog on the ImageView
        int offset = AppState.dpToPx(32);
        int w = view.getWidth();
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        // Only ACTION_DOWN acts, but other actions inside a corner still return true and are
        // consumed, so a drag cannot start from an icon.
        if (x < offset && y > w - offset) // if user click on edit icon
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    openEditor(Integer.parseInt(view.getTag().toString()));
                    break;
            }
        else if (x > (w - offset) && y > (w - offset)) // if user click on delete icon
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: // ask for confirm the delete
                    confirmDelete(Integer.parseInt(view.getTag().toString()));
                    break;
            }
        else
            status = false; // let the touch pass through
        return status;
    }

    // load all images into the view
    private void loadImages() {
        // Clears both image-loader caches so edited photos are decoded again, then, only when
        // photos exist, shows a blocking dialog and starts a fresh FrameRenderer at index 0; with
        // both mode flags false, every rendered frame becomes a tile, and the last photo dismisses
        // the dialog.
        updateTitle();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (AppState.renderPhotos.size() > 0) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading images...");// message
            progressDialog.setCancelable(false);
            progressDialog.show();
            new FrameRenderer().loadCurrentPhoto();
        }
    }

    /**
     * Each tile shows the rendered frame as its background with the frame drawable stretched on
     * top; the tag is the photo's list index, which onTouch parses back into an int.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addImageView(Bitmap frameBitmap, int position) {
        // add image view to layout
        ImageView frameImage = new ImageView(context);
        frameImage.setScaleType(ImageView.ScaleType.FIT_XY);
        frameImage.setBackground(new BitmapDrawable(getResources(), frameBitmap));
        frameImage.setImageResource(R.drawable.drag_image_frame);
        frameImage.setOnTouchListener(this);
        frameImage.setTag(position);
        dragGridView.addView(frameImage);
        dragGridView.invalidate();
    }

    /**
     * Same rendering pass as loadImages without a title update; onActivityResult calls it after
     * the editor returns, once the grid has been emptied.
     */
    private void reloadImages() {
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (AppState.renderPhotos.size() > 0) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading images.. ");// message
            progressDialog.setCancelable(false);
            progressDialog.show();
            new FrameRenderer().loadCurrentPhoto();
        }
    }

    /**
     * Moves one photo and shifts everything between by one place, updating the in-memory position,
     * the database position, the parallel state entry and the tile tag together so all four stay
     * aligned.
     */
    void reorderPhotos(int oldPos, int newPos) {
        if (oldPos != newPos) {
            // Example moving 3 to 1: the item at 3 is held aside, index 3 takes the item from 2
            // (position 3), index 2 takes the item from 1 (position 2), then the held item is
            // placed at 1 with position 1.
            if (oldPos > newPos) { // if user drop to lft or up
                ArrayList<PhotoItem> tempPI = new ArrayList<PhotoItem>();
                ArrayList<PhotoState> tempPS = new ArrayList<PhotoState>();
                // Only the moved item needs holding aside, since each loop step overwrites just
                // the slot whose content has already been copied on.
                tempPI.add(AppState.renderPhotos.get(oldPos));
                tempPS.add(AppState.photoStates.get(oldPos));
                // Tags are rewritten so each tile's tag equals the new index of its photo, which
                // onTouch relies on.
                dragGridView.getChildAt(oldPos).setTag(newPos);
                while (oldPos > newPos) {
                    AppState.renderPhotos.get(oldPos - 1).position = oldPos;
                    database.updatePosition(AppState.renderPhotos.get(oldPos - 1).id, oldPos);
                    AppState.renderPhotos.set(oldPos, AppState.renderPhotos.get(oldPos - 1));
                    AppState.photoStates.set(oldPos, AppState.photoStates.get(oldPos - 1));
                    dragGridView.getChildAt(oldPos - 1).setTag(oldPos);
                    oldPos--;
                }
                tempPI.get(0).position = newPos;
                database.updatePosition(tempPI.get(0).id, newPos);
                AppState.renderPhotos.set(newPos, tempPI.get(0));
                AppState.photoStates.set(newPos, tempPS.get(0));
            } else { // if user drop to right or down
                ArrayList<PhotoItem> tempPI = new ArrayList<PhotoItem>();
                ArrayList<PhotoState> tempPS = new ArrayList<PhotoState>();
                tempPI.add(AppState.renderPhotos.get(oldPos));
                tempPS.add(AppState.photoStates.get(oldPos));
                dragGridView.getChildAt(oldPos).setTag(newPos);
                while (oldPos < newPos) {
                    AppState.renderPhotos.get(oldPos + 1).position = oldPos;
                    database.updatePosition(AppState.renderPhotos.get(oldPos + 1).id, oldPos);
                    AppState.renderPhotos.set(oldPos, AppState.renderPhotos.get(oldPos + 1));
                    AppState.photoStates.set(oldPos, AppState.photoStates.get(oldPos + 1));
                    dragGridView.getChildAt(oldPos + 1).setTag(oldPos);
                    oldPos++;
                }
                tempPI.get(0).position = newPos;
                database.updatePosition(tempPI.get(0).id, newPos);
                AppState.renderPhotos.set(newPos, tempPI.get(0));
                AppState.photoStates.set(newPos, tempPS.get(0));
            }
        }
    }

    /**
     * Opens the editor for one list index with request code 99; onActivityResult rebuilds every
     * tile for that code whatever the result, as long as photos remain.
     */
    public void openEditor(int pos) {
        // Open Editor Screen According to the import click
        Intent editIntent = new Intent(this, PhotoEditorActivity.class);
        editIntent.putExtra("position", pos);
        editIntent.putExtra("viewsave", 0);
        startActivityForResult(editIntent, 99);
    }

    // show the confirm dialog for delete photo
    public void confirmDelete(int pos) {
        // The index is stored in a field because the dialog callback runs later and removePhoto
        // takes no argument.
        deletePosition = pos;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure to delete this photo?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removePhoto();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dlg = builder.create();
        dlg.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dlg.getWindow().getAttributes());
        // The dialog is sized after show(): 320dp wide when getScreenWidth() reports at least 720,
        // otherwise full width with an 8dp horizontal margin; the two other dialogs use the same
        // rule.
        if (AppState.getScreenWidth() >= 720) {
            lp.width = AppState.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AppState.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(lp);
    }

    // remove the photo from the renderPhotos list and refresh the view
    public void removePhoto() {
        // Removes from both shared lists at the same index to keep them aligned, then drops the
        // tile; no database call is made here.
        AppState.renderPhotos.remove(deletePosition);
        AppState.photoStates.remove(deletePosition);
        updateTitle();
        dragGridView.removeViewAt(deletePosition);
        dragGridView.invalidate();
        // reset the tag for every item of the gridview
        if (AppState.renderPhotos.size() > 0) {
            // Only tiles after the removed one change index, e.g. deleting index 1 of 4 retags the
            // former tiles 2 and 3 as 1 and 2.
            for (int i = deletePosition; i < AppState.renderPhotos.size(); i++) {
                dragGridView.getChildAt(i).setTag(i);
            }
            dragGridView.invalidate();
        }
    }

    /**
     * Request 98 is the album picker and 99 the editor; the picker branch runs only for a non-OK
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // if user back to add more photos from photoList
        if (resultCode != RESULT_OK && requestCode != 99) {
            if (requestCode == 98) {
                // albumClickListener empties the grid before opening the picker, so tiles are
                // rebuilt here; fillPhotoStates then appends default states for any photos added
                // while away.
                if (dragGridView.getChildCount() <= 0)
                    loadImages();
                fillPhotoStates();
            }
        }
        // After the editor returns, all tiles are dropped and re-rendered so each shows the
        // photo's current matrix, colours and overlays.
        if (requestCode == 99 && AppState.renderPhotos.size() > 0) {
            dragGridView.removeAllViews();
            reloadImages();
        }
    }

    // click listener of the back button
    View.OnClickListener backClickListener = new View.OnClickListener() {
        // Shows the interstitial when it has loaded and runs the back logic once it closes;
        // otherwise the back logic runs at once.
        @Override
        public void onClick(View v) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        onBackPressed();
                    }
                });
                interstitialAd.show();
            } else
                onBackPressed();
        }
    };

    /**
     * Stores guide state 2, so showImportAnimation, which runs only for state 1, stays hidden next
     * time. super is not called, so leaving happens only through the dialogs' actions.
     */
    @Override
    public void onBackPressed() {
        PreferenceManager.setImportGuideState(2);
        if (instaIndex == 0)
            showSaveDraftDialog();
        else
            showExitDialog();
    }

    /**
     * Clears the image-loader caches and the keep-screen-on flag, then closes the database and
     * ignores any error from closing.
     */
    @Override
    protected void onDestroy() {
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
        if (database != null) {
            try {
                database.close();
            } catch (Exception e) {
            }
        }
    }

    // show a dialog to ask for saving the current project into drafts
    private void showSaveDraftDialog() {
        // Offers three outcomes: cancel keeps editing, discard returns to MainActivity with the
        // activities above it cleared, and save checks the name and starts rendering the draft.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        dialog.setContentView(R.layout.dialog_ask_savedrafts);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        if (AppState.getScreenWidth() >= 720) {
            lp.width = AppState.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AppState.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final EditText text = (EditText) dialog.findViewById(R.id.edDraftName);

        // Without a story name, the suggestion is "Draft " followed by month abbreviation, day,
        // year, hour, minute and second separated by spaces, in the device's default locale.
        if (storyName != null) {
            text.setText(storyName);
        } else {
            long dateTaken = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateTaken);
            text.setText("Draft " + new SimpleDateFormat("MMM dd yyyy HH mm ss").format(cal.getTime()));
        }

        // The whole name is selected and the keyboard requested, so typing replaces the
        // suggestion.
        text.requestFocus();// set focus
        text.selectAll();// select all text
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        CustomTextView discardView = (CustomTextView) dialog.findViewById(R.id.tvDiscard);
        CustomTextView saveView = (CustomTextView) dialog.findViewById(R.id.tvSave);
        CustomTextView cancelView = (CustomTextView) dialog.findViewById(R.id.tvCancel);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        discardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SelectImageActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                dialog.dismiss();
            }
        });

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name is accepted only when it is non-empty and no file or folder with that
                // name already exists under folderPath; a rejected name resets storyName to null
                // and leaves the dialog open.
                if (folderPath == null) {
                    folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                }
                boolean isStart = true;
                storyName = text.getText().toString();
                if (storyName.equals("")) {
                    isStart = false;
                    Toast.makeText(context, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
                    text.setFocusable(true);
                    text.setSelected(true);
                    storyName = null;
                } else if (new File(folderPath, storyName).exists()) {
                    isStart = false;
                    Toast.makeText(context, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
                    text.setFocusable(true);
                    text.setSelected(true);
                    storyName = null;
                }
                if (isStart)
                    startSaving(dialog);
            }
        });

        dialog.show();
    }

    // start saving the current project into drafts.
    private void startSaving(Dialog dialog) {
        // Requires at least two photos; with 0 or 1 a toast is shown and the dialog stays open.
        // Otherwise it creates folderPath/storyName, or folderPath/tmp when the name is null, and
        // renders each photo into it through saveFrame, ending with ThumbnailSaveTask and
        // finishEditing.
        int arraySize = AppState.renderPhotos.size();
        if (arraySize == 0) {
            Toast.makeText(context, "Select At Least 1 Images.", Toast.LENGTH_SHORT).show();
        } else if (arraySize == 1) {
            Toast.makeText(context, "Select At Least 2 Images For Good Video Story.", Toast.LENGTH_SHORT).show();
        } else {
            savingDraft = true;
            if (AppState.renderPhotos.size() > 0) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Saving Draft.. ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
                File FOLDER = null;
                if (storyName == null) {
                    FOLDER = new File(folderPath + "/tmp");
                } else {
                    FOLDER = new File(folderPath + "/" + storyName);
                }
                if (!FOLDER.exists()) {
                    FOLDER.mkdirs();
                }
                try {
                    // An empty .nomedia file tells the Android media scanner to skip the folder,
                    // so draft frames stay out of gallery apps.
                    new File(FOLDER, ".nomedia").createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The FrameRenderer constructor sets outputPath to folderPath/storyName, which
                // matches the folder created here when a name was given.
                new FrameRenderer().loadCurrentPhoto();
            }
            dialog.dismiss();
        }
    }

    // delete all jpg images from the app folder
    private String cleanFolder() {
        // Deletes .jpg files only in the top level of the app folder and leaves subfolders alone;
        // it creates the folder when missing and returns its path.
        String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        File folder = new File(folderPath);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jpg")) {
                        file.delete();
                    }
                }
            }
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folderPath;
    }

    // init image loader for the project
    private void initImageLoader() {
        // The image loader is a process-wide singleton and is configured only while this field is
        // null: files in the disk cache get MD5 names, images are cached in memory and on disk,
        // decoded as RGB_565 (two bytes per pixel), and shown with a 400 ms fade.
        if (imageLoader == null) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .displayer(new FadeInBitmapDisplayer(400))
                            .build()).build();
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
    }

    // finish the progress of export composition
    public void finishEditing() {
        // Runs after the draft thumbnail is written: it dismisses the progress dialog, clears the
        // caches, goes to MainActivity when a story name is set, and always finishes this
        // activity.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
        }
        if (storyName != null) {
            Intent i = new Intent(SelectImageActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        finish();
    }

    /**
     * Finds the largest power of two that keeps both decoded halves above the target. Example: a
     * 4000x3000 photo for a 1080x1080 canvas has halves 2000 and 1500; both exceed 1080 at size 1,
     * so it becomes 2; at 2, 1000 is not above 1080, so the result is 2 and the decode is
     * 2000x1500. An image already within the target returns 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // When a bounds pass fails, BitmapFactory leaves the out sizes at -1, so this test fails
        // and the result is 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // keep doubling while both halves stay larger than the requested size
            while (halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // click listener for add album button
    View.OnClickListener albumClickListener = new View.OnClickListener() {
        // Shows the interstitial first when loaded, then empties the grid and opens the album list
        // with request code 98, passing the button's screen position with x moved to its
        // horizontal centre and the current instaIndex.
        @Override
        public void onClick(View v) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (dragGridView.getChildCount() > 0)
                            dragGridView.removeAllViews();
                        int[] coord = new int[2];
                        addPhotoButton.getLocationOnScreen(coord);
                        coord[0] += addPhotoButton.getWidth() / 2;
                        AlbumListActivity.startForResult(coord, SelectImageActivity.this, 98, instaIndex);
                        // Suppresses the default window transition when the picker opens.
                        overridePendingTransition(0, 0);
                    }
                });
                interstitialAd.show();
            } else {
                if (dragGridView.getChildCount() > 0)
                    dragGridView.removeAllViews();
                int[] coord = new int[2];
                addPhotoButton.getLocationOnScreen(coord);
                coord[0] += addPhotoButton.getWidth() / 2;
                AlbumListActivity.startForResult(coord, SelectImageActivity.this, 98, instaIndex);
                overridePendingTransition(0, 0);
            }
        }
    };

    // click listener of the next button
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        // Prepares an export: it clears storyName and the selected index, drops instantData unless
        // instaIndex is 11, needs at least two photos, then renders every photo into a fixed
        // subfolder and hands over to VideoMakerActivity after the last one.
        @Override
        public void onClick(View v) {
            storyName = null;
            AppState.selectedIndex = -1;
            if (instaIndex != 11)
                AppState.instantData = null;
            // check states
            if (AppState.photoStates.size() <= 0)
                initPhotoStates();
            if (AppState.renderPhotos.size() <= 1)
                Toast.makeText(context, "Select at Least 2 images", Toast.LENGTH_SHORT).show();
            else {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Preparing Preview.. ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                }
                FrameRenderer fr = new FrameRenderer();
                // Set after the renderer is constructed, because its constructor overwrites
                // outputPath with folderPath/storyName.
                outputPath = Environment.getExternalStorageDirectory().getPath() + "/"
                        + getResources().getString(R.string.app_folder_name) + "/" + "QyzxcTmp";
                // Removes the previous export's .jpg and .png files so only this run's numbered
                // frames remain.
                clearImages(outputPath);
                exporting = true;
                // Export frames are numbered from 0, giving 0.jpg, 1.jpg and so on, unlike draft
                // frames.
                frameIndex = 0;
                File FOLDER = new File(outputPath);
                if (!FOLDER.exists()) {
                    FOLDER.mkdirs();
                }
                try {
                    new File(FOLDER, ".nomedia").createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fr.loadCurrentPhoto();
            }
        }
    };

    // show exit dialog when clicking on the back button
    private void showExitDialog() {
        // Reuses the rate-us dialog layout with new texts; NO only closes it, and YES restarts
        // InstaMovieMakerActivity in a fresh task when instaIndex is 2, passing the type and the
        // start and end dates as strings. For any other index, YES only closes the dialog.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
        dialog.setContentView(R.layout.dialog_rate_us);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        if (AppState.getScreenWidth() >= 720) {
            lp.width = AppState.dpToPx(320);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.horizontalMargin = AppState.dpToPx(8);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // set dialog title
        CustomTextView titleView = (CustomTextView) dialog.findViewById(R.id.tvHeader);
        titleView.setText(getResources().getString(R.string.action_startagain));
        // set dialog buttons
        CustomTextView cancelView = (CustomTextView) dialog.findViewById(R.id.tvCancel);
        cancelView.setText("NO");
        CustomTextView saveView = (CustomTextView) dialog.findViewById(R.id.tvSave);
        saveView.setText("YES");

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // if click on yes
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instaIndex == 2) {
                    Intent intent = new Intent(SelectImageActivity.this, InstaMovieMakerActivity.class);
                    intent.putExtra("type", AppState.type);
                    intent.putExtra("sdate", String.valueOf(AppState.startDate));
                    intent.putExtra("edate", String.valueOf(AppState.endDate));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // init photo states for every photo list
    void initPhotoStates() {
        // An empty state list is replaced by a new list with one default state per photo;
        // otherwise default states are appended only for indices past the current end, e.g. 3
        // states and 5 photos add 2.
        if (AppState.photoStates.size() <= 0) {
            AppState.photoStates = new ArrayList<>();
            int count = AppState.renderPhotos.size();
            for (int i = 0; i < count; i++) {
                PhotoState pEdit = new PhotoState();
                pEdit.matrix = null;
                pEdit.paths = null;
                pEdit.brightness = 0;
                pEdit.contrast = 0;
                // Saturation 256 is neutral, since saturationMatrix divides by 256 to get 1.0; a
                // null matrix makes drawPhoto compute a fill-and-centre fit on first render.
                pEdit.saturation = 256;
                AppState.photoStates.add(pEdit);
            }
        } else { // add states for the photos that have none yet
            int stateCount = AppState.photoStates.size();
            int renderCount = AppState.renderPhotos.size();

            for (int i = stateCount; i < renderCount; i++) {
                PhotoState pEdit = new PhotoState();
                pEdit.matrix = null;
                pEdit.paths = null;
                pEdit.brightness = 0;
                pEdit.contrast = 0;
                pEdit.saturation = 256;
                AppState.photoStates.add(pEdit);
            }
        }
    }

    // fill the empty photo states arrays
    void fillPhotoStates() { // fill empty photo states
        // Appends default states for photos beyond the current state count, e.g. 4 photos and 2
        // states add 2; extra states are never removed.
        int renderCount = AppState.renderPhotos.size();
        int stateCount = AppState.photoStates.size();

        for (int i = stateCount; i < renderCount; i++) {
            PhotoState pEdit = new PhotoState();
            pEdit.matrix = null;
            pEdit.paths = null;
            pEdit.brightness = 0;
            pEdit.contrast = 0;
            pEdit.saturation = 256;
            AppState.photoStates.add(pEdit);
        }
    }

    /**
     * The sticker callbacks are required by StickerViewListener but do nothing, since stickers
     * here are only rendered into frames.
     */
    @Override
    public void onFocusGained(TextSticker sticker) {
    }

    @Override
    public void onFocusLost() {
    }

    @Override
    public void onLayoutParamsChanged(FrameLayout.LayoutParams params) {
    }

    @Override
    public void onUpdateLayout() {
    }

    @Override
    public void onTapListener(View v) {
    }

    @Override
    public void onEditModeChanged() {
    }

    /**
     * Deletes .jpg and .png files directly in the folder and does nothing when the folder is
     * missing; subfolders are not visited.
     */
    private void clearImages(String path) {
        File folder = new File(path);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
                        file.delete(); // delete image
                    }
                }
            }
        }
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean onEditableChanged(boolean isEditable) {
        return false;
    }

    /**
     * Renders photos one at a time: loadCurrentPhoto starts an asynchronous load, drawPhoto paints
     * the frame and overlays and posts frameTicker, and the ticker composites the overlay before
     * saveFrame, exportVideoFrame or showPreviewFrame advances currentIndex and starts the next
     * load. frameBitmap and canvas are reused on every step.
     */
    public class FrameRenderer {
        // create a image render for every selected image
        Bitmap frameBitmap;
        /**
         * Canvas over frameBitmap; frameTicker draws the overlay snapshot through it.
         */
        Canvas canvas;

        Handler handler = new Handler();
        /**
         * Runs on the main thread 120 ms after drawPhoto, after the views just added to
         * tmanagerLayout have had a chance to lay out; it snapshots that layout and draws it over
         * the photo.
         */
        Runnable frameTicker = new Runnable() {
            @Override
            public void run() {
                Bitmap overBitmap = captureOverlay(canvasWidth, canvasHeight);
                // When decoding failed, frameBitmap is null; the snapshot is skipped, but the
                // chosen handler still runs so the pass moves on to the next photo.
                if (frameBitmap != null) // the photo was drawn
                    canvas.drawBitmap(overBitmap, 0, 0, null);
                // Drops any other pending run of the ticker so each photo is processed only once.
                handler.removeCallbacks(frameTicker); // stop loop
                if (savingDraft == true) {
                    saveFrame();
                } else if (exporting == true) {
                    exportVideoFrame();
                } else {
                    showPreviewFrame();
                }
            }
        };

        /**
         * Each new renderer resets the shared counters to the first photo and recomputes the
         * canvas size from the saved mode.
         */
        public FrameRenderer() {
            photoCount = AppState.renderPhotos.size();
            // start from the first photo
            currentIndex = 0;
            // Square uses the square width for both sides; landscape swaps the portrait sizes, so
            // a portrait size of 720x1280 gives a 1280x720 landscape canvas.
            if (PreferenceManager.getImageMode().equals("square")) {
                canvasWidth = PreferenceManager.getSquareWidth();
                canvasHeight = PreferenceManager.getSquareWidth();
            } else if (PreferenceManager.getImageMode().equals("portrait")) {
                canvasWidth = PreferenceManager.getPortraitWidth();
                canvasHeight = PreferenceManager.getPortraitHeight();
            } else if (PreferenceManager.getImageMode().equals("landscape")) {
                canvasWidth = PreferenceManager.getPortraitHeight();
                canvasHeight = PreferenceManager.getPortraitWidth();
            }

            // The three overlay layouts take the canvas size so the snapshot of tmanagerLayout
            // lines up pixel for pixel with the frame.
            tmanagerLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            containerLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));
            viewLayout.setLayoutParams(new RelativeLayout.LayoutParams(canvasWidth, canvasHeight));


            outputPath = folderPath + "/" + storyName;
        }

        /**
         * Always loads the photo at currentIndex; the handlers advance the index before calling it
         * again.
         */
        void loadCurrentPhoto() {
            loadPhoto(currentIndex);
        }

        /**
         * Writes each rendered frame as a draft file. A photo that failed to decode writes nothing
         * and leaves frameIndex unchanged, so three photos with the middle one failing give
         * frame_00001 and frame_00002. After the last photo ThumbnailSaveTask runs, even when
         * every write failed.
         */
        private void saveFrame() {
            if (frameBitmap == null) { // if its not possible to load the image
                currentIndex++; // increase the index
                if (currentIndex < photoCount) { // if index is less than total photo count
                    loadCurrentPhoto(); // load photo
                } else { // else save thumbnail and finish saving
                    new ThumbnailSaveTask().execute();
                }
            } else {
                // Zero-padded to five digits with Locale.US digits, e.g. frameIndex 7 gives
                // frame_00007.jpg.
                File targetFile = new File(outputPath, "frame_" + String.format(Locale.US, "%05d", frameIndex) + ".jpg");
                frameIndex++;
                // If the file cannot be opened or written, the photo is skipped and the pass
                // continues, so one bad write does not stop the draft.
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    try {
                        // JPEG quality 70 is used for both draft and export frames.
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentIndex++;
                        if (currentIndex >= photoCount) {
                            new ThumbnailSaveTask().execute();
                        } else {
                            loadCurrentPhoto();
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentIndex++;
                    if (currentIndex < photoCount) {
                        loadCurrentPhoto();
                    } else {
                        new ThumbnailSaveTask().execute();
                    }
                    return;
                }
                currentIndex++;
                if (currentIndex < photoCount) {
                    loadCurrentPhoto();
                } else {
                    new ThumbnailSaveTask().execute();
                }
            }
        }

        /**
         * Same flow as saveFrame but with plain numbered files and no thumbnail; after the last
         * photo it dismisses the progress dialog and opens VideoMakerActivity with the current
         * instaIndex, leaving this activity in place.
         */
        private void exportVideoFrame() {
            if (frameBitmap == null) {
                currentIndex++;
                if (currentIndex < photoCount) {
                    loadCurrentPhoto();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Intent i = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("instaidx", instaIndex);
                    startActivity(i);
                }
            } else {
                // Plain number names, e.g. frameIndex 0 gives 0.jpg.
                File targetFile = new File(outputPath, frameIndex + ".jpg");
                frameIndex++;
                try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                    try {
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        currentIndex++;
                        if (currentIndex >= photoCount) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            Intent i = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("instaidx", instaIndex);
                            startActivity(i);
                        } else
                            loadCurrentPhoto();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    currentIndex++;
                    if (currentIndex < photoCount) {
                        loadCurrentPhoto();
                        return;
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Intent i = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("instaidx", instaIndex);
                        startActivity(i);
                        return;
                    }
                }
                currentIndex++;
                if (currentIndex < photoCount) {
                    loadCurrentPhoto();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Intent i = new Intent(SelectImageActivity.this, VideoMakerActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("instaidx", instaIndex);
                    startActivity(i);
                }
            }
        }

        /**
         * Adds one grid tile per decoded photo and dismisses the progress dialog after the last
         * index; photos that fail to decode get no tile.
         */
        private void showPreviewFrame() {
            if (frameBitmap == null) {
                currentIndex++;
                if (currentIndex < photoCount) {
                    loadCurrentPhoto();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            } else {
                // The tile is tagged with the photo's list index, not with the number of tiles
                // added so far.
                addImageView(frameBitmap, currentIndex);
                currentIndex++;
                if (currentIndex < photoCount) {
                    loadCurrentPhoto();
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }
        }

        public void loadPhoto(final int position) {
            String uri;
            if (AppState.renderPhotos.get(position).isFile == true) {
                uri = "file://" + AppState.renderPhotos.get(position).path;
            } else {
                uri = AppState.renderPhotos.get(position).path;
            }
            imageLoader.loadImage(uri, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    drawPhoto(null, position);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    drawPhoto(loadedImage, position);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    drawPhoto(null, position);
                }
            });
        }

        /**
         * Draws one photo onto a fresh canvas-sized bitmap using its state's matrix and colour
         * filter, then rebuilds the overlay views; the ticker is posted whether or not decoding
         * worked, so a failed photo still moves the pass along.
         */
        public void drawPhoto(Bitmap bm, int position) {
            // Fallback decoding with two passes: first read only the bounds, then decode with a
            // sample size so a large photo is not loaded at full size.
            if (bm == null) {
                if (AppState.renderPhotos.get(position).isFile == true) { // if photo file
                    String imagePath = AppState.renderPhotos.get(position).path;
                    // First decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    // Calculate inSampleSize
                    options.inSampleSize = calculateSampleSize(options, canvasWidth, canvasHeight);
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    bm = BitmapFactory.decodeFile(imagePath, options);
                } else { // if photo data
                    String imagePath = AppState.renderPhotos.get(position).path;
                    ContentResolver cr = getContentResolver();
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // A content stream cannot be rewound after the bounds pass, so the URI is
                    // opened a second time for the real decode; if the bounds pass throws, the
                    // sizes stay unset and the sample size falls back to 1.
                    try (InputStream in = cr.openInputStream(Uri.parse(imagePath))) {
                        BitmapFactory.decodeStream(in, null, options);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    options.inSampleSize = calculateSampleSize(options, canvasWidth, canvasHeight);
                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false;
                    try (InputStream in = cr.openInputStream(Uri.parse(imagePath))) {
                        bm = BitmapFactory.decodeStream(in, null, options);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            matrixImage.setImageBitmap(bm);
            // Cleared before drawing so a failed decode leaves null rather than the previous
            // photo's frame, which the handlers treat as a skip.
            frameBitmap = null; // no frame from an earlier photo
            if (bm != null) { // if success
                // render the image generation
                Matrix matrix;
                // On first render the photo is scaled by the larger of the two ratios so it covers
                // the canvas, then centred. Example: a 2000x1500 photo on a 1080x1080 canvas has
                // ratios 0.54 and 0.72, so it scales to 1440x1080 with dx = 540 - 720 = -180 and
                // dy = 0, cropping 180 px on each side.
                if (AppState.photoStates.get(position).matrix == null) {
                    int sw, sh;
                    sw = bm.getWidth();
                    sh = bm.getHeight();
                    float widthScale = (float) canvasWidth / sw;
                    float heightScale = (float) canvasHeight / sh;
                    // scale so that the image fills the whole canvas
                    float scale = widthScale >= heightScale ? widthScale : heightScale;
                    matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    int dx = (int) (canvasWidth / 2 - (sw * scale) / 2);
                    int dy = (int) (canvasHeight / 2 - (sh * scale) / 2);
                    matrix.postTranslate(dx, dy);
                    // A copy is stored in the state, so later renders and the editor start from
                    // this fit while the local matrix stays separate.
                    AppState.photoStates.get(position).matrix = new Matrix(matrix);
                } else {
                    matrix = new Matrix(AppState.photoStates.get(position).matrix);
                }
                frameBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                frameBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                // Brightness, contrast and saturation from the photo's state are applied while the
                // photo is drawn, not as a separate pass.
                paint.setColorFilter(new ColorMatrixColorFilter(buildColorMatrix(position)));
                canvas = new Canvas(frameBitmap);
                canvas.drawBitmap(bm, matrix, paint);
                // Old overlay views are removed first so the snapshot holds only this photo's
                // drawings and texts.
                if (tmanagerLayout != null) // clear the tmanager layout
                    tmanagerLayout.removeAllViews();
                // add the overlay layer
                addOverlayLayers(position, canvasWidth, canvasHeight, AppState.photoStates.get(position).paths);
            }
            // after some time it will call frame ticker
            handler.postDelayed(frameTicker, 120);
        }

        /**
         * postConcat puts each new matrix after the previous ones, so a colour is shifted by
         * brightness first, then stretched by contrast, then saturated.
         */
        private ColorMatrix buildColorMatrix(int position) {
            ColorMatrix brightness = new ColorMatrix();
            brightness.postConcat(brightnessMatrix(AppState.photoStates.get(position).brightness));
            ColorMatrix contrast = new ColorMatrix();
            // Integer division by 20: a stored contrast of 40 gives 2 and a scale of 3, while any
            // value from 0 to 19 gives 0 and leaves contrast unchanged.
            contrast.postConcat(contrastMatrix(AppState.photoStates.get(position).contrast / 20));
            ColorMatrix saturation = new ColorMatrix();
            saturation.postConcat(saturationMatrix(AppState.photoStates.get(position).saturation));
            ColorMatrix filter = new ColorMatrix();
            filter.postConcat(brightness);
            filter.postConcat(contrast);
            filter.postConcat(saturation);
            return filter;
        }

        /**
         * Draws tmanagerLayout (paths and text stickers) onto a transparent bitmap of the canvas
         * size; areas with no overlay stay transparent, so the photo shows through when it is
         * composited.
         */
        private Bitmap captureOverlay(int width, int height) {
            Bitmap snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            tmanagerLayout.draw(canvas);
            return snapshot;
        }

        /**
         * Rebuilds one photo's overlay: a DrawView the size of the canvas with the saved paths,
         * then a FrameLayout of text stickers recreated from the saved text items with their text,
         * colour, font, layout params and rotation.
         */
        private void addOverlayLayers(final int position, int width, int height, ArrayList<DrawPath> paths) {
            // add overlay layer
            DrawView pview = new DrawView(context, 0, width, height);
            // Drawing cache is enabled on the path view before it is added and given its paths.
            pview.setDrawingCacheEnabled(true);
            tmanagerLayout.addView(pview);
            pview.setPathArr(paths);
            FrameLayout layout = new FrameLayout(context);
            layout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            tmanagerLayout.addView(layout);
            // add the text items
            if (layout != null) {
                layout.removeAllViews();
                // Photos without saved texts get an empty text layer.
                if (AppState.photoStates.get(position).texts != null) {
                    int len = AppState.photoStates.get(position).texts.size();
                    for (int i = 0; i < len; i++) {
                        // The placeholder text is replaced on the next line by the saved text.
                        TextSticker sticker = new TextSticker(context, "Some Text Here...");
                        sticker.setIcons(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppState.dpToPx(24));
                        sticker.setText(AppState.photoStates.get(position).texts.get(i).text);
                        sticker.setTextColor(AppState.photoStates.get(position).texts.get(i).color);
                        String fontPath = AppState.photoStates.get(position).texts.get(i).fontPath;
                        // An empty font path keeps the default typeface; a font that fails to load
                        // from assets is ignored, and the sticker keeps its current font.
                        if (fontPath.equals("") == false) {
                            try {
                                Typeface font = Typeface.createFromAsset(getAssets(), fontPath);
                                sticker.setTextFont(font, fontPath);
                            } catch (Exception e) {
                            }
                        }
                        sticker.setTextParams(AppState.photoStates.get(position).texts.get(i).params, AppState.photoStates.get(position).texts.get(i).rotation);
                        layout.addView(sticker);
                    }
                }
            }
        }

        /**
         * Adds the value to the red, green and blue channels on the 0 to 255 scale, e.g. 30 raises
         * each channel by 30; alpha is unchanged.
         */
        public ColorMatrix brightnessMatrix(int value) {
            float brightness = 1 * value;
            return new ColorMatrix(
                    new float[]{1, 0, 0, 0, brightness, 0, 1, 0, 0,
                            brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0});
        }

        /**
         * Scales each colour channel by value + 1 and offsets it so mid grey stays fixed. Example:
         * value 1 gives a scale of 2 and an offset of -127.5, so 127.5 stays 127.5 while 200
         * becomes 272.5, above the 255 limit.
         */
        public ColorMatrix contrastMatrix(int value) {
            float contrast = value + 1;
            float translate = (-.5f * contrast + .5f) * 255.f;
            return new ColorMatrix(new float[]{contrast, 0, 0, 0, translate, 0,
                    contrast, 0, 0, translate, 0, 0, contrast, 0, translate, 0, 0, 0, 1, 0});
        }

        /**
         * The value is divided by 256, so 256 leaves colours unchanged, 0 gives greyscale and 512
         * doubles saturation.
         */
        public ColorMatrix saturationMatrix(int value) {
            float mx = value / 256f;
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(mx);
            return matrix;
        }

        /**
         * After a draft is rendered, re-encodes frame_00001.jpg as frame_00000.jpg in the
         * background, then calls finishEditing on the main thread; the result is not checked, so
         * finishEditing runs whether or not the copy worked.
         */
        class ThumbnailSaveTask extends AsyncTask<Void, Void, Boolean> {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    File FOLDER = new File(outputPath);
                    File pfile = null;
                    if (FOLDER.exists()) {
                        // The thumbnail takes index 0, a number saveFrame never writes because
                        // draft frames start at 1.
                        pfile = new File(FOLDER, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
                    }
                    FileOutputStream pfos = null;
                    try {
                        pfos = new FileOutputStream(pfile);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return true;
                    }
                    try {
                        // The first rendered frame is decoded again and written at quality 70 as
                        // the thumbnail; if it is missing or fails to decode, the exception is
                        // caught and the stream is closed.
                        BitmapFactory.decodeFile(outputPath + "/frame_00001.jpg").compress(Bitmap.CompressFormat.JPEG, 70, pfos);
                        pfos.flush();
                        pfos.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        pfos.close();
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                finishEditing(); // add the project into drafts
            }
        }
    }

    /**
     * Calls database.loadPhotos in the background; any exception counts as failure. On the main
     * thread, failure or a still-empty photo list returns to MainActivity, otherwise missing
     * states are created and tiles are rendered.
     */
    class DatabaseLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // read the saved photos from the database
                database.loadPhotos();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // MainActivity is brought forward with the activities above it cleared, so a load that
            // fails or finds no photos does not leave an empty editing screen.
            if (result == false) {
                Intent i = new Intent(SelectImageActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } else {
                if (AppState.renderPhotos.size() > 0) {
                    if (AppState.photoStates.size() <= 0)
                        initPhotoStates();
                    loadImages();
                } else {
                    Intent i = new Intent(SelectImageActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Runs only when the guide state is 1: it inflates the guide panel and chains animations
     * through their end listeners, from hand zoom-out to centre zoom-in, then the four arrows
     * shaking, then a 500 ms centre zoom-out that restarts the hand after a 2 s offset, looping
     * until the panel is hidden.
     */
    private void showImportAnimation() { // animate the import panel
        if (PreferenceManager.getImportGuideState() == 1) {
            ((ViewStub) findViewById(R.id.stub_import)).inflate();
            final ImageView Hand = (ImageView) findViewById(R.id.ivHandImage);
            final ImageView Center = (ImageView) findViewById(R.id.ivCenter);
            final ImageView Left = (ImageView) findViewById(R.id.ivLeft);
            final ImageView Right = (ImageView) findViewById(R.id.ivRight);
            final ImageView Top = (ImageView) findViewById(R.id.ivTop);
            final ImageView Bottom = (ImageView) findViewById(R.id.ivBottom);
            final Animation zoomOut = AnimationUtils.loadAnimation(this, R.anim.scale_zoom_out);
            final Animation zoomIn = AnimationUtils.loadAnimation(this, R.anim.scale_zoom);
            final Animation shakeLR = AnimationUtils.loadAnimation(this, R.anim.shake_left);
            final Animation shakeTB = AnimationUtils.loadAnimation(this, R.anim.shake_top);
            final Animation quickZoomOut = AnimationUtils.loadAnimation(this, R.anim.scale_zoom_out);
            quickZoomOut.setDuration(500);
            Hand.startAnimation(zoomOut);
            zoomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // Only the left/right shake has an end listener, so the top/bottom shake ends
                // without moving the chain on.
                @Override
                public void onAnimationEnd(Animation animation) {
                    Center.startAnimation(zoomIn);
                }
            });
            zoomIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Left.startAnimation(shakeLR);
                    Right.startAnimation(shakeLR);
                    Top.startAnimation(shakeTB);
                    Bottom.startAnimation(shakeTB);
                }
            });
            shakeLR.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Center.startAnimation(quickZoomOut);
                }
            });
            quickZoomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    zoomOut.setStartOffset(2000);
                    Hand.startAnimation(zoomOut);

                }
            });
            // The OK button hides the panel and stores state 2 so the guide does not appear again.
            ImageButton importButton = (ImageButton) findViewById(R.id.ivBtnOk);
            importButton.setOnClickListener(hideImportPanelListener);
        }
    }

    // on click handler for hide import panel method
    View.OnClickListener hideImportPanelListener = new View.OnClickListener() {
        // Hides the guide panel and stores state 2, the same value onBackPressed writes, so
        // showImportAnimation skips the guide from then on.
        @Override
        public void onClick(View v) {
            findViewById(R.id.panel_import).setVisibility(View.GONE);
            PreferenceManager.setImportGuideState(2);
        }
    };
}
