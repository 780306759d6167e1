package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AudioPagerAdapter extends FragmentPagerAdapter {
    int pageCount;
    Context context;
    int mindex;

    public AudioPagerAdapter(FragmentManager fragmentManager, int pageCount, Context context, int mindex) {
        super(fragmentManager);
        this.pageCount = pageCount;
        this.context = context;
        this.mindex = mindex;
    }

    @Override
    public Fragment getItem(int position) {
        if (mindex != 0) {
            return new AudioSelectFragment(context);
        }
        return new MusicListFragment(context);
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
