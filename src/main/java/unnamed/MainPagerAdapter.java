/*
 * Supplies a fixed number of pager pages, each a new VideoListFragment built with the same context
 * and image loader whatever its position. FragmentPagerAdapter calls getItem only for a position
 * it has no fragment for yet, so each page is built once and then kept by the fragment manager.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MainPagerAdapter extends FragmentPagerAdapter {
    int pageCount;
    Context context;
    ImageLoader imageLoader;

    public MainPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, ImageLoader imageLoader) {
        super(fragmentManager);
        this.pageCount = pageCount;
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public Fragment getItem(int position) {
        return new VideoListFragment(this.context, this.imageLoader);
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
