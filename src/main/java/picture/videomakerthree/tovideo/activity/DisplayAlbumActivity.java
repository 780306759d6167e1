/*
 * Shows one album bucket's photos in a PhotoAlbumFragment under a toolbar titled with that
 * bucket's selected count. The bucket index and the title view are static so updateTitle can be
 * called without an instance, but only after onCreate has set them both.
 */
package picture.videomakerthree.tovideo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.view.CustomTextView;

import unnamed.AppState;
import unnamed.PhotoAlbumFragment;

public class DisplayAlbumActivity extends AppCompatActivity {

    static CustomTextView toolbarTitle;
    static int bucketIndex = 0;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_album);
        // A missing extra falls back to bucket 0, and the index must exist in
        // AppState.albumBuckets or updateTitle throws.
        bucketIndex = getIntent().getIntExtra("bucketid", 0);

        toolbarTitle = (CustomTextView) findViewById(R.id.toolbar_title);
        updateTitle();
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flAlbumPhotos, new PhotoAlbumFragment(this, ImageLoader.getInstance(), bucketIndex))
                .commit();
    }

    public static void updateTitle() {
        // A bucket with selectedCount 3 gives "Photos (3)".
        toolbarTitle.setText("Photos (" + AppState.albumBuckets.get(bucketIndex).selectedCount + ")");
    }
}
