/*
 * Lets the user browse a Dropbox folder tree in a three-column grid, pick photos, and pass them on
 * to the image selection screen. onCreate builds the shared static client and either reuses a
 * stored OAuth token or starts authentication; onResume finishes that authentication and runs
 * LoadFolderTask, which lists currentPath and turns folders and thumbnails into adapter entries.
 * Back navigation trims currentPath one level and reloads; at root with a selection, it runs
 * RemoveUnselectedTask, which drops stale selections and starts DownloadTask. PrepareTask writes
 * each AppState item whose index is non-negative to PhotoDatabase and renderPhotos, then SortTask
 * orders them and opens SelectImageActivity.
 */
package picture.videomakerthree.tovideo.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;

import unnamed.AppKeyPair;
import unnamed.AppState;
import unnamed.PhotoDatabase;
import unnamed.DbxClient;
import unnamed.DbxException;
import unnamed.DbxSession;
import unnamed.DropBoxAdapter;
import unnamed.DropBoxEntry;
import unnamed.DownloadTask;
import unnamed.PhotoItem;
import unnamed.Storage;

public class DropBoxMainActivity extends Activity {

    /**
     * Storage type handed to DbxSession when onCreate builds the session.
     */
    private static final Storage.Type storageType = Storage.Type.DROPBOX;

    /**
     * Replaced wholesale by the freshly loaded list in onFolderLoaded, so clearing it before a
     * reload only empties the old list.
     */
    ArrayList<DropBoxEntry> entries; //arraylist to be parsed into the adapter
    /**
     * Static, so the nested tasks and DownloadTask share one client; onCreate overwrites it each
     * time an instance is created.
     */
    static DbxClient<DbxSession> dropboxApi;
    //dropboxApi is the Dropbox object used to make requests through
    public static String currentPath = "/"; //current path
    //always starts on root, shows all the contents of root.
    static Bitmap[] thumbnails;
    static int sortMode = 1;
    /**
     * Static so updateTitle can be called without an instance; onDestroy clears it only when it
     * still points at this activity's view.
     */
    static CustomTextView titleView;

