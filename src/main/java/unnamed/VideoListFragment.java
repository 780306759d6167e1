/*
 * Lists the MediaStore videos whose path contains the app folder name, newest first, in a vertical
 * RecyclerView through VideoListAdapter. When there are none it shows an empty view, and tapping
 * that view asks MainActivity to show the album list. The query runs in onCreateView, so each new
 * view rebuilds the list and AppState.frameOffsets. deleteVideo removes one entry from the
 * in-memory list and refreshes the adapter and the empty-view state.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;

@SuppressLint({"ValidFragment"})
public class VideoListFragment extends Fragment {
    VideoListAdapter adapter;
    Context context;
    RelativeLayout emptyView;
    ImageLoader imageLoader;
    RecyclerView recyclerView;
    ArrayList<VideoItem> videos = new ArrayList();

    public VideoListFragment() {
    }

    // onCreate replaces these values with the host activity and the ImageLoader singleton, and the
    // framework recreates fragments through the no-argument constructor.
    public VideoListFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Cursor cur;
        View rootView = inflater.inflate(R.layout.activity_video_list, container, false);
        this.emptyView = (RelativeLayout) rootView.findViewById(R.id.noVideo);
        this.emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoListFragment.this.context != null) {
                    ((MainActivity) VideoListFragment.this.context).showAlbumList();
                }
            }
        });
        initRecyclerView(rootView);
        if (this.context != null) {
            String[] projection = new String[]{"_id", "_data", "_display_name", "_size", "duration", "date_added"};
            // The LIKE pattern matches any path with the app folder as a whole directory segment,
            // and results are ordered by datetaken, newest first.
            cur = this.context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data like ? ", new String[]{"%/" + getResources().getString(R.string.app_folder_name) + "/%"}, "datetaken DESC");
            AppState.frameOffsets.clear();
            int index = 0;
            int offset = 0;
            // Adds multiples of 10, at most one per row, stopping after the first that exceeds the
            // row count. 25 rows give 0, 10, 20, 30; one row gives 0; no rows give none.
            while (index < cur.getCount()) {
                AppState.frameOffsets.add(offset);
                if (offset > cur.getCount()) {
                    break;
                }
                offset += 10;
                index++;
            }
            this.videos.clear();
            if (cur.getCount() > 0 && cur.moveToFirst()) {
                int frameNo = 0;
                do {
                    // Each row's content URI is the external video URI with the row's _id
                    // appended.
                    Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoListFragment.this.getVideoId(cur));
                    String filePath = VideoListFragment.this.getColumnValue(cur, "_data");
                    String displayName = VideoListFragment.this.getColumnValue(cur, "_display_name");
                    VideoListFragment.this.videos.add(new VideoItem(displayName, filePath, uri));
                    frameNo++;
                } while (cur.moveToNext());
                // Reached when the cursor has rows, so the list is shown and the empty view
                // hidden. The cursor is closed before returning.
                this.adapter = new VideoListAdapter(this.context, this.imageLoader, this);
                this.recyclerView.setAdapter(this.adapter);
                this.adapter.setVideos(this.videos);
                if (cur.getCount() > 0) {
                    this.emptyView.setVisibility(View.GONE);
                    this.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    this.emptyView.setVisibility(View.VISIBLE);
                    this.recyclerView.setVisibility(View.GONE);
                }
                cur.close();
                return rootView;
            }
            // Reached when there are no rows or the cursor cannot move to the first, so videos
            // stays empty after the clear above.
            this.adapter = new VideoListAdapter(this.context, this.imageLoader, this);
            this.recyclerView.setAdapter(this.adapter);
            this.adapter.setVideos(this.videos);
            if (cur.getCount() > 0) {
                this.emptyView.setVisibility(View.GONE);
                this.recyclerView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.VISIBLE);
                this.recyclerView.setVisibility(View.GONE);
            }
            cur.close();
        }
        return rootView;
    }

    // getColumnIndexOrThrow throws if the column is missing from the projection.
    private String getVideoId(Cursor cursor) {
        return String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
    }

    private String getColumnValue(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    private void initRecyclerView(View rootView) {
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAlubmPhotos);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible area, so rows just off screen are
                // ready before they scroll in.
                return 300;
            }
        });
    }

    // Needs onCreateView to have run, since it uses adapter, emptyView and recyclerView, and needs
    // a valid index into videos.
    public void deleteVideo(int position) {
        // The dialog is shown and dismissed within this same call.
        ProgressDialog pd = new ProgressDialog(this.context);
        pd.setMessage("Deleting Video....");
        pd.setCancelable(false);
        pd.show();
        this.videos.remove(position);
        this.adapter.setVideos(this.videos);
        this.adapter.notifyDataSetChanged();
        // An emptied list swaps the RecyclerView for the empty view.
        if (this.videos.size() <= 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
        }
        if (this.context != null) {
            Toast.makeText(this.context, "Video Deleted Successfully", Toast.LENGTH_SHORT).show();
        }
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
