/*
 * Lists the device's image folders and gathers the user's tagged images into shared AppState lists
 * before opening SelectImageActivity. onResume starts LoadAlbumsTask, which queries MediaStore off
 * the main thread. The task fills albums with one cover entry per folder and AppState.albumBuckets
 * with each folder's images, then binds AlbumListAdapter. Results from DisplayAlbumActivity,
 * request 13 and the Dropbox screen refresh counts and slide the parent view back in. Next runs
 * CollectMediaTask, which stores every tagged image as a PhotoItem in PhotoDatabase; SortMediaTask
 * then orders them and starts SelectImageActivity.
 */
package picture.videomakerthree.tovideo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.dropbox.DropBoxMainActivity;
import picture.videomakerthree.tovideo.ideas.InstaMovieMakerActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;
import picture.videomakerthree.tovideo.view.RevealBackgroundView;

import com.google.android.gms.ads.AdRequest;
import unnamed.AlbumBucket;
import unnamed.AlbumItem;
import unnamed.AlbumListAdapter;
import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.ImageItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.PhotoDatabase;
import unnamed.PhotoItem;

public class AlbumListActivity extends AppCompatActivity implements RevealBackgroundView.OnStateChangeListener {

    Context context;
    RecyclerView albumListView;
    /**
     * Holds one AlbumItem per folder, carrying that folder's first existing image as its cover.
     * onResume reloads the albums only while this list is empty.
     */
    ArrayList<AlbumItem> albums = null;
    /**
     * The images of the folder loadAlbums is currently scanning. They are copied into
     * currentBucket when the folder changes.
     */
    ArrayList<ImageItem> currentImages = null;
    String currentBucketId = "";
    Cursor cursor;
    Toolbar toolbar;
    ImageLoader imageLoader;
    RevealBackgroundView revealBackground;
    CustomTextView toolbarTitle;
    ImageButton backButton;
    ImageButton nextButton;
    LinearLayout layout;
    AlbumListAdapter adapter;
    RelativeLayout parentView;
    /**
     * Because this is static, the last value read from an intent carries over to later instances.
     * It is forwarded to DisplayAlbumActivity, DropBoxMainActivity and SelectImageActivity.
     */
    static int instaIndex = 0;
    private AdView adView;
    /**
     * Kept so that onResume does not start a second load while one is pending or running.
     */
    private LoadAlbumsTask loadAlbumsTask = null;

    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
    View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog cannot be cancelled. It stays up until finishCollect finds nothing or
            // SortMediaTask opens the next screen.
            progressDialog = new ProgressDialog(context,
                    R.style.AppDialogTheme);
            progressDialog.setMessage("Preparing...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new CollectMediaTask().execute();
        }
    };

    ProgressDialog progressDialog = null;
    AlbumBucket currentBucket = null;

    /**
     * Both start helpers pass the reveal origin, which setupRevealAnimation reads, and the
     * instaidx value, which onCreate reads.
     */
    public static void start(int[] location, Activity activity, int _instaidx) {
        Intent intent = new Intent(activity, AlbumListActivity.class);
        intent.putExtra("reveal_start_location", location);
        intent.putExtra("instaidx", _instaidx);
        activity.startActivity(intent);
    }

    public static void startForResult(int[] location, Activity activity, int requestCode, int _instaidx) {
        Intent intent = new Intent(activity, AlbumListActivity.class);
        intent.putExtra("reveal_start_location", location);
        intent.putExtra("instaidx", _instaidx);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()

                .build();
        adView.loadAd(adRequest);

        // Keeps the screen on while this activity exists; onDestroy clears the flag.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;

        // The loader must be configured before LoadAlbumsTask hands it to AlbumListAdapter.
        initImageLoader();
        // If the intent has no extras, instaIndex keeps its static value from an earlier launch.
        // If extras exist but lack instaidx, it becomes 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            instaIndex = getIntent().getIntExtra("instaidx", 0);
        }


        parentView = (RelativeLayout) findViewById(R.id.rlParentView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // initToolbar must run before setupRevealAnimation, because it looks up the
        // revealBackground that the animation uses.
        initToolbar();
        // This creates the empty albums list that onResume's size check depends on.
        initRecyclerView();
        setupRevealAnimation(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader == null) {
            initImageLoader();
        }
        // A load starts only when no albums are listed and no earlier task is pending or running.
        // For example, a finished task that found nothing allows a retry on the next resume.
        if(albums.size()<=0 && (loadAlbumsTask == null || loadAlbumsTask.getStatus() == AsyncTask.Status.FINISHED)){
            try {
                loadAlbumsTask = new LoadAlbumsTask();
                loadAlbumsTask.execute();
            } catch (Exception ex) {

            }
        }
    }

    private void initToolbar() {
        revealBackground = (RevealBackgroundView) findViewById(R.id.vRevealBackground);
        toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.selectalbum_title));
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(onBackClickListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(onNextClickListener);
        layout=(LinearLayout)findViewById(R.id.ll_layout);
        // Ids 14 and 15 are matched in the click listener below. Id 14 is also the request code
        // whose result updates this item's title.
        toolbar.getMenu().add(0, 14, 0, "Dropbox");
        toolbar.getMenu().add(0, 15, 0, "Instagram");
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 14) {
                    startActivityForResult(new Intent(context, DropBoxMainActivity.class).putExtra("instaidx", instaIndex), 14);
                } else {
                    // Any id other than 14, which here means Instagram, opens
                    // InstaMovieMakerActivity with the extras type "all", sdate "0" and edate "0".
                    startActivity(new Intent(context, InstaMovieMakerActivity.class).putExtra("type", "all").putExtra("sdate", "0").putExtra("edate", "0"));
                }
                return true;
            }
        });
    }

    private void initRecyclerView() {
        albumListView = (RecyclerView)findViewById(R.id.rvAlbumList);
        // The cast requires the list's layout params to be LinearLayout params; both side margins
        // are then zeroed.
        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)albumListView.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        albumListView.setLayoutParams(params);
        albumListView.setLayoutManager(new LinearLayoutManager(this) {
            // Lay out extra space off-screen so items are prepared before they scroll in
            @Override
            protected int getExtraLayoutSpace(final RecyclerView.State state) {
                return 300;
            }
        });
        // Starts empty so that onResume's size check triggers the first load.
        albums = new ArrayList<AlbumItem>();
    }

    /**
     * Runs on the LoadAlbumsTask worker thread. It walks every image outside the app's own folder,
     * with each folder's rows kept together. The first existing file of each folder becomes that
     * folder's AlbumItem cover. Each folder's existing files become ImageItems in an AlbumBucket,
     * which is appended to AppState.albumBuckets in folder order.
     */
    private void loadAlbums() {
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT
        };
        ArrayList<String> seenBucketIds = new ArrayList<String>();
        // This skips images whose folder display name equals the app_folder_name string resource.
        String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " != ?";
        String[] selectionArgs = {getResources().getString(R.string.app_folder_name)};
        String sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC,"
                + MediaStore.Images.Media.BUCKET_ID + " ASC," // folders of the same name stay apart
                + MediaStore.Images.Media._ID + " DESC";

        cursor = getContentResolver().query(mediaUri, projection, selection, selectionArgs, sortOrder);

        int count = cursor.getCount();
        if (count >= 0) {
            int bucketColumn, bucketIdColumn, idColumn, sizeColumn;
            // An empty result skips all of this, leaving albums and albumBuckets empty, so
            // showAlbums shows its toast.
            if (cursor.moveToFirst()) {
                bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                // Seeded from the first row so that the first folder is not treated as a folder
                // change.
                currentBucketId = cursor.getString(bucketIdColumn);
                currentBucket = new AlbumBucket();
                currentImages = new ArrayList<ImageItem>();
                currentBucket.bucketId = currentBucketId;

                do {
                    AlbumItem item = new AlbumItem();
                    item.bucketName = cursor.getString(bucketColumn);
                    item.bucketId = cursor.getString(bucketIdColumn);
                    int imageId = cursor.getInt(idColumn);
                    Uri imageURI = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            Integer.toString(imageId));
                    File imageFile = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    // A row whose file is missing is skipped entirely. It adds no cover and no
                    // image, and it cannot trigger a folder switch.
                    if (imageFile.exists()) {
                        // If a size column is null or not numeric, parseInt throws and the
                        // defaults remain. A failure on height keeps the width already parsed,
                        // with height 1.
                        int width = 0, height = 1;
                        try {
                            sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                            width = Integer.parseInt(cursor.getString(sizeColumn));
                            sizeColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                            height = Integer.parseInt(cursor.getString(sizeColumn));
                        } catch (Exception ex) {
                        }
                        // A bucket id seen for the first time marks a new folder. Because rows are
                        // grouped by folder, this is where the previous folder is flushed.
                        if (!seenBucketIds.contains(item.bucketId)) {
                            seenBucketIds.add(item.bucketId);
                            item.uri = imageURI;
                            item.imageId = imageId;
                            albums.add(item);

                            // This is false only for the first folder, whose bucket is still open.
                            // For rows A, A, B, the first B row flushes a bucket holding A's two
                            // images, and the B image is then added to a fresh list.
                            if (!currentBucketId.equals(item.bucketId)) {
                                currentBucket.bucketId = currentBucketId;
                                // The images are copied into a new list so the bucket keeps them
                                // after currentImages is replaced.
                                currentBucket.images = new ArrayList<ImageItem>();
                                currentBucket.images.addAll(currentImages);
                                if (currentImages.size() > 0) // the first folder may have no file left on disk
                                    AppState.albumBuckets.add(currentBucket);
                                currentBucketId = item.bucketId;
                                currentBucket = new AlbumBucket();
                                currentImages = new ArrayList<ImageItem>();
                            }
                        }

                        ImageItem sub = new ImageItem();
                        sub.uri = imageURI;
                        sub.id = imageId;
                        // An index of -1 marks the image as untagged. CollectMediaTask converts
                        // only images whose index is 0 or higher.
                        sub.index = -1;
                        sub.width = width;
                        sub.height = height;
                        sub.selected=false;
                        currentImages.add(sub);
                    }

                } while (cursor.moveToNext());
                // The last folder has no following folder to trigger its flush, so it is added
                // here after the loop.
                currentBucket.bucketId = currentBucketId;
                currentBucket.images = new ArrayList<ImageItem>();
                currentBucket.images.addAll(currentImages);
                AppState.albumBuckets.add(currentBucket);
            }
            cursor.close();
        }
}

    private void setupRevealAnimation(Bundle savedInstanceState) {
        revealBackground.setFillPaintColor(Color.parseColor("#ffffff"));
        revealBackground.setOnStateChangeListener(this);
        // The reveal animates only on a fresh start that supplies a location. After recreation,
        // the background is shown at once.
        if (savedInstanceState == null) {
            final int[] startingLocation = getIntent()
                    .getIntArrayExtra("reveal_start_location");
            if (startingLocation != null) {
                revealBackground
                        .getViewTreeObserver()
                        .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        // The listener removes itself so the reveal starts once,
                                        // on the first frame after the view has been measured.
                                        revealBackground.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                        revealBackground
                                                .startFromLocation(startingLocation);
                                        return true;
                                    }
                                });
            }
        } else {
            revealBackground.showImmediately();
        }
    }

    @Override
    public void onStateChange(int state) {
        // The album list stays invisible until the reveal has finished.
        if (RevealBackgroundView.STATE_FINISHED == state) {
            albumListView.setVisibility(View.VISIBLE);
        } else {
            albumListView.setVisibility(View.INVISIBLE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 11 (DisplayAlbumActivity) refreshes the adapter whatever the result code is.
        // Requests 13 and 14 act only on RESULT_OK, and every handled case slides the parent view
        // back in.
        if (requestCode == 11) {
            if (adapter != null) {
                adapter.refresh();
            }
            animateParentIn();
        }
        if (resultCode == Activity.RESULT_OK
                && requestCode == 13) {
            // This counts pending items with an index of 0 or more. For example, indexes -1, 0 and
            // 2 give 2, which is passed to adapter.setItemCount along with 1.
            int itemSize = AppState.pendingItems.size();
            int taggedCount = 0;
            for (int i = 0; i < itemSize; i++) {
                if (AppState.pendingItems.get(i).index >= 0) {
                    taggedCount++;
                }
            }
            if (taggedCount > 0) {
                if (adapter != null) {
                    adapter.setItemCount(1, taggedCount);
                }
            }
            animateParentIn();
        }
        if (resultCode == Activity.RESULT_OK
                && requestCode == 14) {
            // A positive count from the Dropbox screen is shown in its menu title, for example
            // "Dropbox (3)".
            int dropboxCount = data.getIntExtra("count", 0);
            if (dropboxCount > 0) {
                toolbar.getMenu().findItem(14).setTitle("Dropbox (" + dropboxCount + ")");
            }
            animateParentIn();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (imageLoader != null) {
            // ImageLoader.getInstance returns a process-wide instance, so clearing its memory and
            // disk caches affects every screen that uses it.
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            imageLoader = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private void animateParentIn() {
        // The parent view starts offset by AppState.getRevealOffset() and slides to 0 over 300 ms,
        // after a 300 ms delay.
        parentView.setTranslationX(AppState.getRevealOffset());
        parentView.animate().translationX(0).setDuration(300L).setStartDelay(300L);
    }

    /**
     * Configures the shared loader to cache images in memory and on disk. Images are decoded as
     * RGB_565 (2 bytes per pixel) and faded in over 400 ms, and disk cache files are named by MD5
     * hash.
     */
    private void initImageLoader() {
        final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(400)).build();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
                getApplicationContext());
        configBuilder
                .diskCacheFileNameGenerator(new Md5FileNameGenerator());
        configBuilder.defaultDisplayImageOptions(defaultOptions);
        ImageLoaderConfiguration config = configBuilder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    public void openAlbum(int position) {
        Intent intent = new Intent(context, DisplayAlbumActivity.class);
        // The position is passed as the bucketid extra. Request code 11 makes the result refresh
        // the adapter.
        intent.putExtra("bucketid", position);
        intent.putExtra("instaidx", instaIndex);
        startActivityForResult(intent,
                11);
    }


    /**
     * onPreExecute clears albums and AppState.albumBuckets on the main thread before loadAlbums
     * refills them on the worker thread, so a reload never appends to old entries.
     */
    private class LoadAlbumsTask extends
            AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            albums = new ArrayList<AlbumItem>();
            AppState.albumBuckets.clear();
        }

        @Override
        protected String doInBackground(Void... params) {
            loadAlbums();
            return null;
        }

        protected void onPostExecute(String file_url) {
            showAlbums(file_url);
        }

        protected void showAlbums(String file_url) {
            super.onPostExecute(file_url);
            // When nothing was found, only a toast is shown and any earlier adapter stays bound.
            if (albums.size() > 0) {
                adapter = new AlbumListAdapter(
                        AlbumListActivity.this, imageLoader, albums);
                albumListView.setAdapter(adapter);

            } else {
                Toast.makeText(AlbumListActivity.this,
                        "No Media Record Found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens PhotoDatabase on the main thread, converts tagged images into stored PhotoItems on the
     * worker thread, and closes the database in onPostExecute before deciding what comes next.
     */
    private class CollectMediaTask extends
            AsyncTask<Void, Void, String> {
        PhotoDatabase mediaDatabase = null;

        @Override
        protected void onPreExecute() {
            try {
                mediaDatabase = new PhotoDatabase(
                        getApplicationContext());
                mediaDatabase.open();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Four sources are scanned in turn: album buckets, groups, pendingItems and
                // otherItems. Any entry with an index of 0 or more becomes a PhotoItem whose
                // position is that index; the item is inserted into the database and added to
                // AppState.renderPhotos.
                int bucketCount = AppState.albumBuckets.size(), itemCount, position, groupSize;
                for (int i = 0; i < bucketCount; i++) {
                    itemCount = AppState.albumBuckets.get(i).images.size();
                    for (int j = 0; j < itemCount; j++) {
                        position = AppState.albumBuckets.get(i).images.get(j).index;
                        if (position >= 0) {
                            PhotoItem item = new PhotoItem();
                            // Reads the stored counter and advances it, so each PhotoItem gets a
                            // distinct id. For example, a counter of 7 gives id 7 and stores 8.
                            item.id = PreferenceManager
                                    .getIndexId();
                            PreferenceManager.setIndexId(item.id + 1);
                            // Gallery images keep their MediaStore id and are marked as not files.
                            // The later sources use imageId -1.
                            item.imageId = AppState.albumBuckets.get(i).images.get(j).id;
                            item.path = AppState.albumBuckets.get(i).images.get(j).uri
                                    .toString();
                            item.folderId = -1;
                            item.isFile = false;
                            item.position = position;
                            item.isCaptured = false;
                            mediaDatabase.insertImage(item);
                            AppState.renderPhotos.add(item);
                        }
                    }
                }

                groupSize = AppState.groups.size();
                for (int k = 0; k < groupSize; k++) {
                    itemCount = AppState.groups.get(k).images.size();
                    for (int l = 0; l < itemCount; l++) {
                        position = AppState.groups.get(k).images.get(l).index;
                        if (position >= 0) {
                            PhotoItem item = new PhotoItem();
                            item.id = PreferenceManager
                                    .getIndexId();
                            PreferenceManager.setIndexId(item.id + 1);
                            item.imageId = -1;
                            item.path = AppState.groups.get(k).images.get(l).uri
                                    .toString();
                            item.folderId = -1;
                            item.isFile = true;
                            item.position = position;
                            item.isCaptured = false;
                            mediaDatabase.insertImage(item);
                            AppState.renderPhotos.add(item);
                            // Group and pending entries have their index reset to -1 once stored.
                            // Album bucket entries keep theirs, but finishCollect clears
                            // albumBuckets whenever anything was collected.
                            AppState.groups.get(k).images.get(l).index = -1;
                            AppState.groups.get(k).selectedCount = 0;
                        }
                    }
                }

                itemCount = AppState.pendingItems.size();
                for (int m = 0; m < itemCount; m++) {
                    position = AppState.pendingItems.get(m).index;
                    if (position >= 0) {
                        PhotoItem item = new PhotoItem();
                        item.id = PreferenceManager
                                .getIndexId();
                        PreferenceManager.setIndexId(item.id + 1);
                        item.imageId = -1;
                        item.path = AppState.pendingItems.get(m).path;
                        item.folderId = -1;
                        item.isFile = true;
                        item.position = position;
                        item.isCaptured = false;
                        AppState.pendingItems.get(m).index = -1;
                        mediaDatabase.insertImage(item);
                        AppState.renderPhotos.add(item);
                    }
                }

                itemCount = AppState.otherItems.size();
                for (int n = 0; n < itemCount; n++) {
                    position = AppState.otherItems.get(n).index;
                    if (position >= 0) {
                        PhotoItem item = new PhotoItem();
                        item.id = PreferenceManager
                                .getIndexId();
                        PreferenceManager.setIndexId(item.id + 1);
                        item.imageId = -1;
                        item.path = AppState.otherItems.get(n).path;
                        item.folderId = -1;
                        item.isFile = false;
                        item.position = position;
                        // Entries from otherItems are flagged as captured rather than as files.
                        // Their index is left unchanged, and finishCollect clears the list.
                        item.isCaptured = true;
                        mediaDatabase.insertImage(item);
                        AppState.renderPhotos.add(item);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
            if (mediaDatabase != null)
                mediaDatabase.close();
            finishCollect(file_url);
        }

        protected void finishCollect(String path) {
            // Any photo in renderPhotos counts, including items added before this run. If there
            // are any, the selection lists are emptied and sorting begins, and the dialog stays
            // open until SortMediaTask finishes.
            if (AppState.renderPhotos.size() > 0) {
                if (AppState.albumBuckets.size() > 0) {
                    AppState.albumBuckets.clear();
                }
                if (AppState.otherItems.size() > 0) {
                    AppState.otherItems.clear();
                }
                if (AppState.selectedItems.size() > 0) {
                    AppState.selectedItems.clear();
                }
                if (AppState.draftItems.size() > 0) {
                    AppState.draftItems.clear();
                }

                new SortMediaTask().execute();
            } else {

                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();
                }
                Toast.makeText(context,
                        "Select At Least One Image", Toast.LENGTH_SHORT)
                        .show();
            }

        }

    }

    /**
     * Sorts AppState.renderPhotos by ascending getSortKey on a worker thread. It then dismisses
     * the dialog and opens SelectImageActivity.
     */
    class SortMediaTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... param) {
            Collections.sort(AppState.renderPhotos,
                    new Comparator<PhotoItem>() {
                        @Override
                        public int compare(PhotoItem lhs, PhotoItem rhs) {
                            // Integer.compareTo gives the sign without subtracting keys, so very
                            // large or negative keys cannot overflow the result.
                            return Integer.valueOf(lhs.getSortKey())
                                    .compareTo(rhs.getSortKey());
                        }
                    });
            return null;
        }

        protected void onPostExecute(String file_url) {
            openSelectImage(file_url);
        }

        protected void openSelectImage(String file_url) {
            super.onPostExecute(file_url);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Intent intent = new Intent(AlbumListActivity.this,
                    SelectImageActivity.class);
            intent.putExtra("instaidx", instaIndex);
            // With CLEAR_TOP, if SelectImageActivity is already in the task, the activities above
            // it are closed and that instance is brought forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        }

    }
}
