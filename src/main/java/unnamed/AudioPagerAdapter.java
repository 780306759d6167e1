/*
 * Serves a fixed number of pages, all of the same fragment type: AudioSelectFragment when
 * musicIndex is non-zero and MusicListFragment when it is zero. The position is not consulted, and
 * getCount returns the count given to the constructor.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AudioPagerAdapter extends FragmentPagerAdapter {
    int pageCount;
    Context context;
    int musicIndex;

    public AudioPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, int musicIndex) {
        super(fragmentManager);
        this.pageCount = pageCount;
        this.context = context;
        this.musicIndex = musicIndex;
    }

    @Override
    public Fragment getItem(int position) {
        if (musicIndex != 0) {
            return new AudioSelectFragment(context);
        }
        return new MusicListFragment(context);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
