/*
 * Shows the app's sticker images as a grid, grouped into category folders under assets, and
 * returns the chosen sticker's asset path to the calling activity. onCreate sets up the shared
 * image loader and the buttons, attaches a three-column grid backed by StickerAdapter, and then
 * lists the first category. Each category button refills stickerPaths from its folder and marks
 * only its own button as pressed. Next returns the chosen path with RESULT_OK, or RESULT_CANCELED
 * when nothing is picked. The system back key is ignored, so the on-screen back and next buttons
 * are the ways out.
 */
package picture.videomakerthree.tovideo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;

import picture.videomakerthree.R;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.StickerAdapter;
import android.support.v7.app.AppCompatActivity;

/**
 * The static selectedPosition uses -1 for no pick and is read as an index into stickerPaths for
 * whatever category is loaded when next is pressed.
 */
public class StickerActivity extends AppCompatActivity {

    // the selected sticker index
    public static int selectedPosition = -1;

    // sticker category names
    // assets directory contains sticker image files
    // in folder with the same name
    String[] stickerCategories = {
            "balloon",
            "cake",
            "flower",
            "heart",
            "love",
            "text"
    };

    // UI
    ImageButton backButton;
    ImageButton nextButton;

    /**
     * One button per category, matching stickerCategories indexes 0 to 5 in the listeners below.
     */
    ImageButton balloonButton;
    ImageButton cakeButton;
    ImageButton flowerButton;
    ImageButton heartButton;
    ImageButton loveButton;
    ImageButton textButton;

    RecyclerView stickerRecyclerView;
    /**
     * Built in initRecyclerView and fed the same stickerPaths list object on every category
     * change.
     */
    StickerAdapter stickerAdapter;

    /**
     * The library's process-wide singleton, configured in initImageLoader before the adapter
     * receives it.
     */
    ImageLoader imageLoader;

    // asset paths of the stickers in the current category
    ArrayList<String> stickerPaths = new ArrayList<>();

    /**
     * Cancels without an extra, so the caller gets no sticker.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * resetButtonImages must run before the pressed image is set, or it would put this button back
     * to its normal image.
     */
    View.OnClickListener balloonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadStickers(stickerCategories[0]);
            resetButtonImages();
            balloonButton.setImageResource(R.drawable.balloon_presed);
        }
    };

    View.OnClickListener cakeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadStickers(stickerCategories[1]);
            resetButtonImages();
            cakeButton.setImageResource(R.drawable.cake_presed);
        }
    };

    View.OnClickListener flowerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadStickers(stickerCategories[2]);
            resetButtonImages();
            flowerButton.setImageResource(R.drawable.flower_presed);
        }
    };

    View.OnClickListener heartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadStickers(stickerCategories[3]);
            resetButtonImages();
            heartButton.setImageResource(R.drawable.heart_presed);
        }
    };

    View.OnClickListener loveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadStickers(stickerCategories[4]);
            resetButtonImages();
            loveButton.setImageResource(R.drawable.love_presed);
        }
    };

    /**
     * The adapter's selection is checked first, and an empty string means it has none. Only then
     * does the static selectedPosition decide. For example, with an empty adapter path and
     * selectedPosition 2, the result is stickerPaths.get(2), the third file of the current
     * category, and the index is reset to -1 so it is not reused.
     */
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String stickerPath = "";
            Intent intent;
            stickerPath = stickerAdapter.getSelectedPath();
            if(stickerPath.equals("")) {
                stickerPath = "assets://love/love" + (selectedPosition + 1) + ".png";
                if (StickerActivity.selectedPosition == -1)  {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }else {
                    stickerPath = stickerPaths.get(selectedPosition);
                    StickerActivity.selectedPosition = -1;
                }
            }

                intent = new Intent();
                intent.putExtra("sticker", stickerPath);
                setResult(RESULT_OK, intent);
                finish();
        }
    };

    View.OnClickListener textListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadStickers(stickerCategories[5]);
            resetButtonImages();
            textButton.setImageResource(R.drawable.text_presed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any index left in the static field by an earlier instance of this screen.
        selectedPosition = -1;

        // Must come before initRecyclerView, because the adapter is constructed with imageLoader.
        initImageLoader();
        setContentView(R.layout.activity_sticker);
        initViews();
        // Runs before loadStickers, so the adapter already exists and receives the first
        // category's list.
        initRecyclerView();

        // load the first sticker category
        // balloon
        loadStickers(stickerCategories[0]);
    }

    public void initViews() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(nextListener);


        balloonButton = (ImageButton) findViewById(R.id.ivbtn_balloon);
        balloonButton.setOnClickListener(balloonListener);

        cakeButton = (ImageButton) findViewById(R.id.ivbtn_cake);
        cakeButton.setOnClickListener(cakeListener);

        flowerButton = (ImageButton) findViewById(R.id.ivbtn_flower);
        flowerButton.setOnClickListener(flowerListener);

        heartButton = (ImageButton) findViewById(R.id.ivbtn_heart);
        heartButton.setOnClickListener(heartListener);

        loveButton = (ImageButton) findViewById(R.id.ivbtn_love);
        loveButton.setOnClickListener(loveListener);

        textButton = (ImageButton) findViewById(R.id.ivbtn_text);
        textButton.setOnClickListener(textListener);
    }

    /**
     * Sets all six category buttons to their normal image; each listener then sets the pressed
     * image on its own button.
     */
    void resetButtonImages() {
        balloonButton.setImageResource(R.drawable.balloon_normal);
        cakeButton.setImageResource(R.drawable.cake_normal);
        flowerButton.setImageResource(R.drawable.flower_normal);
        heartButton.setImageResource(R.drawable.heart_normal);
        loveButton.setImageResource(R.drawable.love_normal);
        textButton.setImageResource(R.drawable.text_normal);
    }

    private void initRecyclerView() {
        stickerRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three columns per row.
        stickerRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        stickerAdapter = new StickerAdapter(this, imageLoader);
        stickerRecyclerView.setAdapter(stickerAdapter);
    }

    private void loadStickers(String category) {

        stickerPaths.clear();

        String files[] = null;

        try {
            files = getAssets().list(category);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String f : files) {
            stickerPaths.add("assets://" + category + "/" + f);
        }

        // Guards against calls made before initRecyclerView has created the adapter.
        if (stickerAdapter != null) {
            stickerAdapter.setStickers(stickerPaths);
        }
    }

    /**
     * The empty body stops the system back key from finishing the activity or setting a result.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets default options for every display call. Images are cached in memory and on disk, disk
     * cache files are named by MD5 hash, and bitmaps are decoded as RGB_565 (2 bytes per pixel, no
     * alpha). Each image fades in over 400 ms.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .build()
                )
                .build();

        // Each onCreate passes a newly built config to the same shared singleton.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }
}
