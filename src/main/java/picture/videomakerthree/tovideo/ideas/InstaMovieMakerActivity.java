/*
 * Shows a three-column grid of photos fetched from the user's Instagram account and hands the
 * chosen ones to SelectImageActivity. onCreate copies the launching intent's date range and type
 * into the static AppState, then connectInstagram either requests access with a blocking progress
 * dialog (already logged in) or starts a login. On auth success AlbumLoadTask fills
 * AppState.albumItems from the client's parallel URL and id lists and attaches PhotoSelectAdapter.
 * Pressing next runs startSelection, which turns each item with a non-negative order into a
 * PhotoItem saved to PhotoDatabase and AppState.renderPhotos before navigating on.
 */
package picture.videomakerthree.tovideo.ideas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;
import picture.videomakerthree.tovideo.view.RevealBackgroundView;

import unnamed.AlbumItem;
import unnamed.AppState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.InstagramClient;
import unnamed.PhotoItem;
import unnamed.PhotoSelectAdapter;
import unnamed.PhotoDatabase;

public class InstaMovieMakerActivity extends Activity {
    /**
     * Static so the static updateTitle can reach it; it holds the title view of the most recently
     * created instance, and onDestroy nulls it only when it still points at that instance's own
     * view.
     */
    static CustomTextView titleView;
    ImageButton backButton;
    ImageButton nextButton;
    RecyclerView albumList;
    RevealBackgroundView revealBackground;
    Context context;
    PhotoSelectAdapter adapter;
    ImageLoader imageLoader;
    private InstagramClient instagram;
    public static String redirectUri = "instagram://connect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The "sdate", "edate" and "type" extras must all be present; a missing or non-numeric
        // date makes Long.parseLong throw before any layout is set, and a missing type makes
        // connectInstagram throw on equals.
        AppState.startDate = Long.parseLong(getIntent().getStringExtra("sdate"));
        AppState.endDate = Long.parseLong(getIntent().getStringExtra("edate"));
        AppState.type = getIntent().getStringExtra("type");
        setContentView(R.layout.activity_album_list);
        this.context = this;
        // Must run before AlbumLoadTask finishes, because finishLoading passes imageLoader into
        // the adapter.
        initImageLoader();
        this.revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        this.revealBackground.setVisibility(View.GONE);
        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        titleView.setText("Instagram Photos");
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backClickListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextClickListener);
        // Only the layout manager is set here; the adapter is attached later in finishLoading,
        // after the album items exist.
        initAlbumList();
        connectInstagram();
    }

    /**
     * Example: with AppState.selectedCount at 3 the title reads "Instagram Photos (3)". Call only
     * while an instance is alive, since titleView is null after onDestroy.
     */
    public static void updateTitle() {
        titleView.setText("Instagram Photos (" + AppState.selectedCount + ")");
    }

    View.OnClickListener backClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener nextClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            startSelection();
        }
    };

    private void initAlbumList() {
        this.albumList = (RecyclerView) findViewById(R.id.rvAlbumList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.context,3);
        this.albumList.setLayoutManager(gridLayoutManager);
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when
     * connectInstagram registers it.
     */
    InstagramClient.AuthListener authListener = new InstagramClient.AuthListener() {
        @Override
        public void onAuthSuccess() {
            new AlbumLoadTask().execute();
        }

        @Override
        public void onAuthFailure(String message) {
            // progressDialog is still null when the login path was taken, because only the
            // logged-in branch creates it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
        }
    };

    private void connectInstagram(){
        // Type "all" turns date filtering off (0, 0, false); any other type passes the AppState
        // range with filtering on.
        if (AppState.type.equals("all")){
            instagram = new InstagramClient(this,"YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET",redirectUri, false,0,0,false);
        } else {
            instagram = new InstagramClient(this,"YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET",redirectUri, false,AppState.startDate,AppState.endDate,true);
        }

        instagram.setAuthListener(authListener);
        // The dialog shown here is dismissed either in finishLoading or in onAuthFailure.
        if (instagram.isLoggedIn()){
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Connecting to Instagram...");
            progressDialog.show();
            instagram.requestAccess();
        } else {
            instagram.login();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * The progress dialog is shown and dismissed within this one call on the UI thread, while the
     * database writes run in between.
     */
    private void startSelection() {
        final ProgressDialog dialog = new ProgressDialog(this.context, R.style.AppDialogTheme);
        dialog.setMessage("Preparing...");
        dialog.setCancelable(false);
        dialog.show();
        PhotoDatabase photoStore = null;
        try {
            photoStore = new PhotoDatabase(getApplicationContext());
            photoStore.open();
            try {
                // Cleared first so that pressing next again rebuilds the list instead of appending
                // duplicates.
                if (AppState.renderPhotos.size() > 0) {
                    AppState.renderPhotos.clear();
                }
                for(int i = 0; i < AppState.albumItems.size(); i++) {
                        int order = AppState.albumItems.get(i).order;
                        // A negative order marks an unselected item; for a selected one the order
                        // becomes the PhotoItem position.
                        if (order < 0)
                            continue;
                        PhotoItem instaItem = new PhotoItem();
                        // Ids come from a persisted counter that is advanced once per photo, so a
                        // counter at 5 with three picks yields ids 5, 6 and 7 and leaves 8 for the
                        // next item.
                        instaItem.id = PreferenceManager.getIndexId();
                        PreferenceManager.setIndexId(instaItem.id + 1);
                        instaItem.imageId = -1;
                        instaItem.path = AppState.albumItems.get(i).url;
                        instaItem.folderId = -1;
                        instaItem.selected = true;
                        instaItem.position = order;
                        instaItem.isCaptured = false;
                        photoStore.insertImage(instaItem);
                        AppState.renderPhotos.add(instaItem);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            photoStore.close();

            // Navigation happens only when at least one photo was chosen; albumItems is emptied
            // after its selection has been copied into renderPhotos.
            if (AppState.renderPhotos.size() > 0) {
                if (AppState.albumItems.size() > 0) {
                    AppState.albumItems.clear();
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Intent intent = new Intent(this, SelectImageActivity.class);
                intent.putExtra("instaidx", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                Toast.makeText(this.context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            // Fallback for an IOException from opening the database: the same list is built again,
            // and inserts are skipped when photoStore is null because its constructor threw.
            e.printStackTrace();
            if (AppState.renderPhotos.size() > 0) {
                AppState.renderPhotos.clear();
            }
            for(int i = 0; i < AppState.albumItems.size(); i++){
                int order = AppState.albumItems.get(i).order;
                if (order < 0)
                    continue;
                PhotoItem instaItem = new PhotoItem();
                instaItem.id = PreferenceManager.getIndexId();
                PreferenceManager.setIndexId(instaItem.id + 1);
                instaItem.imageId = -1;
                instaItem.path = AppState.albumItems.get(i).url;
                instaItem.folderId = -1;
                instaItem.selected = true;
                instaItem.position = order;
                instaItem.isCaptured = false;
                if (photoStore != null)
                    photoStore.insertImage(instaItem);
                AppState.renderPhotos.add(instaItem);
            }
            if (AppState.renderPhotos.size() == 0) {
                dialog.dismiss();
                Toast.makeText(this.context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                return;
            }
            if (AppState.albumItems.size() > 0){
                AppState.albumItems.clear();
            }
            dialog.dismiss();
            Intent intent = new Intent(this, SelectImageActivity.class);
            intent.putExtra("instaidx", 2);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * The disk cache names files by the MD5 of the image URL. RGB_565 stores two bytes per pixel
     * with no alpha, and loaded images fade in over 400 ms.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .displayer(new FadeInBitmapDisplayer(400))
                                .build())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The comparison keeps a newer instance's title view in place when an older instance is
        // destroyed after it.
        if (titleView == findViewById(R.id.toolbar_title)) {
            titleView = null;
        }
        super.onDestroy();
    }

    ProgressDialog progressDialog = null;
    /**
     * Runs after a successful auth: onPreExecute empties the shared list on the UI thread,
     * doInBackground refills it, and onPostExecute wires the adapter.
     */
    class AlbumLoadTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppState.albumItems.size() > 0){
                AppState.albumItems.clear();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            loadAlbumItems();
            return true;
        }

        protected void loadAlbumItems(){
            // imageUrls and mediaIds are read as parallel lists by index, so mediaIds must be at
            // least as long as imageUrls.
            for (int i = 0; i < instagram.imageUrls.size(); i++) {
                AlbumItem item = new AlbumItem();
                item.url = instagram.imageUrls.get(i);
                item.id = instagram.mediaIds.get(i);
                // only the first 16 photos start out selected
                if (i <= 15){
                    // With 20 photos, indexes 0 through 15 get orders 1 through 16, and the last
                    // four get -1.
                    item.order = (i + 1);
                } else {
                    item.order = -1;
                }
                AppState.albumItems.add(item);
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            finishLoading(aBoolean);
        }

        protected void finishLoading(Boolean aBoolean){
            super.onPostExecute(aBoolean);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Set to 16, the preselection limit used in loadAlbumItems, even when fewer photos
            // were loaded.
            PreferenceManager.setCounter(16);
            adapter = new PhotoSelectAdapter(InstaMovieMakerActivity.this,imageLoader);
            albumList.setAdapter(adapter);
            PreferenceManager.setCropIndex(instagram.getPhotoCount());
        }
    }
}
