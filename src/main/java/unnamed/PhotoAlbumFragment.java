/*
 * Shows the images of one album bucket, AppState.albumBuckets at index position, in a three-column
 * grid.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import picture.videomakerthree.R;

public class PhotoAlbumFragment extends Fragment{
	
	Context context;
	RecyclerView recyclerView;
	PhotoGridAdapter adapter;
	public static ArrayList<Object> sharedItems = new ArrayList<Object>();
	
	ImageLoader imageLoader;
    int position;

	public  PhotoAlbumFragment(){
	}

    @SuppressLint("ValidFragment")
    public PhotoAlbumFragment(Context activityContext, ImageLoader imageLoader, int position){
		this.context = activityContext;
		this.imageLoader = imageLoader;
        this.position = position;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.view_album_photos, container, false);
        setupRecyclerView(view);
	    return view;
	}
	
	private void setupRecyclerView(View view) {

        recyclerView=(RecyclerView)view.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));

        // The adapter is attached only when a context was supplied and the bucket has images, so
        // otherwise the grid stays empty.
        if (context != null && AppState.albumBuckets.get(position).images.size() > 0) {
            adapter = new PhotoGridAdapter(context, imageLoader, position);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }
	
}
