/*
 * Builds a horizontally scrolling row of filter names. Clicking one stores its index in
 * AppState.filterIndex and asks the activity to refresh its pager; applying the filter is left to
 * whatever reads that index.
 */
package unnamed;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

public class FilterPanel
{
	// "None" is index -1, the rest are FrameBitmapProcessor's filters in order
	static final String[] filterNames = {"None", "Gray", "Sepia", "Invert", "Cool"};
	
	VideoMakerActivity activity;
	
	public FilterPanel (VideoMakerActivity mActivity)
	{
		activity = mActivity;
	}
	
	public View createView()
	{
		HorizontalScrollView view = new HorizontalScrollView(activity);
		LinearLayout list = new LinearLayout(activity);
		view.addView(list);
		
		for(int i=0; i<filterNames.length; i++)
		{
			TextView item = new TextView(activity);
			item.setText(filterNames[i]);
			item.setPadding(AppState.dpToPx(16), AppState.dpToPx(16), AppState.dpToPx(16), AppState.dpToPx(16));
			// The tag is the position minus one: "Sepia" at 2 gets 1, which is row 1 of
			// FrameBitmapProcessor's filters.
			item.setTag(i - 1);
			item.setOnClickListener(filterListener);
			list.addView(item);
		}
		return view;
	}
	
	View.OnClickListener filterListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The int tag was boxed to an Integer, so this cast unboxes it.
			AppState.filterIndex = (Integer) v.getTag();
			activity.refreshPager();
		}
	};
}
