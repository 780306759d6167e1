/*
 * Home screen that prepares app storage and starts each new project from empty shared state.
 * onCreate loads an interstitial ad, sizes images, sets up the image loader, the create button and
 * a single-page ViewPager, and deletes leftover images and temp folders before a background task
 * copies bundled music and themes to external storage. onResume clears every AppState collection
 * and resets the PreferenceManager counters, so each return to this screen discards any earlier
 * selection. The create button, after the ad if one is loaded, opens AlbumListActivity revealed
 * from the button's position. The menu handles sharing the app, drafts and the store page, and
 * shareVideo opens a chooser under request code 98.
 */
package picture.videomakerthree.tovideo.imagealbumselection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.activity.DraftActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import unnamed.AppConfig;
import unnamed.AppState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.ErrorLogger;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.ImageSizeUtils;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import unnamed.MainPagerAdapter;
import unnamed.ToolbarActivity;

public class MainActivity extends ToolbarActivity{

    Context appContext;
    ViewPager viewPager;
    Toolbar toolbar;
    MainPagerAdapter pagerAdapter;
    ImageButton createButton;
    ImageLoader imageLoader;
    int pageCount = 1;
    String folderPath = null;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Dispatches on the clicked view's id; ids other than the three handled here do nothing.
     */
    public void onOptionClick(final View v) {

        int id = v.getId();

        if (id == R.id.action_settings) {

            // Any failure to build or start the share chooser is caught, and nothing is shown to
            // the user.
            try {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Love Video App");
                String shareText = "Create your Love Video By - https://play.google.com/store/apps/details?id="
                        + getPackageName();
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent,
                        "Share Application"));
            } catch (Exception e) {

            }
        } else if (id == R.id.action_draft) {
            Intent intent = new Intent(this, DraftActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_review) {
            // When an ad is ready the store page opens only from onAdClosed, after the ad is
            // dismissed; otherwise it opens at once. Setting the listener here replaces whatever
            // listener the create button set earlier, since both share interstitialAd.
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName())));
                    }
                });
                interstitialAd.show();
            } else {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName())));
            }

        }
    }

    /**
     * 64 is PackageManager.GET_SIGNATURES, which fills packageInfo.signatures. Each signature is
     * hashed with MD5 and Base64-encoded with default flags, which appends a newline, so the
     * result is trimmed. Only the last signature's hash survives the loop, and the result is ""
     * when there are no signatures or any step throws.
     */
    private String getSignatureHash() {
        String tmp = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 64);
            Signature[] signatures = packageInfo.signatures;
            int count = signatures.length;

            for(int i = 0; i < count; ++i) {
                Signature signature = signatures[i];
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(signature.toByteArray());
                tmp = new String(Base64.encode(md.digest(), 0));
            }

            tmp = tmp.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmp;
    }

    private InterstitialAd interstitialAd;

    /**
     * The ad is requested once, when the activity is created; the menu and create-button handlers
     * later check isLoaded before showing it.
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.inst_placement));
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_main_view);
            initInterstitialAd();
            AppConfig.signatureHash = getSignatureHash();
            appContext = this;
            this.toolbar = (Toolbar) findViewById(R.id.maintoolbar);

            // A square width of 0 means image sizes have not been set yet. The action bar height
            // in pixels is the basis, and it falls back to -1 when the theme lacks the attribute.
            if (PreferenceManager.getSquareWidth() == 0) {
                int[] attrs = new int[] { android.R.attr.actionBarSize };
                final TypedArray styledAttributes = obtainStyledAttributes(attrs);
                final int actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
                ImageSizeUtils.applyImageSizeLimit(actionBarSize);
            }
            initImageLoader();
            initCreateButton();

            // run() is called directly, not posted, so this cleanup runs at once on the UI thread
            // and finishes before the copy task starts.
            new Runnable() {

                @Override
                public void run() {
                    // The deletions run before the assets are copied, and they touch only the app
                    // folder's top-level images and the two temp folders, never the music or
                    // Themes folders.
                    deleteOldJpgs();
                    deleteExportedImages();
                    cleanupTmp();
                    clearTempDir();

                    // The copying runs on a background thread, so large assets do not hold up the
                    // first frame.
                    new CopyAssetsTask().execute();
                }
            }.run();

            initViewPager();

        } catch (Exception e) {
            ErrorLogger.log(e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            // The reset runs on every resume, including a return from album selection or drafts,
            // so any unfinished selection is discarded here.
            AppState.selectionMode = 0;
            if (AppState.otherItems.size() > 0) {
                AppState.otherItems.clear();
            }
            if (AppState.renderPhotos.size() > 0) {
                AppState.renderPhotos.clear();
            }
            if (AppState.pendingItems.size() > 0) {
                AppState.pendingItems.clear();
            }
            if (AppState.albumBuckets.size() > 0) {
                AppState.albumBuckets.clear();
            }
            if (AppState.albumItems.size() > 0) {
                AppState.albumItems.clear();
            }
            if (AppState.photoStates.size() > 0) {
                AppState.photoStates.clear();
            }
            if (AppState.draftItems.size() > 0) {
                AppState.draftItems.clear();
            }
            if (AppState.selectedItems.size() > 0) {
                AppState.selectedItems.clear();
            }
            AppState.selectedPaths.clear();
            AppState.selectedCount = 0;

            // Resetting the index id restarts PhotoItem ids at 0 for the next project, which the
            // picker screens use as their starting point.
            PreferenceManager.setCounter(0);
            PreferenceManager.setCropIndex(0);
            PreferenceManager.setIndexId(0);
            PreferenceManager.setMusicEnabled(false);

            animateEntrance();

        } catch (Exception e) {
            ErrorLogger.log(e);
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both branches do the same work; when an ad is loaded that work waits for onAdClosed so the
     * album list opens only after the ad is closed.
     */
    View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        clearTempDir();
                        int[] location = new int[2];
                        createButton.getLocationOnScreen(location);
                        // The reveal origin is the button's horizontal center on its top edge: a
                        // button at x 100 and 56 px wide gives x 128.
                        location[0] += createButton.getWidth() / 2;
                        AlbumListActivity.start(location, MainActivity.this, 0);
                        overridePendingTransition(0, 0);
                    }
                });
                interstitialAd.show();
            } else {
                clearTempDir();
                int[] location = new int[2];
                createButton.getLocationOnScreen(location);
                location[0] += createButton.getWidth() / 2;
                AlbumListActivity.start(location, MainActivity.this, 0);
                overridePendingTransition(0, 0);
            }
        }
    };

    private void initCreateButton() {
        this.createButton = (ImageButton) findViewById(R.id.ivBtnCreate);
        createButton.setOnClickListener(createClickListener);
        // An intent carrying "createmore" equal to 1 skips the home screen and opens the album
        // list straight away, from the stored reveal point.
        if (getIntent() != null && getIntent().getIntExtra("createmore",0) == 1){
            launchAlbumList();
        }
    }

    void launchAlbumList() {
        // The reveal origin comes from the coordinates saved in AppState, because no button press
        // supplies one here.
        int[] location = new int[]{AppState.getRevealX(), AppState.getRevealY()};
        AlbumListActivity.start(location, this, 0);
        overridePendingTransition(0, 0);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // pageCount is fixed at 1, so the pager holds a single page built with the shared image
        // loader.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), pageCount, appContext, imageLoader);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    public void onGlobalMenuHeaderClick(final View v) {
    }

    /**
     * Copies every file in the "music" asset folder into the app folder's music directory whenever
     * hasMusicFiles reports it as incomplete; files already present are left alone by
     * copyAssetFile.
     */
    private void copyMusicFromAssets() {
        if (!hasMusicFiles()) {
            if (folderPath == null) {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }
            String destinationPath = folderPath + "/music";

            String[] files = null;
            try {
                files = getAssets().list("music");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String filename : files) {
                copyAssetFile(filename, destinationPath);
            }
        }
    }

    /**
     * Streams one asset to path/filename in 1 KB chunks, but only when that file does not exist
     * yet. If an IOException occurs after the output file was opened, the partial file is deleted
     * so a later launch copies it again; the finally block closes any stream still open.
     */
    private void copyAssetFile(String filename, String path) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = getAssets().open("music/" + filename);
            File outFile = new File(path + "/" + filename);
            if (outFile.exists() == false) {
                out = new FileOutputStream(path + "/" + filename);
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; the > 0 test also ends it
                // on a zero-length read.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) new File(path + "/" + filename).delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as copyMusicFromAssets for the "themes" assets. The .nomedia marker tells the
     * media scanner to skip the folder, and the folder itself already exists because hasThemeFiles
     * creates it when missing.
     */
    private void copyThemesFromAssets() {
        if (!hasThemeFiles()) {
            if (folderPath == null) {
                folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            }
            String destinationPath = folderPath + "/Themes";
            File noMedia = new File(new File(destinationPath), ".nomedia");
            try {
                if (!noMedia.exists()) {
                    noMedia.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String[] files = null;
            try {
                files = getAssets().list("themes");
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (String filename : files) {
                copyThemeFile(filename, destinationPath);
            }
        }
    }

    private void copyThemeFile(String filename, String path) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = getAssets().open("themes/" + filename);
            File outFile = new File(path + "/" + filename);
            if (outFile.exists() == false) {
                out = new FileOutputStream(path + "/" + filename);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) new File(path + "/" + filename).delete();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing music folder is created along with a .nomedia marker, and the method reports false
     * so the copy runs. An existing folder counts as complete only with exactly two entries; any
     * other count, such as 1 or 3, triggers a copy pass that skips files already on disk.
     */
    private Boolean hasMusicFiles() {
        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        String filepath = folderPath + "/music";
        File destination = new File(filepath);
        Boolean exists = false;
        if (!destination.exists()) {
            destination.mkdirs();
            try {
                File noMedia = new File(destination, ".nomedia");
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            File[] files = destination.listFiles();
            if (files.length == 2) {
                exists = true;
            } else {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Creates the Themes folder and its .nomedia marker when missing and reports false. Once the
     * folder exists, any entry at all counts as present and no copy runs.
     */
    private Boolean hasThemeFiles() {
        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        String filepath = folderPath + "/Themes";
        File destination = new File(filepath);
        Boolean exists = false;
        if (!destination.exists()) {
            destination.mkdirs();
            try {
                File noMedia = new File(destination, ".nomedia");
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            File[] files = destination.listFiles();
            if (files.length > 0) {
                exists = true;
            } else {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Copies music, then themes, on a background thread. The result is always null, and the
     * post-execute step does nothing beyond the superclass call.
     */
    class CopyAssetsTask extends AsyncTask<Void, Void, Boolean> {

        private CopyAssetsTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            copyMusicFromAssets();
            copyThemesFromAssets();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleResult(aBoolean);
        }

        protected void handleResult(Boolean aBoolean) {

            super.onPostExecute(aBoolean);
        }
    }

    private void cleanupTmp() {
        File filepath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp");
        deleteRecursive(filepath);
    }

    /**
     * Deletes depth-first: children go before their directory, and the first failed deletion stops
     * the walk and returns false. A path that does not exist also yields false from delete.
     */
    public static boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            for (String child : f.list()) {
                if (!deleteRecursive(new File(f, child)))
                    return false;
            }
        }
        return f.delete();
    }

    /**
     * Deletes only the direct children of the temp folder; a non-empty subdirectory survives, and
     * so does the folder holding it, with no error reported.
     */
    private void clearTempDir() {
        File file = new File(Environment.getExternalStorageDirectory() + "/temp");
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File childFile : files) {
                    childFile.delete();
                }
            }
            file.delete();
        }
    }

    /**
     * Removes top-level .jpg and .png files from the app folder and leaves subfolders such as
     * music and Themes untouched.
     */
    private void deleteExportedImages() {
        File filepath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));
        if (filepath.exists()) {
            File[] files = filepath.listFiles();
            if (files != null) {
                for (File childFile : files) {
                    String filename = childFile.getName();
                    if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
                        childFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Creates the app folder when it is missing and returns at once, since a new folder has
     * nothing to delete; otherwise removes its top-level .jpg files.
     */
    private void deleteOldJpgs(){
        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }
        File path = new File(folderPath);
        if (!path.exists()){
            path.mkdirs();
            return;
        }
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".jpg")) {
                        file.delete();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    private void initImageLoader() {
        // ImageLoader is a process-wide singleton, so the first init call in the process fixes its
        // configuration; later init calls from other activities leave that configuration in place.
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

    /**
     * Runs on every resume. The create button starts two FAB sizes below its place and the toolbar
     * 56 dp above; after a 300 ms delay the toolbar slides in over 300 ms, and the button over 400
     * ms with an overshoot of tension 1.0.
     */
    private void animateEntrance() {
        createButton.setTranslationY(getResources().getDimensionPixelOffset(R.dimen.btn_fab_size) * 2);
        this.toolbar.setTranslationY(-AppState.dpToPx(56));
        this.toolbar.animate().translationY(0.0F).setDuration(300L).setStartDelay(300L);
        createButton.animate().translationY(0.0F).setInterpolator(new OvershootInterpolator(1.0F)).setStartDelay(300L).setDuration(400L).start();
    }

    public void showAlbumList(){
        launchAlbumList();
    }

    private String videoPath;

    public void shareVideo(String path) {
        videoPath = path;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = android.net.Uri.parse("file://" + videoPath);
        shareIntent.setType("video/*");
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        startActivityForResult(Intent.createChooser(shareIntent, "Share Video"), 98);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 98 are handled: RESULT_OK shows a toast, and any other
        // code is just logged.
        if (requestCode == 98) {
            if (resultCode == RESULT_OK)
                Toast.makeText(appContext, "Share Successfully",
                        Toast.LENGTH_SHORT).show();
            else
                Log.i("Share", "Unsccessfully ");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11: {
                if (grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                return;
            }

        }
    }
}
