package picture.videomakerthree.tovideo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import picture.videomakerthree.R;

import unnamed.AlbumListFragment;

/**
 * Hosts the drafts list in R.id.flDrafts, so activity_draft must hold a container with that id.
 */
public class DraftActivity extends AppCompatActivity {

    /**
     * The fragment gets this activity and the shared ImageLoader instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);
        // the drafts list, as MainActivity shows its video list
        if (savedInstanceState == null) // a recreated screen gets its list back from the fragment manager
            getSupportFragmentManager().beginTransaction()
                .add(R.id.flDrafts, new AlbumListFragment(this, ImageLoader.getInstance()))
                .commit();
    }
}