    /**
     * Rebuilt around the new entries list after each successful load.
     */
    DropBoxAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Scratch array filled by onBackPressed when moving up a level.
     */
    String pathSegments[];
    ImageButton backButton, nextButton;
    private boolean loggedIn;
    /**
     * Taken from the launching intent's "instaidx" extra, 0 when absent, and forwarded unchanged
     * to SelectImageActivity in onSortDone.
     */
    int instaIndex = 0;
    /**
     * Read by onNextClicked: true means prepare and open the selection screen, false means just
     * return the selection count.
     */
    boolean selectionRequested = false;
    static int loadState = 0;
    /**
     * Counts onResume calls since the last onCreate; onResume loads the folder on the first two
     * and checks the link from the second on.
     */
    static int resumeCount = 0;
    Context context;

    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Set before runRemoval so that onNextClicked takes the prepare path.
            selectionRequested = true;
            runRemoval();
        }
    };

    /**
     * Shown while LoadFolderTask runs and dismissed in onFolderLoaded.
     */
    ProgressDialog openDialog = null;
    /**
     * Shown by onNextClicked and dismissed either in onBuildDone when nothing was prepared or in
     * onSortDone.
     */
    ProgressDialog prepareDialog = null;


    /*
    On activity create, it reads the "instaidx" extra that is passed on to the selection screen later.
    The dropbox api object is then initialized.

    We then start a session: a stored OAuth token is reused, else authentication is started.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);

        context = this;

        instaIndex = getIntent().getIntExtra("instaidx", 0);


        initViews();


        // Reset so the first onResume of this instance counts as 1.
        resumeCount = 0;
        entries = new ArrayList<DropBoxEntry>();

        // Combined with storageType to build the session that the static client wraps.
        final AppKeyPair appKeyPair = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
        DbxSession session = new DbxSession(appKeyPair, storageType);
        dropboxApi = new DbxClient<DbxSession>(session);

        if (!loggedIn) {
            //if an OAuth token is stored, use it, else start the Dropbox authentication

            if (PreferenceManager.isUseOauth())
                session.setAccessToken(PreferenceManager.getAuthToken());
            else
                dropboxApi.getSession().startAuthentication(this);
        }

        initRecyclerView();

    }

    private void initViews() {

        titleView = (CustomTextView) findViewById(R.id.toolbar_title);
        // Must follow the assignment above, since updateTitle reads the static titleView.
        updateTitle();

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);

    }

    public static void updateTitle() {
        // Renders AppState.selectedCount, e.g. 3 gives "Photos (3)"; titleView must already be set
        // by initViews.
        titleView.setText("Photos (" + AppState.selectedCount + ")");

    }

    private void initRecyclerView() {

        recyclerView = (RecyclerView) findViewById(R.id.rvAlbumList);
        // Grid of three columns for folder icons and thumbnails.
        recyclerView.setLayoutManager(new GridLayoutManager(context,3));

    }

    private void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }


    protected void onResume() {

        super.onResume();

        // The first resume after onCreate makes this 1; coming back from a screen opened by
        // authentication makes it 2.
        resumeCount++;

        // True when returning from a successful authentication flow; finishing it lets the access
        // token be read and stored along with the use-OAuth flag, which onCreate checks next time
        // to skip authentication.
        if (dropboxApi.getSession().authenticationSuccessful()) {

            //the app returns from Dropbox auth: finish it and store the access token
            try {
                dropboxApi.getSession().finishAuthentication();

                PreferenceManager.setAuthToken(dropboxApi.getSession().getAccessToken());
                PreferenceManager.setUseOauth(true);

                // Looks up the account user name off the UI thread.
                new SaveTokenTask().execute();
            } catch (IllegalStateException ex) {
                // An IllegalStateException while finishing authentication closes the activity
                // after the toast.
                Toast.makeText(this, "Authentication Error", Toast.LENGTH_SHORT).show();
                finish();
            }
        }


        //the folder is only loaded on the first resumes
        if (resumeCount <= 2) {

            // Runs for resumes 1 and 2, so the folder is fetched on first show and again right
            // after returning from authentication; later resumes keep the current grid.
            setLoggedIn(dropboxApi.getSession().isLinked());

            if (entries.size() > 0) {
                entries.clear();
            }

            // Listing needs a linked session; an unlinked one waits for the return from
            // authentication.
            if (dropboxApi.getSession().isLinked()) {
                new LoadFolderTask().execute();
            }
        }

        // From the second resume on, a session that is still not linked means authentication did
        // not complete, so the activity closes.
        if (resumeCount >= 2) {
            if (!dropboxApi.getSession().isLinked()) {
                Toast.makeText(this, "Authentication Error", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

    }

    /**
     * Refetches currentPath; the grid is rebuilt with a new adapter when LoadFolderTask finishes.
     */
    public void reloadFolder() {
        entries.clear();
        new LoadFolderTask().execute();
    }

    @Override
    public void onBackPressed() {

        if (!currentPath.equalsIgnoreCase("/")) {

            //goes up the file structure 1 at a time until root is achieved
            pathSegments = currentPath.split("/");

            // Rebuilds the parent path from every segment but the last. For "/a/b/", split gives
            // ["", "a", "b"] because trailing empty strings are dropped, so the loop over index 1
            // alone yields "/a/"; for "/a/" the loop does not run and the result is "/".
            currentPath = "/";
            for (int i = 1; i < pathSegments.length - 1; i++) {
                currentPath += pathSegments[i] + "/";
            }

            entries.clear();
            new LoadFolderTask().execute();

        } else if (AppState.selectedPaths.size() > 0) {

            // Cleared so onNextClicked returns the count instead of preparing.
            selectionRequested = false;
            runRemoval();

        } else {
            //at root with nothing selected, return the count and finish

            Intent i = new Intent();
            // Result carries only the number of selected paths under "count".
            i.putExtra("count",AppState.selectedPaths.size());
            setResult(RESULT_OK,i);
            finish();

        }
    }

    /**
     * Both the next button and back-at-root come through here, and each sets selectionRequested
     * first.
     */
    void runRemoval() {
        new RemoveUnselectedTask().execute();
    }

    /**
     * Branches on selectionRequested: either shows a non-cancelable dialog and runs PrepareTask,
     * or returns the selected path count with RESULT_OK and finishes.
     */
    public void onNextClicked() {

        if (selectionRequested) {
            prepareDialog = new ProgressDialog(context);
            prepareDialog.setMessage("Preparing...");
            prepareDialog.setCancelable(false);
            prepareDialog.show();

            new PrepareTask().execute();
        } else {
            Intent i = new Intent();
            i.putExtra("count",AppState.selectedPaths.size());
            setResult(RESULT_OK,i);
            finish();
        }
    }

    /**
     * Prunes AppState.selectedItems off the UI thread, then starts DownloadTask with this activity
     * and the shared client.
     */
    class RemoveUnselectedTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return removeUnselected();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRemovalDone(result);

        }

        /**
         * Drops each item whose path is no longer in selectedPaths. Decrementing i after a removal
         * rechecks the element that shifted into that slot: with [A, B, C] and B unselected, i
         * goes 1 to 0 to 1 and C is tested next. onRemovalDone does not read the returned value.
         */
        protected Boolean removeUnselected() {
            for (int i = 0; i < AppState.selectedItems.size(); i++) {
                if (!AppState.selectedPaths.contains(AppState.selectedItems.get(i).path)) {
                    AppState.selectedItems.remove(i);
                    i--;
                }
            }
            return null;
        }

        protected void onRemovalDone(Boolean result) {
            super.onPostExecute(result);

            new DownloadTask(DropBoxMainActivity.this, dropboxApi).execute();
        }

    }

    /**
     * Turns each item marked with a non-negative index into a PhotoItem, stores it through
     * PhotoDatabase and appends it to AppState.renderPhotos.
     */
    class PrepareTask extends AsyncTask<Void, Void, String>{
        PhotoDatabase writer = null;

        private PrepareTask() {
        }

        @Override
        protected void onPreExecute() {
            // The database is opened on the UI thread before buildItems runs; on IOException,
            // writer stays null.
            try {
                writer = new PhotoDatabase(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return buildItems();
        }

        @Override
        protected void onPostExecute(String result){
            onBuildDone(result);
        }

        /**
         * Walks four sources in order: album bucket images (keep their image id, not files), group
         * images and pending items (files, image id -1), and other items (flagged captured). An
         * index of -1 means unselected; any non-negative index becomes the item's position.
         */
        protected String buildItems(){
            int count;

            count = AppState.albumBuckets.size();

            for (int i = 0; i < count; i++) {
                int imageCount = AppState.albumBuckets.get(i).images.size();
                for (int j = 0; j < imageCount; j++) {

                    int index = AppState.albumBuckets.get(i).images.get(j).index;

                    if (index >= 0) {
                        PhotoItem im = new PhotoItem();

                        // Each item takes the counter's current value as its id and writes back id
                        // + 1: a counter of 7 gives this item 7 and stores 8.
                        im.id = PreferenceManager.getCounter();
                        PreferenceManager.setCounter(im.id + 1);

                        im.imageId = AppState.albumBuckets.get(i).images.get(j).id;
                        im.path = AppState.albumBuckets.get(i).images.get(j).uri.toString();
                        im.folderId = -1;
                        im.isFile = false;
                        im.position = index;
                        im.isCaptured = false;

                        writer.insertImage(im);
                        AppState.renderPhotos.add(im);
                    }
                }
            }

            count = AppState.groups.size();

            for (int i = 0; i < count; i++) {
                int imageCount = AppState.groups.get(i).images.size();
                for (int j = 0; j < imageCount; j++) {

                    int index = AppState.groups.get(i).images.get(j).index;

                    if (index >= 0) {

                        PhotoItem im = new PhotoItem();

                        im.id = PreferenceManager.getCounter();
                        PreferenceManager.setCounter(im.id + 1);
                        im.imageId = -1;
                        im.path = AppState.groups.get(i).images.get(j).uri.toString();
                        im.folderId = -1;
                        im.isFile = true;
                        im.position = index;
                        im.isCaptured = false;
                        // Groups are not cleared in onBuildDone, so resetting the index here, and
                        // selectedCount below, is what unselects them.
                        AppState.groups.get(i).images.get(j).index = -1;

                        writer.insertImage(im);
                        AppState.renderPhotos.add(im);
                    }
                }

                AppState.groups.get(i).selectedCount = 0;
            }


            count = AppState.pendingItems.size();

            for (int i = 0; i < count; i++) {

                int index = AppState.pendingItems.get(i).index;

                if (index >= 0) {
                    PhotoItem im = new PhotoItem();

                    im.id = PreferenceManager.getCounter();
                    PreferenceManager.setCounter(im.id + 1);

                    im.imageId = -1;
                    im.path = AppState.pendingItems.get(i).path;
                    im.folderId = -1;
                    im.isFile = true;
                    im.position = index;
                    im.isCaptured = false;
                    // Pending items are likewise not cleared later, so their index is reset to -1
                    // here.
                    AppState.pendingItems.get(i).index = -1;

                    writer.insertImage(im);
                    AppState.renderPhotos.add(im);
                }
            }


            count = AppState.otherItems.size();

            for (int i = 0; i < count; i++) {

                int index = AppState.otherItems.get(i).index;

                if (index >= 0) {

                    PhotoItem im = new PhotoItem();
                    im.id = PreferenceManager.getCounter();

                    PreferenceManager.setCounter(im.id + 1);
                    im.imageId = -1;
                    im.path = AppState.otherItems.get(i).path;
                    im.folderId = -1;
                    im.isFile = false;
                    im.position = index;
                    // Other items are the only source flagged as captured; their index stays as
                    // is, and onBuildDone clears the list when anything was prepared.
                    im.isCaptured = true;


                    writer.insertImage(im);
                    AppState.renderPhotos.add(im);
                }
            }
            // Closed once all four sources are written.
            writer.close();


            return null;
        }

        /**
         * Runs on the UI thread. With at least one prepared photo, it clears album buckets, other
         * items and both selection lists, then starts SortTask; with none, it toasts, dismisses
         * the prepare dialog and stays on this screen.
         */
        protected void onBuildDone(String result){

            if (AppState.renderPhotos.size() > 0) {

                if (AppState.albumBuckets.size() > 0)
                    AppState.albumBuckets.clear();

                if (AppState.otherItems.size() > 0)
                    AppState.otherItems.clear();

                if (AppState.selectedPaths.size() > 0)
                    AppState.selectedPaths.clear();

                if (AppState.selectedItems.size() > 0)
                    AppState.selectedItems.clear();
            } else {
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                if(prepareDialog!=null && prepareDialog.isShowing()){
                    prepareDialog.dismiss();
                }

                return; //returns if no images to prepare
            }

            //sorts the prepared images, then starts the selection screen
            new SortTask().execute();
        }
    }
    /**
     * Sorts renderPhotos by PhotoItem.getSortKey, then opens the selection screen.
     */
    class SortTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            return sortItems();
        }

        @Override
        protected void onPostExecute(String result) {
            onSortDone(result);
        }


        protected String sortItems() {
            Collections.sort(AppState.renderPhotos, new Comparator<PhotoItem>() {
                @Override
                public int compare(PhotoItem f1, PhotoItem f2) {
                    return compareItems(f1, f2);
                }

                public int compareItems(PhotoItem item_1, PhotoItem item_2) {

                    Integer item1Key = item_1.getSortKey();
                    Integer item2Key = item_2.getSortKey();

                    // Integer.compareTo orders keys ascending; Collections.sort is stable, so
                    // equal keys keep the order buildItems added them in.
                    return item1Key.compareTo(item2Key);
                }

            });

            return null;
        }

        protected void onSortDone(String result) {
            super.onPostExecute(result);

            if(prepareDialog!=null && prepareDialog.isShowing()){
                prepareDialog.dismiss();
            }

            Intent i = new Intent(DropBoxMainActivity.this, SelectImageActivity.class);
            i.putExtra("instaidx", instaIndex);
            // With CLEAR_TOP, if SelectImageActivity is already in the task, the activities above
            // it are closed instead of a second copy being stacked.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        }



    }
    /**
     * The token field holds the account user name; it stays empty when the lookup fails, and
     * onTokenSaved stores whatever it holds.
     */
    class SaveTokenTask extends AsyncTask<Void, Void, Boolean> {
        String token = "";

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return saveAccessToken();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onTokenSaved(result);
        }

        protected Boolean saveAccessToken() {

            try {
                // A network call, so it runs in doInBackground; on DbxException, token keeps its
                // initial empty value.
                token = dropboxApi.getAccountInfo().userName;
            } catch (DbxException e) {
                e.printStackTrace();
            }
            return null;

        }

        protected void onTokenSaved(Boolean result) {
            super.onPostExecute(result);

            PreferenceManager.setDropboxUsername(token);

        }
    }


    /**
     * Lists currentPath behind a blocking dialog, collects entries in its own list, and swaps that
     * list into the adapter only on success.
     */
    class LoadFolderTask extends AsyncTask<Void, Object, Boolean> {
        ArrayList<DropBoxEntry> loaded = new ArrayList<DropBoxEntry>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            openDialog = new ProgressDialog(context);
            openDialog.setMessage("Opening Directory");
            openDialog.setCancelable(false);
            openDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return loadFolder();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFolderLoaded(result);
        }

        protected Boolean loadFolder() {

            DbxClient.Entry folderEntry = null;
            Boolean result = true;
            try {
                // Every element of the returned contents is visited; e (read by index i) and entry
                // (from the for-each) are the same element.
                folderEntry = dropboxApi.getMetadata(currentPath, 1000, null, true, null);
                List<DbxClient.Entry> EntriesList = folderEntry.contents;
                DbxClient.Entry e;
                int i = 0;
                for (DbxClient.Entry entry : folderEntry.contents) {
                    e = EntriesList.get(i);

                    // Folders get the bundled folder icon, their name and the flag true; files
                    // with a thumbnail get a 128x128 bitmap and an empty name; files without a
                    // thumbnail are left out of the grid.
                    if (String.valueOf(e.isDir).equalsIgnoreCase("true")) { //check if folder
                        loaded.add(new DropBoxEntry(e.fileName(), BitmapFactory.decodeResource(getResources(),
                                R.drawable.foldericon), entry.path, true));
                    } else if (entry.thumbExists) {

                        // The thumbnail is streamed into the app cache directory under the file's
                        // name; the finally block closes the stream even if the download throws.
                        String cachePath = getCacheDir().getAbsolutePath() + "/" + e.fileName();
                        OutputStream os = new FileOutputStream(cachePath);
                        try {
                            dropboxApi.getThumbnail(entry.path, os, DbxClient.ThumbnailSize.ICON_128x128, DbxClient.ThumbnailFormat.JPEG, null);
                        } finally {
                            os.close();
                        }
                        Drawable dr = Drawable.createFromPath(cachePath);
                        // Drawing the decoded drawable with bounds 128x128 scales it to that size
                        // whatever the cached image's dimensions.
                        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        dr.setBounds(0, 0, 128, 128);
                        dr.draw(canvas);
                        loaded.add(new DropBoxEntry("", bitmap, entry.path, false));
                    }
                    i++;
                }

            } catch (Exception e) {
                // Any failure, whether network, file or decoding, ends the whole listing: entries
                // built so far are dropped, and result false makes onFolderLoaded finish the
                // activity.
                e.printStackTrace();
                //toasts have to be shown on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(DropBoxMainActivity.this, "Authentication Error", Toast.LENGTH_SHORT).show();
                    }
                });
                result = false;
            }
            return result;

        }

        protected void onFolderLoaded(Boolean result) {
            super.onPostExecute(result);

            if (openDialog != null && openDialog.isShowing()) {
                openDialog.dismiss();
            }

            if (result) {

                // entries now points at the new list, so a later clear before reloading empties
                // this one.
                entries = loaded;
                adapter = new DropBoxAdapter(context, entries);
                recyclerView.setAdapter(adapter);
            } else {
                // A failed listing closes the activity instead of showing a partial grid.
                finish();
            }


        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Static fields outlive the activity, so the thumbnails array is dropped here.
        thumbnails = null;
        // Cleared only while it still refers to this instance's view, so a newer instance whose
        // onCreate already reassigned titleView keeps its own.
        if (titleView == findViewById(R.id.toolbar_title)) {
            titleView = null;
        }
    }
}
