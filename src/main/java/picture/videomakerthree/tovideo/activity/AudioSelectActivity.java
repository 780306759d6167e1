/*
 * Hosts the music picker: a ViewPager filled by AudioPagerAdapter, under a toolbar whose search
 * item appears only when the mindex extra is non-zero. Each search keystroke is sent as a local
 * "searchmusic" broadcast carrying the query in "message", for receivers registered for that
 * action. Back always ends the screen with RESULT_CANCELED.
 */
package picture.videomakerthree.tovideo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import picture.videomakerthree.R;

import unnamed.AudioPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.MenuItemCompat;

public class AudioSelectActivity extends AppCompatActivity {
    Context context;
    /**
     * The number of pages passed to AudioPagerAdapter; nothing in this class changes it from 1.
     */
    int pageCount = 1;
    ViewPager viewPager;
    AudioPagerAdapter musicAdapter;
    ImageButton backButton;
    Toolbar toolbar;

    View.OnClickListener onBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_music_list);

        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The search view is styled and its listener attached each time the search item is
                // tapped, not once at startup.
                if (item.getItemId() == R.id.action_search) {
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
                    SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                    searchAutoComplete.setHintTextColor(Color.WHITE);
                    searchAutoComplete.setTextColor(Color.WHITE);
                    View searchplate = searchView.findViewById(R.id.search_plate);
                    searchplate.setBackgroundColor(getResources().getColor(R.color.primary_color));

                    searchView.setQueryHint("Search Music");
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Submitting is handled like a text change, so the final query is
                            // broadcast as well.
                            return onQueryTextChange(query);
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("searchmusic").putExtra("message", query));
                            // Returning false lets the SearchView also apply its default handling
                            // of the change.
                            return false;
                        }
                    });

                }
                return true;
            }
        });

        initBackButton();
        // A non-zero mindex inflates the select_music menu, while zero leaves the toolbar with no
        // menu. The same value is passed to AudioPagerAdapter.
        int musicIndex = getIntent().getIntExtra("mindex", 0);
        if (musicIndex != 0) {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.select_music);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
        }

        initViewPager(musicIndex);

    }

    private void initBackButton() {
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(onBackClickListener);
    }

    private void initViewPager(int musicIndex) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        musicAdapter = new AudioPagerAdapter(
                getSupportFragmentManager(), pageCount, context, musicIndex);
        viewPager.setAdapter(musicAdapter);
        // Opens on the first page, index 0.
        viewPager.setCurrentItem(0);

    }

    @Override
    public void onBackPressed() {
        // Every back press reports RESULT_CANCELED and finishes, so a caller waiting for a result
        // sees a cancel.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag that onCreate set.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

}
